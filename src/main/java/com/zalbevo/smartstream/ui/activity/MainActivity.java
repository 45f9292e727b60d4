/*
 * Shows a grid of camera video streams fetched from an orchestrator, with a sliding drawer that
 * lists the cameras followed by settings and info entries. onCreate reads the streams-per-screen
 * preference, picks the matching layout, builds the drawer and one VideoFragment per container,
 * and may acquire a multicast lock for eMBMS. onResume either starts playback from the cached
 * stream list or requests the list; the get-cameras success event then starts the videos and fills
 * the drawer. Camera ids ticked in the drawer are stored per orchestrator URL and are played
 * first. D-pad and number keys move focus between the refresh button and the fragments, and open a
 * camera full screen.
 */
package com.zalbevo.smartstream.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalbevo.smartstream.R;
import com.zalbevo.smartstream.model.ApplicationState;
import com.zalbevo.smartstream.model.DrawerItem;
import com.zalbevo.smartstream.ui.adapter.CustomDrawerAdapter;
import com.zalbevo.smartstream.ui.dialog.MessageDialog;
import com.zalbevo.smartstream.ui.drawer.DrawerArrowDrawable;
import com.zalbevo.smartstream.util.ApplicationSettings;
import com.zalbevo.smartstream.util.SharedPrefHelper;
import com.zalbevo.smartstream.util.Utils;
import com.zalbevo.smartstream.util.requesthandler.GetCamerasHandler;

import de.oblenia.orchestratorvideoviewer.connection.OrchestratorClient;
import de.oblenia.orchestratorvideoviewer.connection.OrchestratorUnicastConnection;
import de.oblenia.orchestratorvideoviewer.models.LTECamera;
import de.oblenia.orchestratorvideoviewer.ui.fragment.VideoFragment;
import de.oblenia.orchestratorvideoviewer.utils.PortUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.videolan.libvlc.NativeCrashHandler;

