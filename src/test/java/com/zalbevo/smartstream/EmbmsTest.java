/*
 * Runs the app with the "use_embms" preference on and a test eMBMS service installed. One test
 * follows a broadcast camera through the service, checking what is held while it plays (callback,
 * active groups, Wi-Fi lock) and that all of it is released when the screens close. Another covers
 * a broadcast camera without a multicast group, and a third a service bind that fails, after which
 * the error dialog shows and the cameras play by unicast.
 */
package com.zalbevo.smartstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.zalbevo.smartstream.ui.activity.MainActivity;

import de.oblenia.orchestratorvideoviewer.connection.EmbmsConnection;
import de.oblenia.orchestratorvideoviewer.connection.OrchestratorUnicastConnection;
import de.oblenia.orchestratorvideoviewer.ui.fragment.VideoFragment;

import host.EmbmsServiceStandIn;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class EmbmsTest extends AppTest {

    @Before
    public void useEmbms() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_embms", true).commit();
    }

    private void select(String cameraId) {
        // The selection is stored under the orchestrator URL built from the test server's port, so
        // with a single id the first slot shows that camera.
        RuntimeEnvironment.getApplication().getSharedPreferences("SELECTED_CAMERAS_PREFS", Context.MODE_PRIVATE).edit()
                .putStringSet("http://127.0.0.1:" + orchestrator.getPort() + "/LTECamOrchestrator",
                        Collections.singleton(cameraId)).commit();
    }

    /**
     * Logs in with that camera selected and waits up to 20 s for the first fragment to get it.
     */
    private VideoFragment playFirst(String cameraId) {
        select(cameraId);
        VideoFragment first = fragments(login()).get(0);
        assertTrue(device.waitUntil(20, () -> first.getmCamera() != null));
        assertEquals(cameraId, first.getmCamera().getId());
        return first;
    }

    @Test
    public void aBroadcastCameraPlaysThroughTheEmbmsServiceUntilTheScreenCloses() throws Exception {
        // install(true) lets the bind succeed; the failed-bind test passes false.
        EmbmsServiceStandIn service = EmbmsServiceStandIn.install(true);
        VideoFragment broadcast = playFirst("cam-5");

        assertTrue(service.hasCallback());
        assertTrue(service.isEnabled());
        // While the broadcast plays, exactly one Wi-Fi lock is held; after the close the count
        // must drop to 0.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        assertTrue(broadcast.getActiveConnection() instanceof EmbmsConnection);
        // The service has exactly one active group, 4660, and the relay must deliver the camera's
        // hd stream, decrypted, to the SDP's video port.
        assertEquals(List.of(4660L), service.getActiveTmgis());
        assertEquals(View.VISIBLE, broadcast.getView().findViewById(R.id.fragment_embms_overlay).getVisibility());
        assertRelayedToTheSdpPort(broadcast, "cam-5-hd");
        TextView bandwidth = (TextView) broadcast.getView().findViewById(R.id.videoview_speed);
        // The bandwidth label must end in " MB/s" within 5 s.
        assertTrue(device.waitUntil(5, () -> bandwidth.getText().toString().endsWith(" MB/s")));
        // Of a double refresh, EmbmsConnection logs only one new video start in 3 s, so the first
        // refresh's connection stops before it plays.
        assertEquals("only the second refresh's connection plays", 1, videosStartedByADoubleRefresh("EmbmsConnection", 3));

        // Closing every screen must drop the groups, the callback and the lock, and leave one
        // unbound service connection.
        device.closeAll();
        assertTrue(service.getActiveTmgis().isEmpty());
        assertFalse(service.hasCallback());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void aBroadcastCameraWithoutAMulticastGroupPlaysFromItsPortOnThisMachine() throws Exception {
        // A one-camera list: the camera has a tmgi, and its stream has an eMBMS port but no
        // multicast group.
        startOrchestrator(camerasFile("[{id:'uni',name:'Unicast broadcast',tmgi:77,"
                + "encoderStreams:[{id:'uni-hd',embmsPort:40020}]}]"), 10);
        EmbmsServiceStandIn service = EmbmsServiceStandIn.install(true);
        VideoFragment broadcast = playFirst("uni");

        assertTrue(broadcast.getActiveConnection() instanceof EmbmsConnection);
        assertEquals(List.of(77L), service.getActiveTmgis());
        assertRelayedToTheSdpPort(broadcast, "uni-hd");
    }

    @Test
    public void aFailedBindShowsTheEmbmsErrorAndOtherCamerasPlayByUnicast() {
        // install(false) makes the bind fail, so the "Application error" dialog shows, yet the
        // first slot still plays cam-1 through an OrchestratorUnicastConnection.
        EmbmsServiceStandIn.install(false);
        MainActivity main = login();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Application error", ((TextView) device.view("md_title", 0)).getText().toString());

        awaitPlaying(main);
        assertEquals("cam-1", fragments(main).get(0).getmCamera().getId());
        assertTrue(fragments(main).get(0).getActiveConnection() instanceof OrchestratorUnicastConnection);
    }
}
