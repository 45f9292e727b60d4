/*
 * Bridges the default SharedPreferences and the static OrchestratorClient configuration.
 * initSharedPreferences seeds defaults from the preferences XML and pushes the URL, credentials,
 * caching, acceleration, audio and eMBMS settings into the client. updateAuthInfo and
 * updatePrefsWithServerConfig store new values and push part of them at once. Numeric settings are
 * kept as strings, so the string reads and Integer parsing in initSharedPreferences work on them.
 * Credential pushes and most preference access go through SMLApplication.getInstance(), so that
 * instance must exist before these methods run.
 */
package com.zalbevo.smartstream.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalbevo.smartstream.R;
import com.zalbevo.smartstream.ui.SMLApplication;

import de.oblenia.orchestratorvideoviewer.connection.OrchestratorClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPrefHelper {

    private static final String TAG = SharedPrefHelper.class.getSimpleName();

    public static final String PREFERENCE_USERNAME = "preference_username";
    public static final String PREFERENCE_PASSWORD = "preference_password";

    public static final String USE_SD_IN_FULLSCREEN = "use_sd_stream_in_fullscreen";
    public static final String STREAMS_PER_SCREEN = "streams_per_screen";
    public static final String NETWORK_CACHING = "network_caching";
    public static final String HW_ACCELERATION = "hw_acceleration";
    public static final String AUDIO_DESYNC = "audio_desync";

    public static final String ORCHESTRATOR_ADDRESS = "orchestrator_address";
    public static final String USE_EMBMS = "use_embms";
    public static final String USE_SEPARATE_AUDIO_STREAMS = "use_separate_audio_streams";
    public static final String IMAGE_CHANGED_CONTROL = "image_changed_control";

    public static int getStreamsPerScreen(Context context) {
        return Constants.DEFAULT_STREAMS_PER_SCREEN;
    }

    public static String getUsername() {
        return getSharedPref(PREFERENCE_USERNAME);
    }

    /**
     * Returns null when the key has never been stored, unlike initSharedPreferences, which reads
     * the same keys with an empty-string default.
     */
    private static String getSharedPref(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SMLApplication.getInstance().getApplicationContext());
        return prefs.getString(key, null);
    }

    public static String getPassword() {
        return getSharedPref(PREFERENCE_PASSWORD);
    }

    /**
     * apply changes the in-memory values at once and writes to disk in the background; the client
     * gets the new basic auth immediately, without rerunning initSharedPreferences.
     */
    public static void updateAuthInfo(String username, String password) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SMLApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFERENCE_USERNAME, username);
        edit.putString(PREFERENCE_PASSWORD, password);
        edit.apply();
        OrchestratorClient.setBasicAuth(username, password, SMLApplication.getInstance().getContentResolver());
    }

    /**
     * @param response the response object of the server config request
     */
    @SuppressLint("CommitPrefEdits")
    public static void updatePrefsWithServerConfig(JSONObject response) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SMLApplication.getInstance().getApplicationContext());

        // If any of the four required keys is missing or has the wrong type, JSONException is
        // thrown before the editor opens, so the outer catch leaves every stored preference
        // unchanged.
        try {
            String url = response.getString("url");
            int buffer = response.getInt("buffer");
            boolean separateAudio = response.getBoolean("separateAudio");
            int audioDesync = response.getInt("audioDesync");

            // Default value if imageChangedControl is not defined
            boolean imageChangedControl = true;
            // imageChangedControl is optional: its absence is logged and the value stays true,
            // matching the default read in updateOrchestratorClient.
            try{
                imageChangedControl = response.getBoolean("imageChangedControl");
            }catch (JSONException ex){
                Log.e(TAG, "ImageControl not present", ex);
            }

            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(ORCHESTRATOR_ADDRESS, url);
            // buffer and audioDesync are stored as strings because NETWORK_CACHING and
            // AUDIO_DESYNC are read back with getString and parsed in initSharedPreferences.
            edit.putString(NETWORK_CACHING, String.valueOf(buffer));
            edit.putBoolean(USE_SEPARATE_AUDIO_STREAMS, separateAudio);
            edit.putString(AUDIO_DESYNC, String.valueOf(audioDesync));
            edit.putBoolean(IMAGE_CHANGED_CONTROL, imageChangedControl);
            // commit writes synchronously, so the new address is stored before
            // updateOrchestratorURL reads it; only the URL reaches OrchestratorClient here, and
            // the other values stay in preferences.
            edit.commit();

            updateOrchestratorURL(prefs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean useSdInFullscreen() {
        return false;
    }

    public static void initSharedPreferences(Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // With readAgain false, the XML defaults are applied only once, so values already stored
        // by the user or by the server config are not overwritten.
        PreferenceManager.setDefaultValues(ctx, R.xml.preferences, false);

        updateOrchestratorURL(sharedPref);

        String preferenceUsername = sharedPref.getString(PREFERENCE_USERNAME, "");
        String preferencePassword = sharedPref.getString(PREFERENCE_PASSWORD, "");
        // A stored caching, acceleration or desync string that is not a plain integer throws
        // NumberFormatException here, aborting before credentials and settings reach the client;
        // the URL set just above is already applied.
        int networkCaching = Integer.parseInt(
                sharedPref.getString(NETWORK_CACHING, "300"));
        int hardwareAccell = Integer.valueOf(
                sharedPref.getString(HW_ACCELERATION, "0"));
        int audioDesync = Integer.valueOf(
                sharedPref.getString(AUDIO_DESYNC, "0"));

        updateOrchestratorClient(sharedPref, preferenceUsername, preferencePassword, networkCaching, hardwareAccell, audioDesync);
    }

    /**
     * Strips one trailing slash and pushes the result. For example, a stored "host/api/" becomes
     * "host/api". A missing key yields the sentinel "undefined", which leaves the client URL
     * unchanged.
     */
    private static void updateOrchestratorURL(SharedPreferences sharedPref) {
        String customUserURL = sharedPref.getString(ORCHESTRATOR_ADDRESS, "undefined");
        boolean endsWithSlash = customUserURL.endsWith("/");
        if (endsWithSlash) {
            customUserURL = customUserURL.substring(0, customUserURL.length() - 1);
        }
        if (!"undefined".equals(customUserURL)) {
            OrchestratorClient.setOrchestratorUrl(customUserURL);
        }
    }

    /**
     * The boolean flags are read here directly: eMBMS and separate audio default to false, and
     * image-changed control defaults to true.
     */
    private static void updateOrchestratorClient(SharedPreferences preferences, String username, String password,
                                                 int networkCaching, int hardwareAccel, int audioDesync) {
        OrchestratorClient.setBasicAuth(username, password, SMLApplication.getInstance().getContentResolver());
        OrchestratorClient.setNetwokCaching(networkCaching);
        OrchestratorClient.setHardwareAccell(hardwareAccel);
        OrchestratorClient.setAudioDesync(audioDesync);
        OrchestratorClient.setActivateEmbms(preferences.getBoolean(USE_EMBMS, false));
        OrchestratorClient.setSeparateAudioStreams(preferences.getBoolean(USE_SEPARATE_AUDIO_STREAMS, false));
        OrchestratorClient.setImageChangedControl(preferences.getBoolean(IMAGE_CHANGED_CONTROL, true));
    }
}
