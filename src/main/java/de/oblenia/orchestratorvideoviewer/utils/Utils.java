/*
 * Chooses which encoder stream of an LTE camera to play and holds the default player settings.
 */
package de.oblenia.orchestratorvideoviewer.utils;

import android.util.Log;

import de.oblenia.orchestratorvideoviewer.models.GenericStream;
import de.oblenia.orchestratorvideoviewer.models.LTECamera;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * With two or more streams, index 0 serves high quality and index 1 low quality. A single
     * stream is returned either way, and an empty list logs an error and yields null.
     */
    public static GenericStream chooseStream(LTECamera lteCamera, boolean highQuality) {
        GenericStream stream = null;
        if (!lteCamera.getEncoderStreams().isEmpty()) {
            if (lteCamera.getEncoderStreams().size() == 1) {
                stream = lteCamera.getEncoderStreams().get(0);
            } else {
                stream = highQuality ? lteCamera.getEncoderStreams().get(0) : lteCamera.getEncoderStreams().get(1);
            }
        } else {
            Log.e(TAG, "No streams found in " + lteCamera.getName());
        }
        return stream;
    }

    /**
     * Starts empty; only the reference is final, so the shared list itself can still be changed.
     */
    public final static List<String> DEFAULT_VLC_PARAMETERS = new ArrayList<>();

    public final static int DEFAULT_NETWORK_CACHING = 300;
    public final static int DEFAULT_AUDIO_DESYNC = 0;
    public final static int DEFAULT_DEBLOCKING = 0;
    public final static int DEFAULT_HARDWARE_ACCELERATION_VALUE = 0;
    public final static boolean USE_NATIVE_DISPATCHER = true;
}
