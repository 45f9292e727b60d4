package com.zalbevo.smartstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.zalbevo.smartstream.model.ApplicationState;
import com.zalbevo.smartstream.ui.activity.MainActivity;

import de.oblenia.orchestratorvideoviewer.connection.OrchestratorUnicastConnection;
import de.oblenia.orchestratorvideoviewer.ui.fragment.VideoFragment;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;


public class StreamingTest extends AppTest {

    @Test
    public void theCamerasLoadAndEachFragmentPlaysItsCamera() {
        MainActivity main = login();
        awaitPlaying(main);

        List<VideoFragment> fragments = fragments(main);
        // The first three fragments must hold cam-1, cam-2 and cam-3 in that order, so any change
        // in how cameras are given to slots fails here first.
        assertEquals("cam-1", fragments.get(0).getmCamera().getId());
        assertEquals("cam-2", fragments.get(1).getmCamera().getId());
        assertEquals("cam-3", fragments.get(2).getmCamera().getId());
        for (VideoFragment fragment : fragments) {
            assertTrue(fragment.getActiveConnection() instanceof OrchestratorUnicastConnection);
            // Polls for up to 20 seconds. The spinner must reach GONE, so INVISIBLE still fails,
            // and only then is the texture view checked as visible.
            assertTrue("the loading wheel stays on a playing fragment", device.waitUntil(20, () ->
                    fragment.getView().findViewById(R.id.loading_spinner).getVisibility() == View.GONE));
            assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.textureView).getVisibility());
        }
        // The address is expected as the bare base URL without a path, and the buffer is stored as
        // the string "300", not a number.
        assertEquals("http://127.0.0.1:" + orchestrator.getPort(), PreferenceManager
                .getDefaultSharedPreferences(main).getString("orchestrator_address", null));
        assertEquals("300", PreferenceManager.getDefaultSharedPreferences(main).getString("network_caching", null));
    }

    @Test
    public void anEncryptedStreamIsRelayedDecryptedToThePortOfItsSdp() throws Exception {
        MainActivity main = login();
        awaitPlaying(main);
        VideoFragment parking = fragments(main).get(1);
        assertRelayedToTheSdpPort(parking, "cam-2-sd");

        TextView bandwidth = parking.getView().findViewById(R.id.videoview_speed);
        String initial = main.getString(R.string.bandwidth_text);
        // The label starts as the bandwidth_text resource. It must change within 10 seconds and
        // end in " Mb/s", so a measured rate has been shown.
        assertTrue(device.waitUntil(10, () -> !initial.equals(bandwidth.getText().toString())));
        assertTrue(bandwidth.getText().toString().endsWith(" Mb/s"));
    }

    @Test
    public void aStreamWithAnEmptyKeyIsRelayedAsItCame() throws Exception {
        startOrchestrator(camerasFile("[{id:'open',name:'Open',encoderStreams:[{id:'open-sd',cryptoKey:''}]}]"), 10);
        VideoFragment first = fragments(login()).get(0);
        assertTrue(device.waitUntil(20, () -> first.getmCamera() != null));
        assertRelayedToTheSdpPort(first, "open-sd");
    }

    @Test
    public void aPlayerBuiltAfterTheScreenResumedShowsItsVideo() throws Exception {
        MainActivity main = login();
        awaitPlaying(main);
        VideoFragment first = fragments(main).get(0);
        // A 500 answer to the cameras request makes the refresh fail, and the test waits until the
        // app has dropped its stream list.
        orchestrator.camerasStatus = 500;
        device.click("refresh_view", 0);
        assertTrue(device.waitUntil(10, () -> ApplicationState.getInstance().getStreamList() == null));

        orchestrator.camerasStatus = 0;
        // With status 0 the requests are answered normally again, and stopping and resuming the
        // screen must leave the first fragment playing within 20 seconds.
        device.home();
        assertTrue(device.waitUntil(20, () -> {
            try {
                return player(first) != null && player(first).isPlaying();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        device.waitFor(0.5);
        assertEquals(View.GONE, first.getView().findViewById(R.id.loading_spinner).getVisibility());
    }

    @Test
    public void aConnectionClosedBeforeItPlaysStartsNothing() {
        MainActivity main = login();
        awaitPlaying(main);
        for (VideoFragment fragment : fragments(main)) {
            assertTrue(device.waitUntil(20, () ->
                    fragment.getView().findViewById(R.id.loading_spinner).getVisibility() == View.GONE));
        }
        // Three fragments each start one video from the second refresh. Videos from the first
        // refresh's connections, closed before playing, would raise the count.
        assertEquals("only the second refresh's connections play", 3,
                videosStartedByADoubleRefresh("OrchestratorUnicastConnection", 5));
    }

    @Test
    public void aDataStreamMessageReachesTheMainScreen() {
        // Stores the camera choice before login under the orchestrator URL with
        // /LTECamOrchestrator, holding only cam-4. commit() writes synchronously, so the value is
        // in place when the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("SELECTED_CAMERAS_PREFS", Context.MODE_PRIVATE).edit()
                .putStringSet("http://127.0.0.1:" + orchestrator.getPort() + "/LTECamOrchestrator",
                        Collections.singleton("cam-4")).commit();
        MainActivity main = login();
        awaitPlaying(main);
        assertEquals("cam-4", fragments(main).get(0).getmCamera().getId());

        assertTrue(device.waitUntil(20, () -> logged("MainActivity", "DataStream update from cam-4: data ") > 0));
    }
}
