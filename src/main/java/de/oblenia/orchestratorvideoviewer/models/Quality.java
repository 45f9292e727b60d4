package de.oblenia.orchestratorvideoviewer.models;

/**
 * Enum for the quality information of stream.
 *
 */
public enum Quality {
	/**
	 * LOW maps to "1" and HIGH to "0", the reverse of their declaration order. No method here
	 * turns those strings back into constants.
	 */
	LOW("1"),
	HIGH("0");
	
	private String value = null;
	
	private Quality(String value) {
		this.value = value;
	}
	
	
	
	/**
	 * Converts the enum to a string
	 * 
	 * @return The matching string representation
	 */
	@Override
	public String toString() {
		return value;
	}


}
