/*
 * Robolectric unit tests for stream rules: which server config fields update the preferences,
 * which encoder stream a camera's HD flag picks, and when the two error observers reconnect or
 * restart the player. The observer tests call run() by hand against a fragment that only counts
 * calls and a connection whose last-packet time the test sets, so each run() is one check the test
 * controls.
 */
package de.oblenia.orchestratorvideoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.zalbevo.smartstream.util.SharedPrefHelper;

import de.oblenia.orchestratorvideoviewer.connection.OrchestratorClient;
import de.oblenia.orchestratorvideoviewer.connection.OrchestratorUnicastConnection;
import de.oblenia.orchestratorvideoviewer.connection.handler.ExtendedErrorObserver;
import de.oblenia.orchestratorvideoviewer.connection.handler.SimpleErrorObserver;
import de.oblenia.orchestratorvideoviewer.models.LTECamera;
import de.oblenia.orchestratorvideoviewer.ui.fragment.VideoFragment;
import de.oblenia.orchestratorvideoviewer.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamRulesTest {

    /** Records what the error observers ask of the player. */
    static class RecordingFragment extends VideoFragment {
        /**
         * Counts restartPlayback() calls, which the observer tests read as reconnects.
         */
        int reconnects;
        int playerRestarts;
        Bitmap bitmap;

        @Override
        public void restartPlayback() {
            reconnects++;
        }

        @Override
        public void restartPlayer() {
            playerRestarts++;
        }

        /**
         * Does nothing, since this fragment is made with new and never attached, so it has no view
         * to show a spinner in.
         */
        @Override
        public void showLoadingIndicator() {
        }

        @Override
        public Bitmap getCurrentBitmap() {
            return bitmap;
        }
    }

    /**
     * A connection over an empty LTECamera whose last-packet time the test sets directly.
     */
    static class PacketClock extends OrchestratorUnicastConnection {
        long lastPacketMillis;

        PacketClock(VideoFragment fragment) {
            super(fragment, new LTECamera());
        }

        @Override
        public long getLastPacketReceivedMillis() {
            return lastPacketMillis;
        }
    }

    /**
     * Equal colours give equal pixels in distinct Bitmap objects, so the frozen-picture test shows
     * that pictures are compared by content, not identity.
     */
    private static Bitmap picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void aServerConfigWithoutARequiredFieldChangesNoSetting() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // This config has no buffer value, so nothing is written: neither the address nor the
        // separate-audio setting.
        SharedPrefHelper.updatePrefsWithServerConfig(new JSONObject()
                .put("url", "http://orchestrator.test").put("separateAudio", true).put("audioDesync", 5));
        assertFalse(prefs.contains("orchestrator_address"));
        assertFalse(prefs.contains("use_separate_audio_streams"));

        // Set off first, so the later assert proves the config turns it back on.
        prefs.edit().putBoolean("image_changed_control", false).commit();
        SharedPrefHelper.updatePrefsWithServerConfig(new JSONObject()
                .put("url", "http://orchestrator.test/").put("buffer", 500).put("separateAudio", true).put("audioDesync", 5));
        assertEquals("http://orchestrator.test/", prefs.getString("orchestrator_address", null));
        assertEquals("500", prefs.getString("network_caching", null));
        assertTrue("imageChangedControl defaults to on", prefs.getBoolean("image_changed_control", false));
        assertEquals("http://orchestrator.test/LTECamOrchestrator", OrchestratorClient.getOrchestratorUrl());
    }

    @Test
    public void chooseStreamTakesTheFirstStreamForHdAndTheSecondOtherwise() {
        Gson gson = new Gson();
        LTECamera two = gson.fromJson("{id:'a',encoderStreams:[{id:'hd'},{id:'sd'}]}", LTECamera.class);
        LTECamera one = gson.fromJson("{id:'b',encoderStreams:[{id:'only'}]}", LTECamera.class);
        LTECamera none = gson.fromJson("{id:'c',name:'empty'}", LTECamera.class);

        // With two streams, HD true picks index 0 and false picks index 1. A single stream is
        // returned as the same object for false, and a camera without encoderStreams gives null.
        assertEquals("hd", Utils.chooseStream(two, true).getId());
        assertEquals("sd", Utils.chooseStream(two, false).getId());
        assertSame(one.getEncoderStreams().get(0), Utils.chooseStream(one, false));
        assertNull(Utils.chooseStream(none, true));
    }

    @Test
    public void noNewPacketsReconnectTheStream() {
        // The image check is a static setting, so each observer test sets its own value. It is off
        // here, so only packet times decide.
        OrchestratorClient.setImageChangedControl(false);
        RecordingFragment fragment = new RecordingFragment();
        PacketClock connection = new PacketClock(fragment);
        ExtendedErrorObserver observer = new ExtendedErrorObserver(fragment, new Handler(Looper.getMainLooper()), connection, false);

        connection.lastPacketMillis = 1000;
        // The first run sees 1000 and the second sees 2000, a new packet, so there is no
        // reconnect. The third still sees 2000 and reconnects once, without a player restart.
        observer.run();
        connection.lastPacketMillis = 2000;
        observer.run();
        assertEquals(0, fragment.reconnects);

        observer.run();
        assertEquals(1, fragment.reconnects);
        assertEquals(0, fragment.playerRestarts);
    }

    @Test
    public void aFrozenPictureRestartsThePlayer() {
        OrchestratorClient.setImageChangedControl(true);
        RecordingFragment fragment = new RecordingFragment();
        SimpleErrorObserver observer = new SimpleErrorObserver(fragment, new Handler(Looper.getMainLooper()),
                new PacketClock(fragment));

        // Red then blue is a changed picture, so there is no restart. Blue again is unchanged and
        // restarts the player once. lastPacketMillis stays 0 throughout, yet no reconnect is
        // expected from this observer.
        fragment.bitmap = picture(Color.RED);
        observer.run();
        fragment.bitmap = picture(Color.BLUE);
        observer.run();
        assertEquals(0, fragment.playerRestarts);

        fragment.bitmap = picture(Color.BLUE);
        observer.run();
        assertEquals(1, fragment.playerRestarts);
        assertEquals(0, fragment.reconnects);
    }
}
