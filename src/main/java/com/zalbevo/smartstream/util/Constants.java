package com.zalbevo.smartstream.util;

/**
 * Defaults shared across the app.
 */
public class Constants {

	// Default number of simultaneously visible streams
	public static final int DEFAULT_STREAMS_PER_SCREEN = 3;
		
}
