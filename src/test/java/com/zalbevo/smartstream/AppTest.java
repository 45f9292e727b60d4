package com.zalbevo.smartstream;

import static org.junit.Assert.assertTrue;

import com.zalbevo.smartstream.model.ApplicationState;
import com.zalbevo.smartstream.ui.activity.LoginActivity;
import com.zalbevo.smartstream.ui.activity.MainActivity;

import de.oblenia.orchestratorvideoviewer.connection.OrchestratorClient;
import de.oblenia.orchestratorvideoviewer.ui.fragment.VideoFragment;

import host.Device;
import host.OrchestratorStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app as the console host does: the device stand-in and an orchestrator stand-in with the
 * sample cameras on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final File SAMPLE_CAMERAS = new File("stubs/orchestrator/cameras.json");

    protected final Device device = new Device();
    protected OrchestratorStandIn orchestrator;

    @Before
    public void startOrchestrator() throws Exception {
        // a fresh process: no cameras and no orchestrator address yet
        ApplicationState.getInstance().setStreamList(null);
        java.lang.reflect.Field url = OrchestratorClient.class.getDeclaredField("ORCHESTRATOR_URL");
        url.setAccessible(true);
        url.set(null, null);
        startOrchestrator(SAMPLE_CAMERAS, 10);
    }

    protected void startOrchestrator(File cameras, int maxViewers) throws Exception {
        if (orchestrator != null) {
            orchestrator.stop();
        }
        orchestrator = new OrchestratorStandIn(cameras, "viewer", "secret", maxViewers);
        orchestrator.start();
        System.setProperty(OrchestratorClient.SERVER_CONFIG_URL_SETTING, orchestrator.getConfigUrl());
    }

    protected File camerasFile(String json) throws Exception {
        File file = File.createTempFile("cameras", ".json");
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
        return login("viewer", "secret");
    }

    protected MainActivity login(String user, String password) {
        device.launch(LoginActivity.class);
        device.type("username", user);
        device.type("password", password);
        device.click("login_button", 0);
        return (MainActivity) device.current();
    }

    protected List<VideoFragment> fragments(MainActivity main) {
        List<VideoFragment> fragments = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            VideoFragment fragment = (VideoFragment) main.getSupportFragmentManager()
                    .findFragmentById(com.zalbevo.smartstream.util.Utils.getFragmentContainer(i));
            if (fragment != null) {
                fragments.add(fragment);
            }
        }
        return fragments;
    }

    protected void awaitPlaying(MainActivity main) {
        assertTrue("the fragments did not play their cameras", device.waitUntil(20, () -> {
            for (VideoFragment fragment : fragments(main)) {
                if (fragment.getmCamera() == null) {
                    return false;
                }
            }
            return true;
        }));
    }
}
