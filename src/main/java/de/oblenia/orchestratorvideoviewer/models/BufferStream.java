package de.oblenia.orchestratorvideoviewer.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for buffer orchestrator information of specific socket port.
 *
 */
public class BufferStream extends GenericStream {
	/**
	 * Zero until a caller sets it, so zero is the value to expect for a stream that has not
	 * started.
	 */
	private long startTimestamp = 0L;

	/**
	 * Constructs an object
	 */
	public BufferStream() {
	}
	
	public long getStartTimestamp() {
		return startTimestamp;
	}
	
	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	/** {@inheritDoc} */
	@Override
	public List<UDPDestination> getDestinations() {
		// A null socket yields a new empty list, so callers need no null check.
		return socket == null ? new ArrayList<>() : socket.getDestinations();
	}
}
