/*
 * The start of the app on its host: stands in for the device. It starts the orchestrator stand-in
 * on 127.0.0.1, points the app's server config request at it, and runs the app from its launcher
 * activity in Robolectric (HostSession), reading one command a line on standard input.
 *
 * Options: --cameras FILE (default stubs/orchestrator/cameras.json), --user NAME, --password WORD,
 * --max-viewers N, --config-status CODE and --cameras-status CODE (answer those requests with that
 * HTTP status), --separate-audio (the server config turns separate audio streams on), --no-orchestrator, --embms-bind-fail, --log FILE (the app's log, default target/app.log).
 */
package host;

import java.io.File;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class ConsoleHost {
    public static void main(String[] commandLine) throws Exception {
        // the options may come as one argument (-Dhost.args="...")
        String[] args = String.join(" ", commandLine).trim().split("\\s+");
        String cameras = "stubs/orchestrator/cameras.json";
        String user = "viewer";
        String password = "secret";
        int maxViewers = 10;
        int configStatus = 0;
        int camerasStatus = 0;
        boolean orchestrator = true;
        boolean separateAudio = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--cameras": cameras = args[++i]; break;
                case "--user": user = args[++i]; break;
                case "--password": password = args[++i]; break;
                case "--max-viewers": maxViewers = Integer.parseInt(args[++i]); break;
                case "--config-status": configStatus = Integer.parseInt(args[++i]); break;
                case "--cameras-status": camerasStatus = Integer.parseInt(args[++i]); break;
                case "--no-orchestrator": orchestrator = false; break;
                case "--separate-audio": separateAudio = true; break;
                case "--embms-bind-fail": System.setProperty("host.embmsBindFail", "true"); break;
                case "--log": System.setProperty("host.log", args[++i]); break;
                case "": break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        OrchestratorStandIn standIn = null;
        if (orchestrator) {
            standIn = new OrchestratorStandIn(new File(cameras), user, password, maxViewers);
            standIn.configStatus = configStatus;
            standIn.camerasStatus = camerasStatus;
            standIn.separateAudio = separateAudio;
            standIn.start();
            System.setProperty("orchestrator.config.url", standIn.getConfigUrl());
        } else {
            // nothing listens there: the app meets a refused connection
            System.setProperty("orchestrator.config.url", "http://127.0.0.1:9/appconfig_android.json");
        }
        Result result = new JUnitCore().run(HostSession.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        if (standIn != null) {
            standIn.stop();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
