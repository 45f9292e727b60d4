/*
 * Drives the main screen after a login in which every slot plays. It covers the drawer (its rows,
 * its arrow, and choosing the first slot's camera), Refresh, the drawer rows that open a camera
 * full screen, Settings and Info, a changed orchestrator address, the full-screen screen with its
 * close keys, overlay, double tap and separate audio, and key navigation. The drawer lists the
 * camera names in list order, then Settings and Info, so with the five sample cameras index 5 is
 * Settings and index 6 is Info.
 */
package com.zalbevo.smartstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbevo.smartstream.model.DrawerItem;
import com.zalbevo.smartstream.ui.activity.AboutActivity;
import com.zalbevo.smartstream.ui.activity.FullscreenVideoActivity;
import com.zalbevo.smartstream.ui.activity.MainActivity;
import com.zalbevo.smartstream.ui.activity.SettingsActivity;
import com.zalbevo.smartstream.ui.drawer.DrawerArrowDrawable;

import de.oblenia.orchestratorvideoviewer.connection.OrchestratorClient;
import de.oblenia.orchestratorvideoviewer.connection.OrchestratorConnection;
import de.oblenia.orchestratorvideoviewer.connection.OrchestratorUnicastConnection;
import de.oblenia.orchestratorvideoviewer.jni.DecryptConnection;
import de.oblenia.orchestratorvideoviewer.ui.fragment.VideoFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NavigationTest extends AppTest {

    /**
     * Logs in and waits until every fragment has a camera.
     */
    private MainActivity playing() {
        MainActivity main = login();
        awaitPlaying(main);
        return main;
    }

    private List<String> drawerRows(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.left_drawer);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(((DrawerItem) list.getItemAtPosition(i)).getItemName());
        }
        return rows;
    }

    /**
     * Clicks the indicator and waits up to 5 s until the drawer is fully open at the start edge.
     */
    private void openDrawer(MainActivity main) {
        device.click("drawer_indicator", 0);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        assertTrue(device.waitUntil(5, () -> drawer.isDrawerOpen(Gravity.START)));
    }

    @Test
    public void theDrawerSelectsACameraForTheFirstSlotAndItsArrowFollowsTheSlide() {
        MainActivity main = playing();
        // The indicator's drawable is the DrawerArrowDrawable whose parameter and flip follow the
        // slide.
        DrawerArrowDrawable arrow = (DrawerArrowDrawable) ((ImageView) main.findViewById(R.id.drawer_indicator)).getDrawable();
        openDrawer(main);
        // Fully open means parameter 1 (the arrow) and flipped; once closed, both must be back to
        // 0 and unflipped.
        assertEquals(1f, arrow.getParameter(), 0f);
        assertTrue(arrow.isFlipped());
        assertEquals(List.of("Entrance", "Parking", "Lobby", "Loading dock", "Stadium broadcast", "Settings", "Info"),
                drawerRows(main));

        // Index 3 is the fourth row, "Loading dock", whose id is expected to be cam-4.
        device.click("checkbox_wrapper", 3);
        assertTrue(main.getSelectedCameraIds().contains("cam-4"));
        device.click("drawer_indicator", 0);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // isDrawerVisible turns false only when the drawer is fully closed, not merely closing.
        assertTrue(device.waitUntil(5, () -> !drawer.isDrawerVisible(Gravity.START)));
        assertEquals(0f, arrow.getParameter(), 0f);
        assertFalse(arrow.isFlipped());

        // Refresh applies the selection: cam-4 takes the first slot, and cam-1 and cam-2 move to
        // the next two.
        device.click("refresh_view", 0);
        assertTrue(device.waitUntil(20, () -> "cam-4".equals(idOf(fragments(main).get(0)))));
        assertEquals("cam-1", fragments(main).get(1).getmCamera().getId());
        assertEquals("cam-2", fragments(main).get(2).getmCamera().getId());
        // A second load must not append Settings and Info again, so they stay at indices 5 and 6.
        assertEquals("the Settings and Info rows stay after a second load",
                List.of("Settings", "Info"), drawerRows(main).subList(5, 7));

        // After everything is closed, a new login must read the selection back from storage for
        // the same orchestrator URL.
        device.closeAll();
        MainActivity again = playing();
        assertTrue("the selection is kept for this orchestrator", again.getSelectedCameraIds().contains("cam-4"));
        assertEquals("cam-4", fragments(again).get(0).getmCamera().getId());
    }

    /**
     * Gives null while the slot has no camera, for example during a restart, so the polling
     * condition does not throw.
     */
    private static String idOf(VideoFragment fragment) {
        return fragment.getmCamera() == null ? null : fragment.getmCamera().getId();
    }

    @Test
    public void refreshReloadsTheCameraListAndRestartsTheStreams() {
        MainActivity main = playing();
        // One viewer on cam-1-sd means the first slot's stream has been punched.
        assertTrue(device.waitUntil(10, () -> orchestrator.getViewers("cam-1-sd") == 1));
        OrchestratorConnection before = fragments(main).get(0).getActiveConnection();
        int loads = orchestrator.cameraListRequests.get();

        device.click("refresh_view", 0);
        // A connection in slot 0 that is new and non-null shows the stream was restarted rather
        // than left playing. Exactly one viewer afterwards shows the old one is no longer counted.
        assertTrue(device.waitUntil(20, () -> fragments(main).get(0).getActiveConnection() != before
                && fragments(main).get(0).getActiveConnection() != null));
        assertTrue(orchestrator.cameraListRequests.get() > loads);
        assertTrue(device.waitUntil(10, () -> orchestrator.getViewers("cam-1-sd") == 1));
    }

    @Test
    public void drawerRowsOpenTheCameraFullScreenTheSettingsAndTheInfo() {
        MainActivity main = playing();
        openDrawer(main);
        // Row 1 is the camera "Parking" and opens it full screen. Row 6 is Info, with the licence
        // text, and row 5 is Settings.
        device.item("left_drawer", 1);
        assertTrue(device.current() instanceof FullscreenVideoActivity);
        device.key(KeyEvent.KEYCODE_BACK);

        openDrawer(main);
        device.item("left_drawer", 6);
        assertTrue(device.current() instanceof AboutActivity);
        assertEquals("License valid until: Unlimited",
                ((TextView) device.view("about_license", 0)).getText().toString());
        device.key(KeyEvent.KEYCODE_BACK);

        openDrawer(main);
        device.item("left_drawer", 5);
        assertTrue(device.current() instanceof SettingsActivity);
    }

    @Test
    public void aChangedOrchestratorAddressReachesTheClientAndTheArrowReturnsToTheMainScreen() {
        MainActivity main = playing();
        // cam-2 is added to the live selection, so the empty set after the address change shows
        // the set was read anew.
        main.getSelectedCameraIds().add("cam-2");
        openDrawer(main);
        device.item("left_drawer", 5);
        assertTrue(device.view("list", 0) instanceof ListView);

        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("orchestrator_address", "http://other.test:8080/").commit();
        assertEquals("http://other.test:8080/LTECamOrchestrator", OrchestratorClient.getOrchestratorUrl());
        assertTrue("the selection is read anew for the new address", main.getSelectedCameraIds().isEmpty());

        // The arrow in Settings leads to a new MainActivity instance, not the old one.
        device.click("drawer_indicator", 0);
        assertTrue(device.current() instanceof MainActivity);
        assertNotSame(main, device.current());
    }

    /**
     * A down and an up 30 ms apart at (10, 10), sharing the same downTime.
     */
    private static void tap(View view, long time) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static void doubleTap(View view) {
        // The second tap starts 100 ms after the first, within Android's default double-tap
        // timeout of 300 ms.
        long now = SystemClock.uptimeMillis();
        tap(view, now);
        tap(view, now + 100);
    }

    @Test
    public void theFullScreenPlaysInHdWithAudioShowsTheOverlayAndClosesOnItsKeys() throws Exception {
        MainActivity main = playing();
        // For each close key: open slot 2 (cam-3) full screen, check that a WebView overlay is the
        // last child, that the hd stream has one viewer, the spinner is gone and the player is
        // unmuted, then press the key and expect the main screen.
        int[] closeKeys = {KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK};
        for (int key : closeKeys) {
            device.click("videoview_fullscreen_button", 2);
            FullscreenVideoActivity full = (FullscreenVideoActivity) device.current();
            VideoFragment fragment = (VideoFragment) full.getSupportFragmentManager().findFragmentById(R.id.fragment_videoview_fullscreen);
            assertEquals("cam-3", fragment.getmCamera().getId());
            FrameLayout screen = (FrameLayout) full.findViewById(R.id.full_screen_activity);
            assertTrue(screen.getChildAt(screen.getChildCount() - 1) instanceof WebView);
            // Full screen uses the -hd stream, while the slots play -sd (see cam-1-sd).
            assertTrue(device.waitUntil(10, () -> orchestrator.getViewers("cam-3-hd") == 1));
            // playing, so the app holds the stream's token and its close disconnects it
            assertTrue(device.waitUntil(10, () -> fragment.getView().findViewById(R.id.loading_spinner).getVisibility() == View.GONE));
            assertFalse(player(fragment).isMuted());

            device.key(key);
            assertTrue(device.current() instanceof MainActivity);
        }

        device.click("videoview_fullscreen_button", 2);
        // After leaving with Home and coming back, the screen must still hold exactly one WebView,
        // so a resume does not add a second overlay.
        device.home();
        FrameLayout resumed = (FrameLayout) device.current().findViewById(R.id.full_screen_activity);
        assertEquals("one overlay after a resume", 1, countWebViews(resumed));
        device.key(KeyEvent.KEYCODE_BACK);

        // A double tap on a slot opens full screen, and a double tap on the full-screen fragment
        // closes it. settle lets the posted work run before the check.
        doubleTap(fragments(main).get(0).getView());
        device.settle();
        assertTrue(device.current() instanceof FullscreenVideoActivity);
        doubleTap(((FullscreenVideoActivity) device.current()).findViewById(R.id.fragment_videoview_fullscreen));
        device.settle();
        assertTrue(device.current() instanceof MainActivity);
    }

    private static int countWebViews(FrameLayout screen) {
        int count = 0;
        for (int i = 0; i < screen.getChildCount(); i++) {
            count += screen.getChildAt(i) instanceof WebView ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theFullScreenAddsTheSeparateAudioStreamWhenThatSettingIsOn() throws Exception {
        // Both the app setting and the server's separateAudio have to be on for the cam-3-audio
        // stream to be requested.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use_separate_audio_streams", true).commit();
        orchestrator.separateAudio = true;
        playing();
        device.click("videoview_fullscreen_button", 2);
        assertTrue(device.waitUntil(10, () -> orchestrator.getViewers("cam-3-audio") == 1));
        FullscreenVideoActivity full = (FullscreenVideoActivity) device.current();
        VideoFragment fragment = (VideoFragment) full.getSupportFragmentManager().findFragmentById(R.id.fragment_videoview_fullscreen);
        assertRelayedToTheSdpPort(fragment, "audio", "cam-3-audio");
        // The relay is read by reflection from the private decryptConnection field of the
        // full-screen connection.
        Field relayField = OrchestratorUnicastConnection.class.getDeclaredField("decryptConnection");
        relayField.setAccessible(true);
        DecryptConnection relay = (DecryptConnection) relayField.get(fragment.getActiveConnection());

        // the video and the audio keepalive fail together: one restart stops the relays and
        // requests the streams again
        String restart = "disconnect request succesful - Reconnecting";
        long restarts = logged("OrchestratorUnicastConnection", restart);
        // With 4 s answers and failing keepalives, the video and the audio each log a restart, so
        // at least two new lines are awaited within 15 s.
        orchestrator.answerDelayMillis = 4000;
        orchestrator.keepaliveStatus = 500;
        assertTrue(device.waitUntil(15, () -> logged("OrchestratorUnicastConnection", restart) >= restarts + 2));
        orchestrator.answerDelayMillis = 0;
        orchestrator.keepaliveStatus = 0;
        assertTrue(device.waitUntil(10, () -> orchestrator.getViewers("cam-3-hd") == 1
                && orchestrator.getViewers("cam-3-audio") == 1));
        // After recovery, waiting 1 s more must still find exactly one viewer per stream, so the
        // restart left no duplicate requests. The relay taken before the restart must report -1.
        device.waitFor(1);
        assertEquals(1, orchestrator.getViewers("cam-3-hd"));
        assertEquals(1, orchestrator.getViewers("cam-3-audio"));
        assertEquals(-1, relay.getLastPacketReceivedMillis());
        // Back closes full screen and must bring the audio viewers to 0, so the close disconnects
        // the audio stream too.
        device.key(KeyEvent.KEYCODE_BACK);
        assertTrue(device.waitUntil(10, () -> orchestrator.getViewers("cam-3-audio") == 0));
    }

    @Test
    public void theKeysMoveTheFocusAroundAndOpenTheFocusedOrNumberedCamera() {
        MainActivity main = playing();
        View refresh = main.findViewById(R.id.refresh_view);
        // The first DPAD_UP focuses Refresh. The second shows the overlay of slot 2 and not slot
        // 0, and DPAD_DOWN then moves it to slot 0.
        device.key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(refresh.isFocused());
        device.key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.VISIBLE, fragments(main).get(2).getView().findViewById(R.id.fragment_overlay).getVisibility());
        assertEquals(View.GONE, fragments(main).get(0).getView().findViewById(R.id.fragment_overlay).getVisibility());
        device.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.VISIBLE, fragments(main).get(0).getView().findViewById(R.id.fragment_overlay).getVisibility());

        // DPAD_CENTER opens the focused slot, "Entrance", full screen, and the number key 2 opens
        // the second camera, "Parking".
        device.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Entrance", ((TextView) device.view("videoview_stream_name", 0)).getText().toString());
        device.key(KeyEvent.KEYCODE_BACK);

        device.key(KeyEvent.KEYCODE_2);
        assertTrue(device.current() instanceof FullscreenVideoActivity);
        assertEquals("Parking", ((TextView) device.view("videoview_stream_name", 0)).getText().toString());
        device.key(KeyEvent.KEYCODE_BACK);

        int loads = orchestrator.cameraListRequests.get();
        // DPAD_LEFT brings focus back to Refresh, and ENTER on it must reload the camera list.
        device.key(KeyEvent.KEYCODE_DPAD_LEFT);
        device.key(KeyEvent.KEYCODE_ENTER);
        assertTrue(refresh.isFocused());
        assertTrue(device.waitUntil(10, () -> orchestrator.cameraListRequests.get() > loads));
    }
}
