/*
 * Handles the server configuration response. On success it hands the JSON object to
 * SharedPrefHelper, which stores it and updates the orchestrator URL, then posts a success event
 * on the default EventBus. On failure it logs the error and posts a fail event carrying the status
 * code and throwable.
 */
package com.zalbevo.smartstream.util.requesthandler;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalbevo.smartstream.model.event.AbstractFailEvent;
import com.zalbevo.smartstream.util.SharedPrefHelper;

import cz.msebera.android.httpclient.Header;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class GetServerConfigHandler extends JsonHttpResponseHandler {
    private final String TAG = GetServerConfigHandler.class.getName();

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        Log.i(TAG, "Getting server config succeded");

        // updatePrefsWithServerConfig catches its own JSONException, so the success event below is
        // posted even when required keys were missing and nothing was stored.
        SharedPrefHelper.updatePrefsWithServerConfig(response);

        EventBus.getDefault().post(new GetServerConfigHandler.GetServerConfigSuccessEvent());
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.e(TAG, "Getting server config failed", throwable);

        //send signal
        EventBus.getDefault().post(new GetServerConfigHandler.GetServerConfigFailEvent(statusCode, throwable));
    }

    /**
     * Covers failures whose error body is JSON; the overload above covers non-JSON bodies, and
     * both post the same fail event.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Log.e(TAG, "Getting server config failed", throwable);

        //send signal
        EventBus.getDefault().post(new GetServerConfigHandler.GetServerConfigFailEvent(statusCode, throwable));
    }

    /**
     * EventBus signal for successful server config request.
     */
    public static class GetServerConfigSuccessEvent {
    }

    /**
     * EventBus signal for failed server config request.
     */
    public static class GetServerConfigFailEvent extends AbstractFailEvent {
        public GetServerConfigFailEvent(int statusCode, Throwable throwable) {
            super(statusCode, throwable);
        }
    }
}
