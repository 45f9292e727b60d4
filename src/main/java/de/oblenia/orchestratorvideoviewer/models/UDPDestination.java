package de.oblenia.orchestratorvideoviewer.models;

/**
 * Class for destination of a socket
 *
 */
public class UDPDestination {
	/**
	 * No setters exist, so host stays null and port stays 0 unless filled in some other way.
	 */
	private String host;
	private int port;
	
	/**
	 * Constructs an object
	 */
	public UDPDestination() {
	}

	/**
	 * Gets the host of the destination
	 * @return The host
	 */
	public String getHost() {
		return host;
	}
	
	/**
	 * Gets the port of the destination
	 * @return The port
	 */
	public int getPort() {
		return port;
	}
}
