/*
 * Base of the Robolectric app tests. Before each test it clears the static state left by an
 * earlier test (the camera list, the orchestrator URL and the eMBMS client), starts a test
 * orchestrator that serves a camera file, and points OrchestratorClient at it through a system
 * property. After each test it closes every screen and stops that server. Subclasses drive the UI
 * through Device by view-id names and use these helpers to log in, to collect the video fragments,
 * and to check what a fragment's relay sends to the port named in its player's SDP.
 */
package com.zalbevo.smartstream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.zalbevo.smartstream.model.ApplicationState;
import com.zalbevo.smartstream.ui.activity.LoginActivity;
import com.zalbevo.smartstream.ui.activity.MainActivity;

import de.oblenia.orchestratorvideoviewer.connection.EmbmsClient;
import de.oblenia.orchestratorvideoviewer.connection.OrchestratorClient;
import de.oblenia.orchestratorvideoviewer.ui.fragment.VideoFragment;

import host.Device;
import host.OrchestratorStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.videolan.libvlc.LibVLC;

/**
 * Runs the app as the console host does: the device stand-in and an orchestrator stand-in with the
 * sample cameras on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The path is relative to the working directory the tests run in.
     */
    protected static final File SAMPLE_CAMERAS = new File("stubs/orchestrator/cameras.json");

    protected final Device device = new Device();
    protected OrchestratorStandIn orchestrator;

    @Before
    public void startOrchestrator() throws Exception {
        // a fresh process: no cameras and no orchestrator address yet
        ApplicationState.getInstance().setStreamList(null);
        // These private statics are set by reflection. Clearing them makes each test read the
        // config URL anew and create a new EmbmsClient, instead of reusing one bound in an earlier
        // test.
        java.lang.reflect.Field url = OrchestratorClient.class.getDeclaredField("ORCHESTRATOR_URL");
        url.setAccessible(true);
        url.set(null, null);
        java.lang.reflect.Field embms = EmbmsClient.class.getDeclaredField("instance");
        embms.setAccessible(true);
        embms.set(null, null);
        // The second argument is the viewer maximum; ErrorTest passes 0 so that every punch goes
        // past it.
        startOrchestrator(SAMPLE_CAMERAS, 10);
    }

    protected void startOrchestrator(File cameras, int maxViewers) throws Exception {
        // The previous server is stopped first, so only one runs at a time.
        if (orchestrator != null) {
            orchestrator.stop();
        }
        orchestrator = new OrchestratorStandIn(cameras, "viewer", "secret", maxViewers);
        orchestrator.start();
        // The property is rewritten on every start, as the new server's config URL can differ from
        // the old one.
        System.setProperty(OrchestratorClient.SERVER_CONFIG_URL_SETTING, orchestrator.getConfigUrl());
    }

    protected File camerasFile(String json) throws Exception {
        File file = File.createTempFile("cameras", ".json");
        // The temp file is deleted when the JVM exits.
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @After
    public void stopAll() {
        device.closeAll();
        orchestrator.stop();
    }

    /** Logs in from the launcher screen and waits until the main screen plays its cameras. */
    protected MainActivity login() {
        // These are the credentials that startOrchestrator gives the server.
        return login("viewer", "secret");
    }

    protected MainActivity login(String user, String password) {
        device.launch(LoginActivity.class);
        device.type("username", user);
        device.type("password", password);
        device.click("login_button", 0);
        // The cast assumes the click left MainActivity on top; nothing here waits for the cameras
        // to play, which awaitPlaying does.
        return (MainActivity) device.current();
    }

    protected List<VideoFragment> fragments(MainActivity main) {
        List<VideoFragment> fragments = new ArrayList<>();
        // Five containers are probed. Utils.getFragmentContainer maps a slot index to a container
        // id, and empty slots are skipped, so the list holds only filled slots, in slot order
        // (three with the sample cameras, as LoginTest checks).
        for (int i = 0; i < 5; i++) {
            VideoFragment fragment = (VideoFragment) main.getSupportFragmentManager()
                    .findFragmentById(com.zalbevo.smartstream.util.Utils.getFragmentContainer(i));
            if (fragment != null) {
                fragments.add(fragment);
            }
        }
        return fragments;
    }

    static LibVLC player(VideoFragment fragment) throws Exception {
        // The private libvlc field is read by reflection to inspect the player the fragment
        // created.
        Field field = VideoFragment.class.getDeclaredField("libvlc");
        field.setAccessible(true);
        return (LibVLC) field.get(fragment);
    }

    protected void assertRelayedToTheSdpPort(VideoFragment fragment, String streamId) throws Exception {
        assertRelayedToTheSdpPort(fragment, "video", streamId);
    }

    /** Waits until the fragment's player plays an SDP, then receives what the relay sends to its port for that media. */
    protected void assertRelayedToTheSdpPort(VideoFragment fragment, String media, String streamId) throws Exception {
        // getMrl stays null until the fragment gives its player an SDP. Reflection errors are
        // rethrown as AssertionError because the lambda cannot throw checked exceptions.
        assertTrue(device.waitUntil(20, () -> {
            try {
                return player(fragment).getMrl() != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        // The MRL is taken as a file URI, and the SDP text is read from that file.
        String sdp = new String(Files.readAllBytes(new File(new URI(player(fragment).getMrl())).toPath()),
                StandardCharsets.UTF_8);
        // The first "m=<media> <port> " line gives the port the player listens on; for example
        // "m=video 40000 RTP/AVP 96" yields 40000.
        Matcher video = Pattern.compile("m=" + media + " (\\d+) ").matcher(sdp);
        assertTrue(sdp, video.find());

        // The test takes the player's place on that loopback port. The socket is created unbound
        // so that SO_REUSEADDR can be set before bind.
        try (DatagramSocket player = new DatagramSocket(null)) {
            player.setReuseAddress(true);
            player.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(video.group(1))));
            // If the relay sends nothing, receive fails after 5 s with a SocketTimeoutException.
            player.setSoTimeout(5000);
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            player.receive(packet);
            byte[] received = Arrays.copyOf(packet.getData(), packet.getLength());
            // Bytes 2 and 3 are read big-endian as the RTP sequence number, so 0x01 0x2C gives
            // 300. The server helper builds the expected plain packet for that stream id and
            // sequence, and it must match byte for byte.
            int sequence = ((received[2] & 0xff) << 8) | (received[3] & 0xff);
            assertArrayEquals("the packet arrives decrypted",
                    OrchestratorStandIn.packet(new JSONObject().put("id", streamId), sequence), received);
        }
    }

    /** How many messages with that tag the app has logged that begin so. */
    protected static long logged(String tag, String start) {
        // Only messages logged under exactly this tag are counted.
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.startsWith(start)).count();
    }

    /**
     * Presses Refresh twice while the server answers slowly, so the first refresh's connections
     * close before they play; returns how many SDPs the connections with that log tag then hand
     * to their players.
     */
    protected long videosStartedByADoubleRefresh(String tag, double seconds) {
        // This baseline keeps earlier "Starting video at" lines out of the count.
        long started = logged(tag, "Starting video at");
        // Each answer is delayed by 1 s, so the second click comes before the first refresh's
        // requests are answered. The delay is not reset here and holds for the rest of the test.
        orchestrator.answerDelayMillis = 1000;
        device.click("refresh_view", 0);
        device.click("refresh_view", 0);
        device.waitFor(seconds);
        return logged(tag, "Starting video at") - started;
    }

    protected void awaitPlaying(MainActivity main) {
        assertTrue("the fragments did not play their cameras", device.waitUntil(20, () -> {
            for (VideoFragment fragment : fragments(main)) {
                // A fragment that has no camera yet means not every slot plays.
                if (fragment.getmCamera() == null) {
                    return false;
                }
            }
            return true;
        }));
    }
}
