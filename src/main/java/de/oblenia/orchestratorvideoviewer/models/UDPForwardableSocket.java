package de.oblenia.orchestratorvideoviewer.models;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Class with received information of a udp socket 
 *
 */
public class UDPForwardableSocket {
	/**
	 * A new socket reports FREE until it is filled in some other way.
	 */
	private PortStatus status = PortStatus.FREE;
	/**
	 * A synchronized list lets other threads add entries safely one at a time. Iterating over it
	 * still needs a lock on the list.
	 */
	private List<UDPDestination> destinations = Collections.synchronizedList(new LinkedList<>());
	/**
	 * This stays null unless filled in, so callers of getReceiver must handle null.
	 */
	private UDPDestination receiver = null;
	private double currentBandwidth = 0;
	private long lastLog = 0;
	
	/**
	 * Constructs an object
	 */
	public UDPForwardableSocket() {
	}

	/**
	 * Getter for the status property
	 * @return status
	 */
	public PortStatus getStatus() {
		return status;
	}

	/**
	 * Getter for destinations of socket
	 * @return The list of destinations
	 */
	public List<UDPDestination> getDestinations() {
		// This returns the shared live list, not a copy, and the stream classes hand it on
		// directly.
		return destinations;
	}

	/**
	 * Getter for receiver destination of socket 
	 * @return The receiver destination
	 */
	public UDPDestination getReceiver() {
		return receiver;
	}

	/**
	 * Gets the current used bandwidth
	 * @return The bandwidth
	 */
	public double getCurrentBandwidth() {
		return currentBandwidth;
	}

	/**
	 * Getter for the last log timestamp
	 * @return The timestamp
	 */
	public long getLastLog() {
		return lastLog;
	}
}
