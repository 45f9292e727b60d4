package de.oblenia.orchestratorvideoviewer.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Data class for Orchestrator LTE camera
 *
 */
public class LTECamera {
	/**
	 * Only this field takes part in equals and hashCode, so two cameras with the same id count as
	 * equal whatever their streams hold.
	 */
	private String id = null;
	private String name = null;
	private String ip = null;
	/**
	 * No setter exists for this field, so it stays null unless filled in some other way.
	 */
	private String multicastAddress;
	private String overlayURL = null;
	private long tmgi;
	private boolean encrypted;

	/**
	 * Each list starts empty, never null, but a setter may replace the encoder list with null.
	 */
	private List<EncoderStream> encoderStreams = new ArrayList<>();
	private List<VLCStream> vlcStreams = new ArrayList<>();
	private List<BufferStream> bufferStreams = new ArrayList<>();
	private List<AudioStream> audioStreams = new ArrayList<>();
	private List<DataStream> dataStreams = new ArrayList<>();
	
	/**
	 * Constructs an object
	 */
	public LTECamera() {
	}

	/**
	 * Getter for the overlay URL
	 * 
	 * @return overlayURL
	 */
	public String getOverlayURL() {
		return overlayURL;
	}
	
	/**
	 * Setter for the overlay URL
	 * 
	 * @param overlayURL The overlay URL to set
	 */
	public void setOverlayURL(String overlayURL) {
		this.overlayURL = overlayURL;
	}

	/**
	 * Gets the camera id
	 * 
	 * @return id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the camera id
	 * 
	 * @param id The id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Gets the cameras name
	 * 
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the cameras name
	 * 
	 * @param name The name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Getter for the cameras IP
	 * 
	 * @return ip
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * Setter for the cameras IP
	 * 
	 * @param ip IP to set
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * Getter for the stream property
	 * 
	 * @return stream
	 */
	public List<GenericStream> getStream() {
		// The result is a new list that holds VLC, then encoder, then buffer streams in that
		// order. Audio and data streams are not included. The initial capacity leaves out the
		// buffer streams, so the list may grow once, which is harmless. A null encoder list set
		// through the setter makes this throw.
		List<GenericStream> retValue = new ArrayList<>(vlcStreams.size() + encoderStreams.size());
		retValue.addAll(vlcStreams);
		retValue.addAll(encoderStreams);
		retValue.addAll(bufferStreams);
		
		return retValue;
	}
	
	/**
	 * Gets the cameras tmgi
	 * 
	 * @return tmgi
	 */
	public long getTmgi() {
		return tmgi;
	}

	/**
	 * Sets the cameras tmgi
	 * 
	 * @param tmgi The tmgi to set
	 */
	public void setTmgi(long tmgi) {
		this.tmgi = tmgi;
	}

	/**
	 * Getter for the streaminformation of the camera
	 * 
	 * @return streams
	 */
	public List<EncoderStream> getEncoderStreams() {
		// This returns the live list, so changes made through it change the camera.
		return encoderStreams;
	}
	
	/**
	 * Getter for the audiostreaminformation of the camera
	 * 
	 * @return audioStreams
	 */
	public List<AudioStream> getAudioStreams() {
		return audioStreams;
	}

	/**
	 * Sets the encoder streams of the camera.
	 * 
	 * @param encoderStreams The encoder streams to set
	 */
	public void setEncoderStreams(List<EncoderStream> encoderStreams) {
		// The list is stored as given, not copied, so later changes by the caller show up here.
		this.encoderStreams = encoderStreams;
	}

	/**
	 * Getter for the streaminformation of the VLC streams
	 * 
	 * @return vlcStreams
	 */
	public List<VLCStream> getVlcStreams() {
		return vlcStreams;
	}
	
	/**
	 * Getter for the streaminformation of the buffer streams
	 * @return The buffer streams
	 */
	public List<BufferStream> getBufferStreams() {
		return bufferStreams;
	}

	/**
	 * Getter for the streaminformation of the dataForwarder streams
	 * @return The data streams
	 */
	public List<DataStream> getDataStreams() {
		return dataStreams;
	}
	
	/**
	 * Gets the cameras multicast address
	 * 
	 * @return multicastAddress
	 */
	public String getMulticastAddress() {
		return multicastAddress;
	}

	/**
	 * Calculates the hashcode
	 * 
	 * @return The hashcode
	 */
	@Override
	public int hashCode() {
		// This must use the same fields as equals. With a null id the result is 31.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/**
	 * Compares the specified object with this camera for equality. Returns true if the given object is also a camera and their id's are equal.
	 * 
	 * @param obj The object to be compared for equality with this camera.
	 * @return true if the specified object is equal to this camera
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// This is an exact class match, so a subclass instance never equals an LTECamera.
		if (getClass() != obj.getClass())
			return false;
		LTECamera other = (LTECamera) obj;
		// Two cameras that both have a null id count as equal.
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}


}
