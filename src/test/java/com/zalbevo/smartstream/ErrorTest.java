/*
 * Checks how failures reach the user: the toast text for each kind of failed request, no second
 * toast for the same error within two seconds, the max-user text and emptied slots when every
 * punch exceeds the viewer maximum, a retry after a failed first punch, and the "No streams"
 * dialog for an empty camera list.
 */
package com.zalbevo.smartstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.zalbevo.smartstream.ui.activity.MainActivity;

import de.oblenia.orchestratorvideoviewer.connection.OrchestratorClient;
import de.oblenia.orchestratorvideoviewer.ui.fragment.VideoFragment;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ErrorTest extends AppTest {

    /**
     * Polls for up to 10 s. String.valueOf turns a missing toast into "null", so equals cannot
     * throw, and the failure message shows what was shown instead.
     */
    private void assertToast(String text) {
        assertTrue("expected toast " + text + ", had " + ShadowToast.getTextOfLatestToast(),
                device.waitUntil(10, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
    }

    @Test
    public void failedRequestsShowTheirText() throws Exception {
        login("viewer", "wrong");
        assertToast("Wrong user name or password.");
        device.closeAll();

        // A 503 on the config request must give the max-user text; the next case sets 0, which
        // ends the forced status.
        orchestrator.configStatus = 503;
        login();
        assertToast("The maximum number of users has been reached. Please try again later.");
        device.closeAll();

        orchestrator.configStatus = 0;
        orchestrator.camerasStatus = 500;
        login();
        assertToast("Server error (status code 500).");
        device.closeAll();

        // With the server stopped the connection is refused, and the toast includes that reason.
        orchestrator.stop();
        login();
        assertToast("Could not connect to the server: Connection refused");
    }

    @Test
    public void theSameErrorWithinTwoSecondsShowsNoSecondToast() {
        login("viewer", "wrong");
        assertToast("Wrong user name or password.");
        int shown = ShadowToast.shownToastCount();

        // The test waits until the reload reaches the server, then 0.3 s more, so that a toast for
        // the same error would already have been shown.
        int loads = orchestrator.cameraListRequests.get();
        device.click("refresh_view", 0);
        assertTrue(device.waitUntil(5, () -> orchestrator.cameraListRequests.get() > loads));
        device.waitFor(0.3);
        assertEquals(shown, ShadowToast.shownToastCount());

        // This moves Robolectric's main-looper clock 2 s ahead, after which the same error counts
        // as new and brings one more toast.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        device.click("refresh_view", 0);
        assertTrue(device.waitUntil(10, () -> ShadowToast.shownToastCount() == shown + 1));
    }

    @Test
    public void aPunchPastTheViewerMaximumShowsTheMaxUserTextAndResetsEveryPlayer() throws Exception {
        // With a viewer maximum of 0, every slot must end with "No camera" and without a
        // connection.
        startOrchestrator(SAMPLE_CAMERAS, 0);
        MainActivity main = login();
        assertToast("The maximum number of users has been reached. Please try again later.");
        for (VideoFragment fragment : fragments(main)) {
            assertEquals("No camera", ((TextView) fragment.getView().findViewById(R.id.videoview_stream_name)).getText().toString());
            assertEquals(null, fragment.getActiveConnection());
        }
    }

    @Test
    public void aFailedFirstPunchIsRequestedAgain() {
        // Punches answer 500 until the failure is logged. Clearing the status must then let a
        // retry succeed, which shows as one viewer on cam-1-sd.
        orchestrator.punchStatus = 500;
        awaitPlaying(login());
        assertTrue(device.waitUntil(10, () -> logged("OrchestratorUnicastConnection", "punchVideoRequest failed") > 0));

        orchestrator.punchStatus = 0;
        assertTrue(device.waitUntil(15, () -> orchestrator.getViewers("cam-1-sd") == 1));
    }

    @Test
    public void anEmptyCameraListShowsTheNoStreamsDialog() throws Exception {
        // A camera list that is empty JSON.
        startOrchestrator(camerasFile("[]"), 10);
        login();
        assertTrue(device.waitUntil(10, () -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No streams", ((TextView) device.view("md_title", 0)).getText().toString());
    }
}
