package de.oblenia.orchestratorvideoviewer.models;

/**
 * Enum for the status of an orchestrator socket.
 *
 */
public enum PortStatus {
	FREE("free"),
	USED("used");
	
	private String value = null;
	
	/**
	 * Each constant's string is what toString returns and what getEnum matches against.
	 */
	private PortStatus(String value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		return value;
	}
	
	/**
	 * Converts a String to the matching enum
	 * 
	 * @param value
	 *            A string
	 * @return The matching status enum
	 */
	public static PortStatus getEnum(String value) {
		// Null input throws rather than returning a default.
		if (value == null) {
			throw new IllegalArgumentException();
		}
		
		for (PortStatus v : values()) {
			// The match ignores case, so "USED" and "used" both give USED.
			if (value.equalsIgnoreCase(v.value)) {
				return v;
			}
		}

		// Any text other than the two known values throws IllegalArgumentException.
		throw new IllegalArgumentException();
	}
}
