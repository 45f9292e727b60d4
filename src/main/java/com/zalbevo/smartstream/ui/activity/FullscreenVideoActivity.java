/*
 * Plays one camera full screen. The camera id from the intent is matched against the application's
 * stream list on each resume, and playback starts in the layout's VideoFragment. A transparent web
 * overlay goes on top when the camera has an overlay URL. Immersive system UI is reapplied
 * whenever the window regains focus. Small-screen presses, double taps and releases of the back,
 * escape, center or enter keys all finish the activity, and a max-user error also resets the
 * player.
 */
package com.zalbevo.smartstream.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zalbevo.smartstream.R;
import com.zalbevo.smartstream.model.ApplicationState;
import com.zalbevo.smartstream.util.SharedPrefHelper;

import de.oblenia.orchestratorvideoviewer.connection.OrchestratorUnicastConnection;
import de.oblenia.orchestratorvideoviewer.models.LTECamera;
import de.oblenia.orchestratorvideoviewer.ui.fragment.VideoFragment;

public class FullscreenVideoActivity extends AbstractBaseActivity implements VideoFragment.OnMediaControllerItemSelected {
    /**
     * Intent extra key the caller must set to the id of the camera to show.
     */
    public static final String CAMERA_ID = "CAMERA_ID";
    private static final String TAG = FullscreenVideoActivity.class.getSimpleName();

    private String cameraID;
    private View decorView;
    private VideoFragment fragment;
    private WebView overlayWebView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware volume keys adjust the media stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Keeps the display awake while video is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        cameraID = getIntent().getStringExtra(CAMERA_ID);
        decorView = getWindow().getDecorView();
        setContentView(R.layout.activity_fullscreen);
    }

    @Override
    public void onEventMainThread(final OrchestratorUnicastConnection.MaxUserStatusCodeEvent fail) {
        super.onEventMainThread(fail);
        // After the base class shows the toast, the player is reset so playback stops.
        fragment.resetPlayer();
    }

    @Override
    public void onResume() {
        super.onResume();
        LTECamera camera = null;
        // Looked up again on every resume; the max-user handler and playback rely on this field.
        fragment = (VideoFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_videoview_fullscreen);
        try {
            // No break, so the last camera with a matching id wins; camera stays null if none
            // matches.
            for (final LTECamera lteCamera : ApplicationState.getInstance().getStreamList()) {
                if (lteCamera.getId().equals(cameraID)) {
                    camera = lteCamera;
                }
            }
            // The third argument is true unless the SD-in-fullscreen preference is set.
            final boolean useSdInFullscreen = SharedPrefHelper.useSdInFullscreen();
            fragment.startPlayback(camera, true, !useSdInFullscreen);
            startOverlayWebview(camera);
        } catch (final ArrayIndexOutOfBoundsException | NullPointerException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void startOverlayWebview(final LTECamera camera) {
        // The overlay is added only for a found camera that has an overlay URL, on top of the
        // video with a transparent background. It replaces the one added on an earlier resume.
        if (camera != null && camera.getOverlayURL() != null) {
            final FrameLayout fullScreenView = (FrameLayout) findViewById(R.id.full_screen_activity);
            final WebView web = new WebView(this);
            web.setWebChromeClient(new WebChromeClient());
            web.setWebViewClient(new WebViewClient());
            web.getSettings().setJavaScriptEnabled(true);
            web.loadUrl(camera.getOverlayURL());
            web.setBackgroundColor(Color.TRANSPARENT);
            if (overlayWebView != null) {
                fullScreenView.removeView(overlayWebView);
                // The old overlay is detached from the layout before it is destroyed.
                overlayWebView.destroy();
            }
            overlayWebView = web;
            fullScreenView.addView(web);
        }
    }



    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive sticky mode needs API 19. It is set again on each focus gain because the bars
        // can reappear while the window is not focused.
        if (Build.VERSION.SDK_INT >= 19 && hasFocus) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Left empty because the activity is already full screen.
     */
    @Override
    public void OnFullScreenButtonPressed(final String cameraId) {

    }

    @Override
    public void OnSmallScreenButtonPressed(final String cameraId) {
        finish();
    }

    @Override
    public boolean IsFullScreen() {
        return true;
    }

    @Override
    public void OnDoubleTap(final String cameraId){
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final boolean retVal;
        // Only key releases are handled here, so one press finishes once and key-down events pass
        // through unchanged.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            final int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_ESCAPE
                    || keyCode == KeyEvent.KEYCODE_BACK
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER) {
                finish();
                retVal = true;
            } else {
                retVal = super.dispatchKeyEvent(event);
            }
        } else {
            retVal = super.dispatchKeyEvent(event);
        }
        return retVal;
    }
}
