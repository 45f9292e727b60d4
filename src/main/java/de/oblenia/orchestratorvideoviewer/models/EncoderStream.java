package de.oblenia.orchestratorvideoviewer.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for encoder orchestrator information of specific port.
 *
 */
public class EncoderStream extends GenericStream {
	/**
	 * The fields below have no setters here, so they stay at their defaults unless filled in some
	 * other way.
	 */
	private int ttl;
	private int mtu;
	private String start;
	private String shaping;
	private String tos;
	private String protocol;
	private int ceiling;

	/**
	 * Both stay null unless filled in, so callers of the getters must handle a null quality.
	 */
	private Quality videosrc;
	private Quality audiosrc;
	
	/**
	 * Constructs an object
	 */
	public EncoderStream() {
	}

	/**
	 * Getter for the ttl property
	 * 
	 * @return ttl
	 */
	public int getTtl() {
		return ttl;
	}
	
	/**
	 * MTU property
	 * 
	 * @return mtu
	 */
	public int getMtu() {
		return mtu;
	}
	
	/**
	 * Getter for the start property
	 * 
	 * @return start
	 */
	public String getStart() {
		return start;
	}
	
	/**
	 * Getter for the videosrc property
	 * @return videosrc
	 */
	public Quality getVideosrc() {
		return videosrc;
	}
	
	/**
	 * Getter for the audiosrc property
	 * @return audiosrc
	 */
	public Quality getAudiosrc() {
		return audiosrc;
	}
	
	/**
	 * Getter for the protocol property
	 * @return protocol
	 */
	public String getProtocol() {
		return protocol;
	}

	/**
	 * Getter for the tos property
	 * @return tos
	 */
	public String getTos() {
		return tos;
	}
	
	/**
	 * Getter for the shaping property
	 * @return shaping
	 */
	public String getShaping() {
		return shaping;
	}

	/** {@inheritDoc} */
	@Override
	public List<UDPDestination> getDestinations() {
		// A null socket yields a new empty list, so callers need no null check.
		return socket == null ? new ArrayList<>() : socket.getDestinations();
	}
	
	/**
	 * Gets the ceiling data rate
	 * 
	 * @return The ceiling data rate
	 */
	public int getCeiling() {
		return ceiling;
	}
}
