package de.oblenia.orchestratorvideoviewer.models;

import java.util.List;

/**
 * Base class of the stream information of a camera, as read from the orchestrator's camera list.
 *
 */
public abstract class GenericStream {
	/**
	 * The field names are the keys of the camera JSON. A stream without a key is sent plain, and
	 * an eMBMS port of 0 means the stream is not broadcast.
	 */
	private String id;
	/**
	 * Base64 of 32 bytes is 44 characters, ending in one '='.
	 */
	private String cryptoKey;
	private int embmsPort;

	/**
	 * The orchestrator socket of this stream; null unless the JSON holds one.
	 */
	protected UDPForwardableSocket socket;

	/**
	 * Getter for the stream id
	 * @return id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Getter for the Base64 crypto key, the 16-byte key followed by the 16-byte iv
	 * @return cryptoKey
	 */
	public String getCryptoKey() {
		return cryptoKey;
	}

	/**
	 * Getter for the eMBMS port
	 * @return embmsPort
	 */
	public int getEmbmsPort() {
		return embmsPort;
	}

	/**
	 * Gets the destinations of the stream's socket
	 * @return The list of destinations
	 */
	public abstract List<UDPDestination> getDestinations();
}
