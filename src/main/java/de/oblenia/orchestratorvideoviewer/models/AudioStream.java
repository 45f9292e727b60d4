package de.oblenia.orchestratorvideoviewer.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for audio orchestrator information of specific socket port.
 *
 */
public class AudioStream extends GenericStream {
	/**
	 * Constructs an object with prefilled socket
	 */
	public AudioStream(UDPForwardableSocket audioForwarder) {
		// The socket is kept as given, so a null argument leaves the stream with no destinations
		// instead of failing.
		socket = audioForwarder;
	}

	/** {@inheritDoc} */
	@Override
	public List<UDPDestination> getDestinations() {
		// A null socket yields a new empty list, so adding to it never reaches any socket.
		return socket == null ? new ArrayList<>() : socket.getDestinations();
	}
}
