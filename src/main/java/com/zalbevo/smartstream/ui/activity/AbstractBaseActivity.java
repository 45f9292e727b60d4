/*
 * Base for the app's screens: it fetches the server configuration on each resume, then the camera
 * list once that succeeds, and turns the failure events of both calls into short toasts. Events
 * arrive through the default EventBus, and the activity is registered only between onResume and
 * onPause. It also offers shared helpers for fragment swaps, the action bar stub, the toolbar,
 * starting activities and a progress dialog. The dialog shows only if a load lasts longer than a
 * short grace time.
 */
package com.zalbevo.smartstream.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbevo.smartstream.R;
import com.zalbevo.smartstream.model.event.AbstractFailEvent;
import com.zalbevo.smartstream.util.requesthandler.GetCamerasHandler;
import com.zalbevo.smartstream.util.requesthandler.GetServerConfigHandler;

import de.greenrobot.event.EventBus;
import de.oblenia.orchestratorvideoviewer.connection.OrchestratorClient;
import de.oblenia.orchestratorvideoviewer.connection.OrchestratorUnicastConnection;

import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

@SuppressLint("Registered")
public abstract class AbstractBaseActivity extends AppCompatActivity {

    private static final int STATUS_CODE_UNAUTHORIZED = 401;

    /**
     * Created in onCreate and shown only through progressRunnable, so the loading helpers must not
     * be called before onCreate.
     */
    private ProgressDialog mProgressDialog;
    private Handler mProgressHandler;

    // A reference to the error event to prevent them from flooding
    private Object errorEvent;

    /**
     * Delay in milliseconds before the progress dialog appears; loads that finish sooner never
     * show it.
     */
    public static final int LOADING_INDICATOR_GRACE_TIME = 300;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread in onCreate, so the delayed progressRunnable runs on the main
        // thread and may touch the dialog.
        mProgressHandler = new Handler();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setMessage(getString(R.string.loading_indicator));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The login screen is skipped because the configuration request is started only for other
        // screens.
        if (!(this instanceof LoginActivity)) {
            OrchestratorClient.getServerConfig(new GetServerConfigHandler());
        }
        // registerSticky also delivers, right away, the last sticky event posted for each event
        // type this activity handles. A screen that resumes late still receives the result of a
        // request made earlier.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Success of the configuration request is what starts the camera request, so the cameras are
     * always loaded after the config.
     */
    public void onEventMainThread(final GetServerConfigHandler.GetServerConfigSuccessEvent event) {
        loadCameras();
    }

    public void loadCameras() {
        OrchestratorClient.getCameras(new GetCamerasHandler());
    }

    public void onEventMainThread(final OrchestratorUnicastConnection.MaxUserStatusCodeEvent fail) {
        showErrorAndStopStreams(fail);
    }

