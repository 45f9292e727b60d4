package de.oblenia.orchestratorvideoviewer.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for VLC server information of specific socket port.
 *
 */
public class VLCStream extends GenericStream {

	/**
	 * These fields have no setters, so they stay null unless filled in some other way.
	 */
	private UDPDestination target;
	private String binaryPath;
	private String videoPath;

	/**
	 * Constructs an object
	 */
	public VLCStream() {
	}

	/**
	 * Getter for the binary path
	 * @return the binaryPath
	 */
	public String getBinaryPath() {
		return binaryPath;
	}

	/**
	 * Getter for the video path property
	 * @return the videoPath
	 */
	public String getVideoPath() {
		return videoPath;
	}

	/**
	 * @return the target
	 */
	public UDPDestination getTarget() {
		return target;
	}

	/** {@inheritDoc} */
	@Override
	public List<UDPDestination> getDestinations() {
		// A null socket yields a new empty list. The target field plays no part in this result.
		return socket == null ? new ArrayList<>() : socket.getDestinations();
	}
}
