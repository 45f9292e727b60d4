/*
 * Plays one camera stream inside a fragment through LibVLC, drawn onto a zoomable TextureView. The
 * camera overload of startPlayback picks a stream for the camera. It then opens either an eMBMS
 * connection (multicast or unicast) or a plain unicast orchestrator connection, passing this
 * fragment to it, while the string overload hands a stream address to the player. Player events
 * and size reports reach MyHandler, which fits the view to a 16:9 box and restarts playback on end
 * or error; a five-hour timer also restarts it. onPause and onDestroy disconnect, cancel the timer
 * and destroy the player, but surfaceInfo is kept so a later player can attach to the same
 * surface. The host activity must implement OnMediaControllerItemSelected and may implement
 * OnDataStreamChangeLisener.
 */
package de.oblenia.orchestratorvideoviewer.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pnikosis.materialishprogress.ProgressWheel;

import de.oblenia.orchestratorvideoviewer.R;
import de.oblenia.orchestratorvideoviewer.connection.EmbmsConnection;
import de.oblenia.orchestratorvideoviewer.connection.OrchestratorClient;
import de.oblenia.orchestratorvideoviewer.connection.OrchestratorConnection;
import de.oblenia.orchestratorvideoviewer.connection.OrchestratorUnicastConnection;
import de.oblenia.orchestratorvideoviewer.models.GenericStream;
import de.oblenia.orchestratorvideoviewer.models.LTECamera;
import de.oblenia.orchestratorvideoviewer.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcUtil;

