package de.oblenia.orchestratorvideoviewer.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for data orchestrator information of specific socket port.
 *
 */
public class DataStream extends GenericStream {
	/**
	 * Constructs an object
	 */
	public DataStream() {
	}

	/** {@inheritDoc} */
	@Override
	public List<UDPDestination> getDestinations() {
		// A null socket yields a new empty list, so callers need no null check.
		return socket == null ? new ArrayList<>() : socket.getDestinations();
	}
}
