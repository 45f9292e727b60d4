/*
 * Runs as a self-rescheduling watchdog on a Handler: each run calls canContinue and, while it
 * holds, posts itself again after checkInterval ms. On failure it asks the fragment to restart
 * playback when requiresReconnect says so, and posts no further run. Otherwise it restarts the
 * player and checks again after 5000 ms. The base check passes when the fragment's current frame
 * differs from the one seen before.
 */
package de.oblenia.orchestratorvideoviewer.connection.handler;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import de.oblenia.orchestratorvideoviewer.connection.OrchestratorClient;
import de.oblenia.orchestratorvideoviewer.connection.OrchestratorConnection;
import de.oblenia.orchestratorvideoviewer.ui.fragment.VideoFragment;

public class SimpleErrorObserver implements Runnable {
    private static final String TAG = SimpleErrorObserver.class.getSimpleName();

    private VideoFragment videoFragment;
    private Handler handler;
    private Bitmap previousBitmap;
    protected final int checkInterval = 1000;
    protected final OrchestratorConnection orchestratorConnection;
    /**
     * Replaced in the constructor by OrchestratorClient.getImageChangedControl(). When false, the
     * base check always passes.
     */
    private boolean isCheckImageChangedEnabled = true;

    public SimpleErrorObserver(VideoFragment videoFragment, Handler handler, OrchestratorConnection orchestratorConnection) {
        this.videoFragment = videoFragment;
        this.handler = handler;
        this.orchestratorConnection = orchestratorConnection;
        isCheckImageChangedEnabled = OrchestratorClient.getImageChangedControl();
    }

    @Override
    public void run() {
        if (handler != null && canContinue() ) {
            handler.postDelayed(this, checkInterval);
        } else
        if (requiresReconnect()) {
            Log.e(TAG, "Issuing reconnect");
            videoFragment.showLoadingIndicator();
            videoFragment.restartPlayback();
        } else {
            Log.e(TAG, "Restarting video player");
            videoFragment.showLoadingIndicator();
            videoFragment.restartPlayer();
            // Waits 5000 ms rather than checkInterval before the next check.
            handler.postDelayed(this, 5000);
        }
    }

    protected boolean requiresReconnect() {
        return false;
    }

    protected boolean canContinue() {
        return isBitmapChanged();
    }

    private boolean isBitmapChanged() {
        boolean isBitmapChanged = true;
        if (!isCheckImageChangedEnabled) {
            Log.d(TAG, "Bitmap check disabled!");
            return isBitmapChanged;
        }

        Bitmap currentBitmap = videoFragment.getCurrentBitmap();
        // A null previous frame means there is nothing to compare yet: the current frame is stored
        // and the check passes. After an unchanged frame, previousBitmap is reset to null, so a
        // failure is followed by one pass. For example, frames A, A fail, and the next run stores
        // its frame and passes.
        if (previousBitmap == null) {
            previousBitmap = currentBitmap;
        } else {
            isBitmapChanged = !previousBitmap.sameAs(currentBitmap);
            if (!isBitmapChanged) {
                previousBitmap = null;
                Log.d(TAG, "Bitmap did not change!");
            } else {
                previousBitmap = currentBitmap;
            }
        }
        return isBitmapChanged;
    }

}