    /**
     * Suppresses toasts of the same event class for about two seconds after the last shown toast.
     * Example: a max-user event at 0 s shows a toast, and a second one at 1 s is silent. At 2 s
     * the reference is cleared, so one at 2.5 s shows again. An event of a different class always
     * shows. The timer is posted only when a toast is shown, so repeats do not extend the window.
     * If the content view is missing, the reference is never cleared, and that class stays silent
     * until another class arrives.
     */
    private void showErrorAndStopStreams(final Object event) {
        // Show error only if the reference is null or the event is another then the last received event
        if (errorEvent == null || event.getClass() != errorEvent.getClass()) {
            Toast.makeText(this, getErrorText(event), Toast.LENGTH_SHORT).show();

            final View contentView = findViewById(android.R.id.content);
            if (contentView != null) {
                contentView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        errorEvent = null;
                    }
                }, 2000);
            }
        }
        // Stored even when the toast was suppressed, so the next comparison is made against the
        // latest event.
        errorEvent = event;
    }

    public void onEventMainThread(final GetServerConfigHandler.GetServerConfigFailEvent fail) {
        showErrorAndStopStreams(fail);
    }

    public void onEventMainThread(final GetCamerasHandler.GetCamerasFailEvent fail) {
        showErrorAndStopStreams(fail);
    }

    /**
     * Picks the text in this order: a max-user event, then a camera failure with status 401, then
     * any AbstractFailEvent, and otherwise the generic text. The value -1 in text_id means
     * errorText was built directly, or was left null, and must not be overwritten by a resource
     * string.
     */
    private String getErrorText(final Object event) {
        String errorText = null;
        int text_id = R.string.error_generic;
        if (event instanceof OrchestratorUnicastConnection.MaxUserStatusCodeEvent) {
            text_id = R.string.error_max_user;
        } else if (event instanceof GetCamerasHandler.GetCamerasFailEvent
                && ((GetCamerasHandler.GetCamerasFailEvent) event).getStatusCode() == STATUS_CODE_UNAUTHORIZED) {
            text_id = R.string.error_unauthorized;
        } else if (event instanceof AbstractFailEvent) {
            text_id = -1;
            final AbstractFailEvent failEvent = ((AbstractFailEvent) event);

            // A positive status code means the server answered. Example: 500 formats the generic
            // server error text with 500, while the max-user code maps to its own message.
            if (failEvent.getStatusCode() > 0) {
                if (failEvent.getStatusCode() == OrchestratorUnicastConnection.MAX_USER_STATUS_CODE) {
                    text_id = R.string.error_max_user;
                } else {
                    // Generic server error
                    errorText = String.format(Locale.getDefault(), getResources().getString(R.string.error_generic_server_error), failEvent.getStatusCode());
                }
            } else {
                // With no status code and no throwable, nothing is set and the method returns
                // null.
                if (failEvent.getThrowable() != null) {
                    // Could not connect error
                    final String errorMessage = getErrorMessage(failEvent.getThrowable());
                    errorText = String.format(Locale.getDefault(), getResources().getString(R.string.error_connection), errorMessage);
                }
            }
        }
        if (text_id != -1) {
            errorText = getResources().getString(text_id);
        }
        return errorText;
    }

    /**
     * Uses the throwable's localized message, then its cause's message, and returns null when
     * neither exists.
     */
    private String getErrorMessage(final Throwable throwable) {
        return throwable.getLocalizedMessage() != null ? throwable.getLocalizedMessage()
                : (throwable.getCause() != null && throwable.getCause().getLocalizedMessage() != null ? throwable.getCause().getLocalizedMessage() : null);
    }

    private static boolean isWrongServerOrNoNetworkException(final Throwable throwable) {
        return throwable != null && (
                throwable instanceof UnknownHostException
                        || throwable instanceof SocketTimeoutException
                        || throwable instanceof ConnectTimeoutException
                        || throwable instanceof HttpHostConnectException)
                || throwable instanceof HttpResponseException
                || throwable instanceof MalformedURLException;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean retVal;
        switch (item.getItemId()) {
            // The toolbar's home/up button acts as the back button.
            case android.R.id.home:
                onBackPressed();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }


    /**
     * Replaces the container's content without a back stack entry, so back does not return to the
     * previous fragment.
     */
    public void showFragment(final Fragment fragment, final int container) {
        showFragment(fragment, container, false);
    }

    /**
     * Shows a fragment to a specific container within the layout
     *
     * @param fragment  Target fragment
     * @param container Target container
     */
    public void showFragment(final Fragment fragment, final int container, final boolean addToBackStack) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes every fragment currently in the container before adding the new one.
        transaction.replace(container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // The commit runs asynchronously, and committing after the activity has saved its state
        // throws IllegalStateException.
        transaction.commit();
    }

    /**
     * Adds the action bar to the screen. This call has to be made after setContentView was called.
     * It requires the style attr actionBarLayout which should hold the id of an actionbar layout for the specific
     * activity.
     */
    protected void setupActionBar() {
        // Requires a view with id layout_stub in the current content view, which is why
        // setContentView must come first.
        final ViewStub stub = (ViewStub) findViewById(R.id.layout_stub);
        final TypedArray attrs = getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarLayout});
        // Falls back to 0 if the theme lacks the attribute, and inflating the stub with resource 0
        // throws.
        final int layoutID = attrs.getResourceId(0, 0);
        stub.setLayoutResource(layoutID);
        stub.inflate();
        // Recycling returns the TypedArray to the pool, so it must not be used afterwards.
        attrs.recycle();
    }

    /**
     * Starts an new activity. On Lollipop makes use of a scene transition animation.
     *
     * @param clazz  Activity to start.
     * @param bundle {@link Bundle}  holding extras for the activity that should be started. Can be null.
     */
    public void startActivity(final Class<?> clazz, final Bundle bundle) {
        final Intent i = new Intent(this, clazz);

        if (bundle != null) {
            i.putExtras(bundle);
        }
        // Only exactly API 21 uses the scene transition; every other version takes the plain
        // startActivity path.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            startActivityLollipop(i);
        } else {
            startActivity(i);
        }

    }

    /**
     * Starts a new activity with an intent. Sets current view as root. Only on Lollipop!
     *
     * @param i {@link Intent} for the new activity
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startActivityLollipop(final Intent i) {
        startActivity(i, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
    }

    final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            mProgressDialog.show();
        }
    };

    public void showLoadingIndicator() {
        // Each call posts another delayed show; dismissLoadingIndicator removes all pending posts
        // of this runnable at once.
        mProgressHandler.postDelayed(progressRunnable, LOADING_INDICATOR_GRACE_TIME); // Sets a 300 ms grace time before showing progress dialog
    }

    public void dismissLoadingIndicator() {
        // Cancelling first stops a show still pending in the grace time from popping up after the
        // dismiss.
        mProgressHandler.removeCallbacks(progressRunnable);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    protected void setupToolbar(final Toolbar toolbar, final TextView toolbarTitleText, @StringRes int stringResID) {
        setupToolbar(toolbar, toolbarTitleText, getString(stringResID));
    }

    /**
     * The built-in title is hidden, so the given TextView is the only place the title appears.
     */
    protected void setupToolbar(final Toolbar toolbar, final TextView toolbarTitleText, final String toolbarTitle) {
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        setToolbarTitle(toolbarTitleText, toolbarTitle);
    }

    protected void setToolbarTitle(final TextView toolbarTitleText, final String toolbarTitle) {
        toolbarTitleText.setText(toolbarTitle);
    }
}
