package com.zalbevo.smartstream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zalbevo.smartstream.ui.activity.MainActivity;

import de.oblenia.orchestratorvideoviewer.connection.OrchestratorUnicastConnection;
import de.oblenia.orchestratorvideoviewer.ui.fragment.VideoFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.videolan.libvlc.LibVLC;

import host.OrchestratorStandIn;

public class StreamingTest extends AppTest {

    static LibVLC player(VideoFragment fragment) throws Exception {
        Field field = VideoFragment.class.getDeclaredField("libvlc");
        field.setAccessible(true);
        return (LibVLC) field.get(fragment);
    }

    @Test
    public void theCamerasLoadAndEachFragmentPlaysItsCamera() {
        MainActivity main = login();
        awaitPlaying(main);

        List<VideoFragment> fragments = fragments(main);
        assertEquals("cam-1", fragments.get(0).getmCamera().getId());
        assertEquals("cam-2", fragments.get(1).getmCamera().getId());
        assertEquals("cam-3", fragments.get(2).getmCamera().getId());
        for (VideoFragment fragment : fragments) {
            assertTrue(fragment.getActiveConnection() instanceof OrchestratorUnicastConnection);
        }
        assertEquals("http://127.0.0.1:" + orchestrator.getPort(), PreferenceManager
                .getDefaultSharedPreferences(main).getString("orchestrator_address", null));
        assertEquals("300", PreferenceManager.getDefaultSharedPreferences(main).getString("network_caching", null));
    }

    @Test
    public void anEncryptedStreamIsRelayedDecryptedToThePortOfItsSdp() throws Exception {
        MainActivity main = login();
        awaitPlaying(main);
        VideoFragment parking = fragments(main).get(1);
        assertTrue(device.waitUntil(20, () -> {
            try {
                return player(parking).getMrl() != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        String sdp = new String(Files.readAllBytes(new File(new URI(player(parking).getMrl())).toPath()),
                StandardCharsets.UTF_8);
        Matcher video = Pattern.compile("m=video (\\d+) ").matcher(sdp);
        assertTrue(sdp, video.find());

        try (DatagramSocket player = new DatagramSocket(null)) {
            player.setReuseAddress(true);
            player.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(video.group(1))));
            player.setSoTimeout(5000);
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            player.receive(packet);
            byte[] received = Arrays.copyOf(packet.getData(), packet.getLength());
            int sequence = ((received[2] & 0xff) << 8) | (received[3] & 0xff);
            JSONObject plainStream = new JSONObject().put("id", "cam-2-sd");
            assertArrayEquals(OrchestratorStandIn.packet(plainStream, sequence), received);
        }

        TextView bandwidth = parking.getView().findViewById(R.id.videoview_speed);
        String initial = main.getString(R.string.bandwidth_text);
        assertTrue(device.waitUntil(10, () -> !initial.equals(bandwidth.getText().toString())));
        assertTrue(bandwidth.getText().toString().endsWith(" Mb/s"));
    }

    @Test
    public void aDataStreamMessageReachesTheMainScreen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("SELECTED_CAMERAS_PREFS", Context.MODE_PRIVATE).edit()
                .putStringSet("http://127.0.0.1:" + orchestrator.getPort() + "/LTECamOrchestrator",
                        Collections.singleton("cam-4")).commit();
        MainActivity main = login();
        awaitPlaying(main);
        assertEquals("cam-4", fragments(main).get(0).getmCamera().getId());

        assertTrue(device.waitUntil(20, () -> ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.startsWith("DataStream update from cam-4: data "))));
    }
}
