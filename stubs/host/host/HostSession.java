/*
 * The console session of ConsoleHost, run in Robolectric: the app starts at its launcher activity
 * and each line of standard input is one command to the Device stand-in.
 */
package host;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import com.zalbevo.smartstream.ui.activity.LoginActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HostSession {
    @Test
    public void run() throws Exception {
        String log = System.getProperty("host.log", "target/app.log");
        ShadowLog.stream = new PrintStream(new FileOutputStream(log), true);
        Device device = new Device();
        EmbmsServiceStandIn.install(!Boolean.getBoolean("host.embmsBindFail"));
        device.launch(LoginActivity.class);
        device.settle();
        System.out.println("app started (its log: " + log + "); commands: show, type, click, item, key, back, home, wait, shot, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        System.out.print("> ");
        System.out.flush();
        while ((line = in.readLine()) != null) {
            try {
                if (!device.command(line, System.out)) {
                    break;
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            System.out.print("> ");
            System.out.flush();
        }
    }
}