public class VideoFragment extends Fragment implements IVideoPlayer,
                                                       TextureView.SurfaceTextureListener,
                                                       View.OnClickListener,
                                                       View.OnTouchListener
{
  /**
   * Message what codes posted to mHandler by showOverlay and setSurfaceLayout; player events are
   * read from the event key of the message data instead.
   */
  private static final int HideOverlay = -2;
  private static final int VideoSizeChanged = -1;
  private static final String TAG = VideoFragment.class.getSimpleName();

  // Safety handler: the player is restarted periodically to prevent a frozen video after a long period
  private final int SAFETY_RESTART_TIME = 5 * 60 * 60 * 1000;

  /**
   * Last size reported by the player, set in setSize and zeroed in releasePlayer.
   */
  private int mVideoWidth;
  private int mVideoHeight;
  private Context mContext;
  private View mContainer;
  private ImageView embmsOverlay;
  private View mOverlayBar;
  private TextView mVideoName;
  private TextView mVideoSpeed;
  private ProgressWheel mLoadingSpinner;

  /* Vlc parameters */
  private int mNetwokCaching, mHardwareAccell, mAudioDesync, mDeblocking;
  private List<String> mVlcParameters;
  private LibVLC libvlc;
  private OnMediaControllerItemSelected mCallback;
  private GestureDetector doubleTapGestureDetector;
  private OnDataStreamChangeLisener mDataCallback;
  private ZoomableTextureView mTextureView;
  /**
   * Last surface from the texture view with its size; it survives releasePlayer so a new player
   * can be attached to it.
   */
  private SurfaceInfo surfaceInfo;

  /* media settings */
  private boolean isWithAudio, isHd, useSeparateAudioStream;
  private String mVideoURI;
  private LTECamera mCamera;
  private EventHandler mEventHandler;
  /**
   * Built with the fragment, so it runs on the looper of the constructing thread; createPlayer
   * registers it with the player's EventHandler, and it also receives the overlay and size
   * messages.
   */
  private Handler mHandler = new MyHandler(this);
  private Handler safetyRestartHandler;
  /**
   * Runs every 5 * 60 * 60 * 1000 = 18,000,000 ms, five hours, and reposts itself only while
   * safetyRestartHandler is non-null, so removeCallbacks, which nulls it, ends the chain.
   */
  private Runnable safetyRestartRunnable = new Runnable() {
    @Override
    public void run() {
      restartPlayer();
      if (safetyRestartHandler != null) {
        safetyRestartHandler.postDelayed(this, SAFETY_RESTART_TIME);
      }
    }
  };

  private Bitmap lastBitmap;

  // Connection to Orch. Server
  private OrchestratorConnection mOrchestratorConnection;

  public VideoFragment() {
  }

  public static VideoFragment newInstance() {
    return new VideoFragment();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // A host without this interface fails at attach, because clicks, taps and isFullScreen call
      // mCallback without a null check.
      mCallback = (OnMediaControllerItemSelected) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnMediaControllerItemSelected");
    }

    try {
      // Optional: if the host does not implement it, mDataCallback stays null and
      // notifyDataStreamChanged does nothing.
      mDataCallback = (OnDataStreamChangeLisener) activity;
    } catch (ClassCastException e) {
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // create layout related objects
    mContainer = inflater.inflate(R.layout.fragment_videoview, container, false);
    mContext = getActivity();
    ImageView mFullScreen = (ImageView) mContainer
            .findViewById(R.id.videoview_fullscreen_button);
    mVideoName = (TextView) mContainer.findViewById(R.id.videoview_stream_name);
    mVideoSpeed = (TextView) mContainer.findViewById(R.id.videoview_speed);
    mOverlayBar = mContainer.findViewById(R.id.fragment_overlay);
    mLoadingSpinner = (ProgressWheel) mContainer.findViewById(R.id.loading_spinner);
    embmsOverlay = (ImageView) mContainer.findViewById(R.id.fragment_embms_overlay);

    doubleTapGestureDetector = new GestureDetector(mContext, new DoubleTapGestureListener());

    // The icon follows isHd only when the view is created; a later playback with another quality
    // does not change it.
    if (isHd) {
      mFullScreen.setImageResource(R.drawable.ic_smallscreen_white);
    } else {
      mFullScreen.setImageResource(R.drawable.ic_fullscreen_white);
    }

    // Must run before createPlayer, which hands these loaded values to the new LibVLC instance.
    setVlcParameters();

    mFullScreen.setOnClickListener(this);
    mTextureView = (ZoomableTextureView) mContainer.findViewById(R.id.textureView);
    mTextureView.setVideoFragment(this);
    mTextureView.setSurfaceTextureListener(this);
    mContainer.setOnTouchListener(this);

    // create VLC player
    createPlayer();

    return mContainer;
  }

  public Bitmap getCurrentBitmap() {
    // Scaled down to 10 x 10 pixels, a tiny sample of the current frame.
    return mTextureView.getBitmap(10, 10);
  }

  private void setVlcParameters() {
    mNetwokCaching = OrchestratorClient.getNetwokCaching();
    mHardwareAccell = OrchestratorClient.getHardwareAccell();
    mAudioDesync = OrchestratorClient.getAudioDesync();
    mDeblocking = OrchestratorClient.getDeblocking();
    mVlcParameters = OrchestratorClient.getVlcParameters();
    useSeparateAudioStream = OrchestratorClient.isSeparateAudioStreams();
  }

  /**
   * Drops the old connection before choosing a new stream, so only one connection is ever active;
   * the safety timer starts again.
   */
  public void startPlayback(LTECamera camera, boolean withAudio, boolean hd) {
    // removeCallbacks disconnects and also cancels and nulls the safety timer, so the timer is
    // started again here; on a first call with no connection, starting it is left to onResume.
    if (mOrchestratorConnection != null) {
      removeCallbacks();
      startSafetyRestartHandler();
    }
    this.isWithAudio = withAudio;
    this.isHd = hd;
    if (libvlc == null) {
      createPlayer();
    }

    // If the camera or its chosen stream is null, nothing below runs and mCamera keeps the
    // previous camera.
    GenericStream chosenStream = Utils.chooseStream(camera, hd);
    if (camera != null && chosenStream != null) {
      mCamera = camera;
      mVideoName.setText(camera.getName());

      // eMBMS needs a non-zero TMGI, a non-zero eMBMS port on the chosen stream and the global
      // switch; the multicast address then picks between the two eMBMS modes, and anything else
      // falls back to a plain unicast connection.
      boolean embmsSupported = camera.getTmgi() != 0 && chosenStream.getEmbmsPort() != 0 && OrchestratorClient.isActivateEmbms();
      boolean multicast = camera.getMulticastAddress() != null;
      if (embmsSupported && multicast) {
        mOrchestratorConnection = new EmbmsConnection(this, camera, EmbmsConnection.EmbmsMode.MULTICAST);
        mOrchestratorConnection.requestStream(hd);

        setEmbmsOverlayVisible(true);
      } else if (embmsSupported) {
        mOrchestratorConnection = new EmbmsConnection(this, camera, EmbmsConnection.EmbmsMode.UNICAST);
        mOrchestratorConnection.requestStream(hd);

        setEmbmsOverlayVisible(true);
      } else {
        mOrchestratorConnection = new OrchestratorUnicastConnection(this, camera);
        mOrchestratorConnection.requestStream(hd);

        setEmbmsOverlayVisible(false);
      }
    }
  }

  /**
   * Reuses the last camera and the stored audio and quality flags; does nothing before a camera
   * has been accepted by startPlayback.
   */
  public void restartPlayback() {
    if (mCamera != null) {
      startPlayback(mCamera, isWithAudio, isHd);
    }
  }

  /**
   * Disconnects and stops the timer but keeps the LibVLC instance; the view stays hidden and the
   * spinner shows until play and setSize run again.
   */
  public void resetPlayer() {
    removeCallbacks();
    mTextureView.setVisibility(View.INVISIBLE);
    mVideoSpeed.setText(getString(R.string.bandwidth_text));
    mVideoName.setText(getString(R.string.defaut_video_name));
    showLoadingIndicator();
  }

  public void setSrtpMasterKey(String masterKey) {
    if (libvlc != null) {
      libvlc.setSrtpMasterKey(masterKey);
    }
  }

  public void setSrtpSalt(String salt) {
    if (libvlc != null) {
      libvlc.setSrtpSalt(salt);
    }
  }

  /**
   * Builds the player if onPause or a hardware acceleration error released it, stores the address
   * and plays it.
   */
  public void startPlayback(String rtspUtl) {
    if (libvlc == null) {
      createPlayer();
    }
    mVideoURI = LibVLC.nativeToURI(rtspUtl);
    play();
  }

  private void setEmbmsOverlayVisible(boolean isVisible) {
    if (embmsOverlay != null) {
      if (isVisible) {
        embmsOverlay.setVisibility(View.VISIBLE);
      } else {
        embmsOverlay.setVisibility(View.GONE);
      }
    }
  }

  public void showLoadingIndicator() {
    mLoadingSpinner.setVisibility(View.VISIBLE);
  }

  private void createPlayer() {
    // The spinner stays up until setSize receives a width times height above 1.
    showLoadingIndicator();
    // Any earlier instance is released first, so at most one LibVLC instance and one event
    // registration exist.
    releasePlayer();
    libvlc = new LibVLC();
    mEventHandler = libvlc.getEventHandler();
    libvlc.setHardwareAcceleration(mHardwareAccell);
    libvlc.setAudioDesync(mAudioDesync);
    libvlc.setSubtitlesEncoding("");
    libvlc.setAout(2);
    libvlc.setVerboseMode(true);
    libvlc.setNetworkCaching(mNetwokCaching);
    libvlc.setDeblocking(mDeblocking);
    libvlc.setVlcParameters(mVlcParameters);

    if (LibVlcUtil.isGingerbreadOrLater()) {
      libvlc.setVout(2);
    } else {
      libvlc.setVout(0);
    }
    libvlc.restart(mContext);
    // mHandler is registered only after restart and is removed in releasePlayer before destroy, so
    // a destroyed instance no longer feeds it events.
    mEventHandler.addHandler(mHandler);
    // A player built after onPause released the old one gets the surface the texture view still
    // holds.
    if (surfaceInfo != null) {
      libvlc.attachSurface(surfaceInfo.getSurface(), this);
    }
  }

  /**
   * Bandwidth from the info bar
   *
   * @param bw
   */
  public void setBandwidth(String bw) {
    mVideoSpeed.setText(bw);
  }

  public void play() {
    // Mute state is set before playing; both calls do nothing while no player exists.
    if (!isWithAudio) {
      mute();
    } else {
      unmute();
    }
    if (libvlc != null) {
      mTextureView.setVisibility(View.VISIBLE);
      // Plays mVideoURI, set by startPlayback(String) or setVideoURI; nothing happens while libvlc
      // is null.
      libvlc.playMRL(LibVLC.nativeToURI(mVideoURI));
    }
  }

  /**
   * Called by the safety timer and by end-reached and error events: an existing player is stopped
   * and the same address played again, otherwise a new player is built first.
   */
  public void restartPlayer() {
    if (libvlc != null) {
      libvlc.stop();
    } else {
      createPlayer();
    }
    play();
  }

  @Override
  public void onClick(View v) {
    // The full-screen button asks the host for the current mode and requests the other one, with
    // no request when no camera is set; any other view, including the container from a single tap,
    // shows the overlay.
    if (v.getId() == R.id.videoview_fullscreen_button) {
      if (!isFullScreen() && mCamera != null) {
        mCallback.OnFullScreenButtonPressed(mCamera.getId());
      } else if (isFullScreen() && mCamera != null) {
        mCallback.OnSmallScreenButtonPressed(mCamera.getId());
      }
    } else {
      showOverlay();
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    View fsImageView = mContainer.findViewById(R.id.videoview_fullscreen_button);
    // Returns false for the full-screen button so its click listener still gets the event; every
    // other touch goes to the double-tap detector.
    return v != fsImageView ? doubleTapGestureDetector.onTouchEvent(event) : false;
  }

  public void toggleFullscreen() {
    // Unlike onClick, the direction here follows isHd rather than the host's IsFullScreen answer.
    if (!isHd && mCamera != null) {
      mCallback.OnFullScreenButtonPressed(mCamera.getId());
    } else if (isHd && mCamera != null) {
      mCallback.OnSmallScreenButtonPressed(mCamera.getId());
    }
  }

  public void notifyDataStreamChanged(String uri, LTECamera camera) {
    if (mDataCallback != null) {
      mDataCallback.onDataStreamUpdate(uri, camera);
    }
  }

  private void releasePlayer() {
    if (mEventHandler != null) {
      // The handler is removed before the instance is destroyed, and the size is zeroed so the
      // next player starts with no size.
      mEventHandler.removeHandler(mHandler);
    }
    if (libvlc != null) {
      libvlc.stop();
      libvlc.detachSurface();
      libvlc.destroy();
      libvlc = null;
    }
    mVideoWidth = 0;
    mVideoHeight = 0;
  }

  public boolean isUseSeparateAudioStream() {
    return useSeparateAudioStream;
  }

  //TEXTUREVIEW
  private void setSize(int width, int height) {
    mVideoWidth = width;
    mVideoHeight = height;
    // A total of 0 or 1 pixel, such as 0 x 0, is ignored and the spinner stays visible.
    if (mVideoWidth * mVideoHeight <= 1)
      return;

    int w = mContainer.getMeasuredWidth();
    int h = mContainer.getMeasuredHeight();
    float surfaceFrameAr = (float) w / h;
    // The box is always fitted to 16:9; the reported width and height only decide the early return
    // above.
    float videoAr = 16f / 9f;

    int widthDiff = 0;
    int heightDiff = 0;

    // For a 1000 x 1000 container, 1.0 < 1.78, so h = (int)(1000 / 1.7777778) = 562 and heightDiff
    // = 438; for 2000 x 900, 2.22 > 1.78, so w = (int)(900 * 1.7777778) = 1600 and widthDiff =
    // 400.
    if (surfaceFrameAr < videoAr) {
      // black bars top and bottom
      h = (int) (w / videoAr);
      heightDiff = mContainer.getMeasuredHeight() - h;
    } else {
      // black bars left and right
      w = (int) (h * videoAr);
      widthDiff = mContainer.getMeasuredWidth() - w;
    }

    if (mTextureView != null) {
      adaptTextureViewSize(w, h, heightDiff, widthDiff);
    }

    mLoadingSpinner.setVisibility(View.GONE);
  }

  private void adaptTextureViewSize(int w, int h, int heightDiff, int widthDiff) {
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mTextureView.getLayoutParams();
    // Margins from an earlier letterbox or pillarbox layout are cleared first.
    lp.setMargins(0, 0, 0, 0);
    if (widthDiff > 0) {
      // Half the spare room goes to each side, so 400 gives margins of 200 left and right and 438
      // gives 219 top and bottom, which centres the box.
      int halfDiff = Math.round((float) widthDiff / 2.0f);
      lp.leftMargin = halfDiff;
      lp.rightMargin = halfDiff;
    } else if (heightDiff > 0) {
      int halfDiff = Math.round((float) heightDiff / 2.0f);
      lp.topMargin = halfDiff;
      lp.bottomMargin = halfDiff;
    }
    lp.width = w;
    lp.height = h;
    mTextureView.setLayoutParams(lp);
    mTextureView.invalidate();
  }

  private class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDown(MotionEvent e) {
      return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      // With no camera the default listener's result is returned, so the tap counts as unhandled.
      boolean processed = true;
      if (mCamera != null) {
        mCallback.OnDoubleTap(mCamera.getId());
      } else {
        processed = super.onDoubleTap(e);
      }
      return processed;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      boolean processed = true;
      if (mContainer != null) {
        // A confirmed single tap, one not followed by a second tap, goes through onClick with the
        // container and so shows the overlay.
        onClick(mContainer);
      } else {
        processed = super.onSingleTapConfirmed(e);
      }
      return processed;
    }
  }

  private void showOverlay() {
    // The hide message is posted only when the bar becomes visible, so taps while it shows add no
    // timers and it hides 3000 ms after it first appeared.
    if (mOverlayBar.getVisibility() != View.VISIBLE) {
      mOverlayBar.setVisibility(View.VISIBLE);
      // show timer
      Message msg = Message.obtain(mHandler, HideOverlay);
      mHandler.sendMessageDelayed(msg, 3000);
    }
  }

  private void hideOverlay() {
    Animation fadeOut = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
    mOverlayBar.startAnimation(fadeOut);
    // Visibility changes right after the fade starts; INVISIBLE keeps the bar's space in the
    // layout, unlike the GONE used by changeFocus.
    mOverlayBar.setVisibility(View.INVISIBLE);
  }

  private void mute() {
    if (libvlc != null) {
      libvlc.mute(true);
    }
  }

  public void unmute() {
    if (libvlc != null) {
      libvlc.mute(false);
    }
  }

  public void setVideoURI(String uri) {
    mVideoURI = uri;
  }

  @Override
  public void onResume() {
    // The timer starts again after onPause cancelled it; the stored surface goes to
    // attachSurfaceToVLC, which only records it while no player exists, leaving createPlayer to
    // attach it.
    startSafetyRestartHandler();
    super.onResume();
    if (surfaceInfo != null) {
      attachSurfaceToVLC(surfaceInfo.getWidth(), surfaceInfo.getHeight(), surfaceInfo.getSurface());
    }
  }

  public void changeFocus(boolean isFocused) {
    // Sets visibility directly with no hide timer, so a focused fragment keeps its bar until a
    // pending hide message or a loss of focus.
    if (isFocused) {
      mOverlayBar.setVisibility(View.VISIBLE);
    } else {
      mOverlayBar.setVisibility(View.GONE);
    }
  }

  public void startSafetyRestartHandler() {
    // Only one timer runs: a call while a handler exists does nothing, and removeCallbacks must
    // null the handler before another timer can start.
    if (safetyRestartHandler == null) {
      safetyRestartHandler = new Handler();
      safetyRestartHandler.postDelayed(safetyRestartRunnable, SAFETY_RESTART_TIME);
    }
  }

  @Override
  public void onPause() {
    Log.i(TAG, "onPause");
    super.onPause();
    // Connection and player are both given up on pause; playback comes back only through
    // startPlayback, restartPlayback or the safety timer.
    removeCallbacks();
    releasePlayer();
  }

  @Override
  public void onDestroy() {
    Log.i(TAG, "onDestroy");
    super.onDestroy();
    removeCallbacks();
    releasePlayer();
  }

  private void removeCallbacks() {
    if (mOrchestratorConnection != null) {
      mOrchestratorConnection.disconnect();
      mOrchestratorConnection = null;
    }

    if (safetyRestartHandler != null) {
      safetyRestartHandler.removeCallbacks(safetyRestartRunnable);
      safetyRestartHandler = null;
    }
  }

  public OrchestratorConnection getActiveConnection() {
    return mOrchestratorConnection;
  }


  //VideoPlayer prerequisites
  @Override
  public void eventHardwareAccelerationError() {
    Log.e(TAG, "Error with hardware acceleration");
    // The player is released but not rebuilt here; the next startPlayback or restartPlayer call
    // creates a new one.
    this.releasePlayer();
    Toast.makeText(mContext, "Error with hardware acceleration",
            Toast.LENGTH_LONG).show();
  }

  @Override
  public void setSurfaceLayout(int width, int height, int visible_width,
                               int visible_height, int sar_num, int sar_den) {
    // Width and height travel in arg1 and arg2 so that setSize runs on mHandler's looper; the
    // visible size and aspect arguments are not used.
    Message msg = Message.obtain(mHandler, VideoSizeChanged, width, height);
    msg.sendToTarget();
  }

  @Override
  public int configureSurface(Surface surface, int width, int height, int hal) {

    Log.i("", "configureSurface: width = " + width + ", height = " + height);
    // Returns -1 on ICS or later or without a surface, 0 for a zero-area size, and 1 after passing
    // the size to the view, height first as in every call here.
    if (LibVlcUtil.isICSOrLater() || surface == null)
      return -1;
    if (width * height == 0)
      return 0;

    mTextureView.updateVideoDimens(height, width);

    return 1;
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    // The texture is wrapped in a Surface and stored even when no player exists yet.
    Surface surface2 = new Surface(surface);
    attachSurfaceToVLC(width, height, surface2);
  }

  /**
   * The surface is kept in surfaceInfo so onResume and createPlayer can reattach it to a new player
   * built after onPause released the old one.
   */
  private void attachSurfaceToVLC(int width, int height, Surface surface) {
    surfaceInfo = new SurfaceInfo(surface, width, height);
    mTextureView.updateVideoDimens(height, width);
    if (libvlc != null) {
      libvlc.attachSurface(surface, this);
    }
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    mTextureView.updateVideoDimens(height, width);
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    // Returning false tells the TextureView not to release the SurfaceTexture itself.
    return false;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {

  }

  /**
   * Implemented by the host activity; IsFullScreen backs isFullScreen, which onClick uses to
   * choose which request to send.
   */
  public interface OnMediaControllerItemSelected {
    public void OnFullScreenButtonPressed(String cameraId);

    public void OnSmallScreenButtonPressed(String cameraId);

    public void OnDoubleTap(String cameraId);

    public boolean IsFullScreen();
  }

  public interface OnDataStreamChangeLisener {
    public void onDataStreamUpdate(String rtspUri, LTECamera camera);
  }

  public LTECamera getmCamera() {
    return mCamera;
  }

  public boolean isFullScreen() {
    return mCallback.IsFullScreen();
  }

  private static class MyHandler extends Handler {
    /**
     * Weak, so a delayed hide message does not keep a finished fragment reachable; hideOverlay
     * runs only while the fragment is still present.
     */
    private final WeakReference<VideoFragment> mOwner;

    public MyHandler(VideoFragment owner) {
      mOwner = new WeakReference<VideoFragment>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
      VideoFragment player = mOwner.get();

      // Size messages carry the width in arg1 and the height in arg2.
      if (msg.what == VideoSizeChanged) {
        mOwner.get().setSize(msg.arg1, msg.arg2);
      } else {
        if (msg.what == HideOverlay && player != null) {
          player.hideOverlay();
        }
        // Player events carry their code under the event key of the message data; only end-reached
        // and error act, by restarting the player, and the others are only logged.
        switch (msg.getData().getInt("event")) {
          case EventHandler.MediaPlayerPlaying:
            Log.d(TAG, "MediaPlayerPlaying");
            break;
          case EventHandler.MediaPlayerPaused:
            Log.d(TAG, "MediaPlayerPaused");
            break;
          case EventHandler.MediaPlayerStopped:
            Log.i(TAG, "MediaPlayerStopped");
            break;
          case EventHandler.MediaParsedChanged:
            Log.d(TAG, "MediaParsedChanged");
            break;
          case EventHandler.MediaMetaChanged:
            Log.d(TAG, "MediaMetaChanged");
            break;
          case 274:
            Log.i(TAG, "MediaPlayerStopped");
            break;
          case EventHandler.MediaPlayerEndReached:
            Log.i(TAG, "MediaPlayerEndReached");
            mOwner.get().restartPlayer();
            break;
          case EventHandler.MediaPlayerEncounteredError:
            Log.i(TAG, "MediaPlayerEncounteredError");
            mOwner.get().restartPlayer();
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Holds the surface and size as passed to attachSurfaceToVLC; onSurfaceTextureSizeChanged does
   * not update it.
   */
  private static class SurfaceInfo {
    private Surface surface;
    private int width;
    private int height;

    public SurfaceInfo(Surface surface, int width, int height) {
      this.surface = surface;
      this.width = width;
      this.height = height;
    }

    public int getWidth() {
      return width;
    }

    public int getHeight() {
      return height;
    }

    public Surface getSurface() {
      return surface;
    }
  }
}