public class MainActivity extends AbstractBaseActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, VideoFragment.OnMediaControllerItemSelected,
		VideoFragment.OnDataStreamChangeLisener {

	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Name of the private preferences file whose keys are orchestrator URLs and whose values are
	 * sets of selected camera ids.
	 */
	private static final String SHARED_PREFS_SELECTED_CAMERAS = "SELECTED_CAMERAS_PREFS";

	
	/**
	 * Number of video containers in the chosen layout; it sets the layout, the number of fragments
	 * and the loop bounds for refresh and test playback.
	 */
	private int mStreamsPerScreen;
	/**
	 * Guards updateDrawer so that camera entries are added once per camera load; refreshCameras
	 * clears it again.
	 */
	private boolean mDrawerUpdated = false;
	
	
	private DrawerArrowDrawable drawerArrowDrawable;
	/**
	 * Last drawer slide offset, from 0 (closed) to 1 (open), passed to the arrow drawable.
	 */
	private float offset;
	private List<DrawerItem> dataList;
	private ListView mDrawerContainer;
	/**
	 * Stays null unless eMBMS is enabled and initialises, so every release in onPause checks for
	 * null first.
	 */
	private WifiManager.MulticastLock multicastLock;
	
	//Keyboard control
	private int focusedFragment;
	/**
	 * Focus index for the refresh button; focusedFragment ranges from this value up to
	 * videoFragments.size() - 1.
	 */
	private static final int REFRESH_BUTTON_FOCUS = -1;
	/**
	 * Fragments in container order, so list index i is on-screen position i, which number keys and
	 * D-pad focus rely on.
	 */
	private List<VideoFragment> videoFragments = new ArrayList<VideoFragment>();
	private View refreshView;
	private View dummyFocusLayout;
	/**
	 * Lazily loaded cache of selected camera ids for the current orchestrator URL; null means it
	 * must be read from preferences again.
	 */
	private Set<String> selectedCameraIds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		OrchestratorClient.init();
		SharedPrefHelper.initSharedPreferences(this);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);		
		
		// An invalid license only shows a dialog; the rest of setup still runs.
		if (Utils.isLicenseValid() == false) {
			MessageDialog.getDialog(MessageDialog.ErrorCodes.ERROR_LICENSE_EXPIRED, this).show();
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		SharedPrefHelper.initSharedPreferences(this);

		// The stream count must be read before customSetContentView, since it selects the layout.
		mStreamsPerScreen = SharedPrefHelper.getStreamsPerScreen(this);
		ApplicationState.getInstance().clearOrchestratorConnections();
		// Lets a change of the orchestrator address reach onSharedPreferenceChanged while this
		// activity exists.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		
		customSetContentView();
		setupActionBar();

		// Both views must be found before initDrawer, which sets a click listener on refreshView.
		refreshView = findViewById(R.id.refresh_view);
		dummyFocusLayout = findViewById(R.id.dummyFocusLayout);

		initDrawer();
		createVideoFragments();
		// Restarts the app after a native crash in the video library (see nativecrashListener).
		NativeCrashHandler.getInstance().setOnNativeCrashListener(nativecrashListener);
		activateEmbms();
	}

	private void activateEmbms() {
		// Runs only when eMBMS is enabled; if initialisation fails, a dialog is shown and no lock
		// is taken, so multicastLock stays null.
		if (OrchestratorClient.isActivateEmbms()) {
			// Multicast lock so that multicast packets are received
            if (OrchestratorClient.initEmbms(getApplicationContext())) {
                WifiManager wifiManager = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
                // The lock is released in onPause when the activity is finishing or recreated.
                multicastLock = wifiManager.createMulticastLock("multicastLock");
                multicastLock.acquire();
            } else {
            	MessageDialog.getDialog(MessageDialog.ErrorCodes.ERROR_EMBMS, this).show();
            }
		}
	}
	
	/**
	 * For each container, reuses a fragment already attached there (for example after recreation)
	 * or creates and shows a new one. Either way it ends up once in videoFragments, in container
	 * order. A non-positive count is re-read from preferences first.
	 */
	private void createVideoFragments() {
		if (mStreamsPerScreen < 1) {
			mStreamsPerScreen = SharedPrefHelper.getStreamsPerScreen(this);
		}
		for (int i = 0; i < mStreamsPerScreen; i++) {
			int container_id = Utils.getFragmentContainer(i);
			VideoFragment frag = (VideoFragment) getSupportFragmentManager().findFragmentById(container_id);
			if (frag == null) {
				frag = VideoFragment.newInstance();
				videoFragments.add(frag);
				showFragment(frag, container_id);
			} else {
				if (videoFragments == null) {
					videoFragments = new ArrayList<VideoFragment>();
				}
				if (!videoFragments.contains(frag)) {
					videoFragments.add(frag);
				}
			}
		}
	}

    /*
    Overridden to add reset player for video fragments
     */
    @Override
    public void onEventMainThread(OrchestratorUnicastConnection.MaxUserStatusCodeEvent fail) {
        // After the base handling of the max-user event, each grid fragment resets its player.
        super.onEventMainThread(fail);
        for (VideoFragment videoFragment : videoFragments) {
            videoFragment.resetPlayer();
        }
    }

	/**
	 * Only counts 1 to 5 have a layout; any other value sets no content view.
	 */
	private void customSetContentView() {
		if (mStreamsPerScreen == 1) {
			setContentView(R.layout.main_activity_layout_1);
		} else if (mStreamsPerScreen == 2) {
			setContentView(R.layout.main_activity_layout_2);
		} else if (mStreamsPerScreen == 3) {
			setContentView(R.layout.main_activity_layout_3);
		} else if (mStreamsPerScreen == 4) {
			setContentView(R.layout.main_activity_layout_4);
		} else if (mStreamsPerScreen == 5) {
			setContentView(R.layout.main_activity_layout_5);
		}
	}

	/**
	 * Initialize sliding drawer
	 */
	private void initDrawer() {
		// Wires the arrow indicator to the drawer, the refresh button to refreshCameras, and fills
		// the drawer list with its two fixed entries.
		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		final ImageView drawerIndicator = (ImageView) findViewById(R.id.drawer_indicator);

		Resources resources = getResources();

		drawerArrowDrawable = new DrawerArrowDrawable(resources);

		drawerArrowDrawable.setStrokeColor(resources.getColor(R.color.color_application_main_light));
		drawerIndicator.setImageDrawable(drawerArrowDrawable);

		TypedArray typedArr = getTheme().obtainStyledAttributes(new int[] {R.attr.drawerLogo});
		typedArr.recycle();

		drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				offset = slideOffset;

				// Sometimes slideOffset ends up so close to but not quite 1 or 0.
				if (slideOffset >= .995) {
					drawerArrowDrawable.setFlip(true);
				} else if (slideOffset <= .005) {
					drawerArrowDrawable.setFlip(false);
				}

				drawerArrowDrawable.setParameter(offset);
			}
		});

		drawerIndicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the drawer: opens it if it is not visible, closes it otherwise.
				if (drawer.isDrawerVisible(Gravity.START)) {
					drawer.closeDrawer(Gravity.START);
				} else {
					drawer.openDrawer(Gravity.START);
				}
			}
		});

		refreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshCameras();
			}
		});

		// The list starts with just settings and info; updateDrawer later inserts cameras in front
		// of them.
		dataList = new ArrayList<DrawerItem>();
		mDrawerContainer = (ListView) findViewById(R.id.left_drawer);
		dataList.add(new DrawerItem(getString(R.string.drawer_settings), R.drawable.settings));
		dataList.add(new DrawerItem(getString(R.string.drawer_info), R.drawable.help));
		// The checkbox listener is handed to the adapter so each drawer row's checkbox can toggle
		// that camera's selection.
		CustomDrawerAdapter adapter = new CustomDrawerAdapter(this, R.layout.drawer_list_item, dataList, checkBoxClickListener);
		mDrawerContainer.setAdapter(adapter);
		mDrawerContainer.setOnItemClickListener(new MainActivity.DrawerItemClickListener());
	}
	
	/**
	 * Clears orchestrator connections, shows a loading indicator on existing fragments and creates
	 * any missing one, then requests the camera list; its success event restarts playback and
	 * rebuilds the drawer. The drawer flag is reset only when an existing fragment is found.
	 */
	private void refreshCameras() {
		ApplicationState.getInstance().clearOrchestratorConnections();

		for (int i = 0; i < mStreamsPerScreen; i++) {
			int container_id = Utils.getFragmentContainer(i);
			VideoFragment frag = (VideoFragment) getSupportFragmentManager().findFragmentById(container_id);
			if (frag == null) {
				showFragment(VideoFragment.newInstance(), container_id);
			} else {
				frag.showLoadingIndicator();
				mDrawerUpdated = false;
			}
		}
		getCameras();
	}
	
	/**
	 * On click listener for the checkboxes
	 */
	View.OnClickListener checkBoxClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CheckBox checkBox = (CheckBox) v;
            // The view tag is used as an index into the stream list, which matches the order
            // updateDrawer inserts camera rows.
            int clickedPosition = (Integer) v.getTag();
            LTECamera c = ApplicationState.getInstance().getStreamList()
					.get(clickedPosition);
            String cameraId = c.getId();

            // Changes the cached set and then persists the whole set under the current
            // orchestrator URL.
            Set<String> selectedCameraIds = getSelectedCameraIds();
            if (checkBox.isChecked()) {
                selectedCameraIds.add(cameraId);
            } else {
                selectedCameraIds.remove(cameraId);
            }
            saveSelectedCameras(selectedCameraIds);
        }
	};
	
	public Set<String> getSelectedCameraIds() {
		if (selectedCameraIds == null) {
			// Copied into a new HashSet because a set returned by getStringSet must not be
			// changed; with nothing stored the result is empty.
			selectedCameraIds = new HashSet<>(getSelectedCamerasPrefs().getStringSet(OrchestratorClient.getOrchestratorUrl(),
                    new HashSet<String>()));
		}
		return selectedCameraIds;
	}

	private void saveSelectedCameras(Set<String> selectedCameraIds) {
		// Keeps the cache and preferences in step; apply() writes asynchronously.
		this.selectedCameraIds = selectedCameraIds;
		getSelectedCamerasPrefs().edit().putStringSet(OrchestratorClient.getOrchestratorUrl(), selectedCameraIds).apply();
	}

	private SharedPreferences getSelectedCamerasPrefs() {
		return getSharedPreferences(SHARED_PREFS_SELECTED_CAMERAS, Context.MODE_PRIVATE);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-up events are handled here; key-down events go straight to the default
		// dispatch.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			int keyCode = event.getKeyCode();
			boolean handled;
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				setFocusForNextFragment(true);
				handled = true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				setFocusForNextFragment(false);
				handled = true;
			} else {
				// Center/Enter acts on the focused item. handle1To9 then returns null for these
				// keys, so the event also reaches the default dispatch.
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
					handleDPadCenterPress(focusedFragment);
				}
				Boolean was1To9 = handle1To9(keyCode);
				if(was1To9 != null) {
					handled = was1To9;
				} else {
					handled = super.dispatchKeyEvent(event);
				}
			}
			return handled;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

    /**
     * Moves focus one step and wraps. With 3 fragments, up from -1 gives -2, below -1, so it wraps
     * to 2; down from 2 gives 3, which is not below size, so it wraps to 0. The refresh button
     * (-1) is therefore reached only by moving up or left from 0.
     */
    private void setFocusForNextFragment(boolean upOrLeft) {
		if (videoFragments == null || videoFragments.size() == 0) {
			createVideoFragments();
		}

		if (upOrLeft) {
			focusedFragment--;
		} else {
			focusedFragment++;
		}

		if (focusedFragment < REFRESH_BUTTON_FOCUS) {
			focusedFragment = videoFragments.size() - 1;
		} else if (focusedFragment >= videoFragments.size()) {
			focusedFragment = 0;
		}
		setFocusOnFragment(focusedFragment);
	}

	private void setFocusOnFragment(int index) {
		focusedFragment = index;
		// The refresh button takes real focus; for a fragment a dummy layout takes focus, and each
		// fragment is told whether it is the selected one.
		if (index == REFRESH_BUTTON_FOCUS) {
			refreshView.requestFocus();
		} else {
			dummyFocusLayout.requestFocus();
		}
		for(int i=0; i<videoFragments.size(); i++){
			videoFragments.get(i).changeFocus(index == i);
		}
	}

	@Nullable
	private Boolean handle1To9(int keyCode) {
		if(keyCode == KeyEvent.KEYCODE_1) {
			return openVideo(0);
		} else if (keyCode == KeyEvent.KEYCODE_2) {
			return openVideo(1);
		} else if (keyCode == KeyEvent.KEYCODE_3) {
			return openVideo(2);
		} else if (keyCode == KeyEvent.KEYCODE_4) {
			return openVideo(3);
		} else if (keyCode == KeyEvent.KEYCODE_5) {
			return openVideo(4);
		} else if (keyCode == KeyEvent.KEYCODE_6) {
			return openVideo(5);
		} else if (keyCode == KeyEvent.KEYCODE_7) {
			return openVideo(6);
		} else if (keyCode == KeyEvent.KEYCODE_8) {
			return openVideo(7);
		} else if (keyCode == KeyEvent.KEYCODE_9) {
			return openVideo(8);
		} else {
			return null;
		}
	}

	/**
	 * Index -1 (the refresh button) reloads the cameras; any other index opens that fragment's
	 * camera full screen.
	 */
	public void handleDPadCenterPress(int videoNumber) {
		if(videoNumber == REFRESH_BUTTON_FOCUS) {
			refreshCameras();
		} else {
			openVideo(videoNumber);
		}
	}

	public boolean openVideo(int videoNumber) {
		// Indices past the last fragment, and fragments with no camera yet, are ignored; the key
		// still counts as handled.
		if(videoNumber <= videoFragments.size()-1) {
			LTECamera camera = videoFragments.get(videoNumber).getmCamera();
			if (camera != null) {
				openFullScreenVideoActivity(camera.getId());
			}
		}
		return true;
	}
	
    /**
     * Method for updating the drawer list with the current cameras
     */
	private void updateDrawer() {
		// Rebuilds camera entries at most once per load. The adapter is notified on every call.
		if(!mDrawerUpdated) {
			// Clears the list only when it has more than two entries; it is then reset to just the
			// trailing settings and info items before cameras are added again.
			if(dataList.size()>2) {
				dataList.clear();
				dataList.add(new DrawerItem(getString(R.string.drawer_settings), R.drawable.settings));
				dataList.add(new DrawerItem(getString(R.string.drawer_info), R.drawable.help));
			}
            // A null stream list leaves only the settings and info entries.
            if(ApplicationState.getInstance().getStreamList() != null) {
                for (int i = 0; i < ApplicationState.getInstance().getStreamList().size(); i++) {
                    LTECamera c = ApplicationState.getInstance().getStreamList()
                            .get(i);
                    // Inserts camera i at position i, which keeps the settings and info items
                    // created in initDrawer as the last entries.
                    dataList.add(i, new DrawerItem(c.getName(), R.drawable.fullscreen));
                }
            }
			mDrawerUpdated = true;
		}
		// The adapter holds dataList itself, so it is told that the list changed.
		((CustomDrawerAdapter) mDrawerContainer.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (SharedPrefHelper.ORCHESTRATOR_ADDRESS.equals(key)) {
			// Strips one trailing slash, so a stored value ending in "/" is saved without it; a
			// missing value becomes "undefined".
			String customUserURL = prefs.getString(SharedPrefHelper.ORCHESTRATOR_ADDRESS, "undefined");
			if (customUserURL.endsWith("/")) {
				customUserURL = customUserURL.substring(0, customUserURL.length() - 1);
			}
			OrchestratorClient.setOrchestratorUrl(customUserURL);
			// Dropping the cache makes the next getSelectedCameraIds read the set stored under the
			// new URL.
			selectedCameraIds = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		List<LTECamera> streamList = ApplicationState.getInstance().getStreamList();
		if(streamList == null || streamList.isEmpty()) {
			// With no cameras cached, the list is fetched first; the success event then starts the
			// videos. Before the orchestrator address is known (first start), the server config's
			// success event loads the list instead.
			if (OrchestratorClient.getOrchestratorUrl() != null) {
				getCameras();
			}
		} else {
			startVideos();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// A recreated activity acquires its own lock in onCreate.
		if (isChangingConfigurations() && multicastLock != null && multicastLock.isHeld()) {
			multicastLock.release();
		}
		// On finishing, the lock is released, pending orchestrator requests are cancelled and
		// eMBMS is stopped if it was enabled.
		if (isFinishing()) {
            if(multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
            }
			OrchestratorClient.cancelPendingRequests();
            if (OrchestratorClient.isActivateEmbms()) {
                OrchestratorClient.stopEmbms(getApplicationContext());
            }
		}
	}
	
	private void startVideos() {
        // Clears PortUtil's record of used ports before any fragment starts playback.
        PortUtil.getInstance().clearUsedPorts();
		// In testing mode every fragment plays the configured test video instead of orchestrator
		// cameras.
		if (ApplicationSettings.TESTING_MODE) {
			startTestVideos();
		} else {
			startCameraVideos();
		}
	}

	private void startTestVideos() {
		for (int i = 0; i < mStreamsPerScreen; i++) {
			try {
				int id = Utils.getFragmentContainer(i);
				VideoFragment fragment = (VideoFragment) getSupportFragmentManager().findFragmentById(id);
				if (fragment != null) {
					fragment.startPlayback(ApplicationSettings.testVideo);
				}
			} catch (Exception e) {
				// Each fragment is wrapped separately, so a failure in one is logged and the rest
				// still start.
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	private void startCameraVideos() {

		// Sorting a copy leaves the shared stream list in ApplicationState in its original order.
		List<LTECamera> streamList = new ArrayList<>();
		streamList.addAll(ApplicationState.getInstance().getStreamList());

		final Set<String> selectedCameraIdSet = getSelectedCameraIds();
		if (!selectedCameraIdSet.isEmpty()) {
			// Puts selected cameras first, then orders each group by getCameraIndex. With A (index
			// 0), B (1), C (2) and only C selected, comparing C with A returns -1, so the order is
			// C, A, B.
			Collections.sort(streamList, new Comparator<LTECamera>() {
				@Override
				public int compare(LTECamera lhs, LTECamera rhs) {
					int result = -1;
					if (lhs.getId().equals(rhs.getId())) {
						result = 0;
					} else {
                        if (selectedCameraIdSet.contains(rhs.getId())) {
                            if (selectedCameraIdSet.contains(lhs.getId())) {
                                if (ApplicationState.getInstance().getCameraIndex(lhs.getId()) >= ApplicationState.getInstance().getCameraIndex(rhs.getId())) {
                                    result = 1;
                                }
                            } else {
                                result = 1;
                            }
                        } else {
                            if (!selectedCameraIdSet.contains(lhs.getId())) {
                                if (ApplicationState.getInstance().getCameraIndex(lhs.getId()) >= ApplicationState.getInstance().getCameraIndex(rhs.getId())) {
                                    result = 1;
                                }
                            }
                        }
                    }
					return result;
				}
			});
		}

		// Walks every camera, not just mStreamsPerScreen; a position that finds no fragment is
		// skipped, and exceptions are logged per position.
		if(!streamList.isEmpty()) {
			for (int i = 0; i < streamList.size(); i++) {
				try {
					int id = Utils.getFragmentContainer(i);
					VideoFragment fragment = (VideoFragment) getSupportFragmentManager().findFragmentById(
                            id);
					if (fragment != null) {
						fragment.startPlayback(streamList.get(i), false, false);
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		} else if(!isFinishing()){
		    MessageDialog.getDialog(MessageDialog.ErrorCodes.ERROR_NO_STREAMS, this).show();
		}
	}

	private void getCameras() {
		// Asynchronous; the result comes back as a GetCamerasSuccessEvent handled below.
		OrchestratorClient.getCameras(new GetCamerasHandler());
	}

	/**
	 * Method for handling success event for get cameras request.
	 * @param successEvent
	 */
	public void onEventMainThread(GetCamerasHandler.GetCamerasSuccessEvent successEvent) {
		// Starts playback first, then updates the drawer entries on the UI thread.
		startVideos();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateDrawer();
			}
		});
	}

	/**
	 * Listener for click on items in the sliding menu
	 */
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
		                        int position, long id) {
			// The last two entries are the settings and info/about items. Every other position is
			// taken as an index into the stream list, matching the order updateDrawer used.
			int totalEntries = parent.getCount();
			// For example, 3 cameras give 5 entries: positions 0 to 2 are cameras, 3 is settings
			// and 4 is info.
			int settings = totalEntries-2;
			int about = totalEntries-1;
			if(position==about) {
				Intent myIntent = new Intent(MainActivity.this, AboutActivity.class);
				startActivity(myIntent);
			} else if(position==settings) {
				startActivity(new Intent(MainActivity.this, SettingsActivity.class));
			} else {
                LTECamera c = ApplicationState.getInstance().getStreamList()
                        .get(position);
                openFullScreenVideoActivity(c.getId());
			}
		}
	}
	
	/**
	 * Passes the camera id to the full-screen activity under the "CAMERA_ID" key.
	 */
	private void openFullScreenVideoActivity(String cameraId) {
		Intent i = new Intent(this, FullscreenVideoActivity.class);
        Bundle b = new Bundle();
        b.putString("CAMERA_ID", cameraId);
        i.putExtras(b);
        startActivity(i);
	}

	@Override
	public void OnFullScreenButtonPressed(String cameraId) {
		// A fragment's full-screen button opens the same full-screen activity as a double tap.
		openFullScreenVideoActivity(cameraId);
	}

	@Override
	public void OnSmallScreenButtonPressed(String cameraId) {

	}

	@Override
	public boolean IsFullScreen() {
		// Always false, since this activity shows the grid view.
		return false;
	}

    @Override
    public void OnDoubleTap(String cameraId) {
        openFullScreenVideoActivity(cameraId);
    }

    @Override
	public void onDataStreamUpdate(String value, LTECamera camera) {
		// Data-stream values are only logged on this screen.
		Log.i(TAG, "DataStream update from " + camera.getId() + ": " + value);
	}

    /**
     * On a native crash it asks to start a fresh MainActivity and then ends the process with
     * System.exit(0).
     */
    private final NativeCrashHandler.OnNativeCrashListener nativecrashListener = new NativeCrashHandler.OnNativeCrashListener() {
        @Override
        public void onNativeCrash() {
            Log.e(TAG, "Native crash");
            Intent mStartActivity = new Intent(MainActivity.this, MainActivity.class);
            startActivity(mStartActivity);
            System.exit(0);
        }
    };
}
