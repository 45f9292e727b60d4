/*
 * Receives the camera-list HTTP response, turns the JSON array into LTECamera objects with Gson,
 * stores them in the shared ApplicationState and announces the outcome on the default EventBus.
 * The events carry no list, so subscribers to the success event read the cameras from
 * ApplicationState. On either failure callback the stored list is set to null before the fail
 * event is posted.
 */
package com.zalbevo.smartstream.util.requesthandler;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalbevo.smartstream.model.ApplicationState;
import com.zalbevo.smartstream.model.event.AbstractFailEvent;

import cz.msebera.android.httpclient.Header;

import de.greenrobot.event.EventBus;
import de.oblenia.orchestratorvideoviewer.models.LTECamera;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler, which is called, if getCameras request was successful or failed. Sends EventBus signals.
 */
public class GetCamerasHandler extends JsonHttpResponseHandler {
    private final String TAG = GetCamerasHandler.class.getName();

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        String JSONResponse = response.toString();

        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // LTECamera objects rather than maps; an empty array yields an empty list.
        List<LTECamera> cameras = gson.fromJson(JSONResponse, new TypeToken<List<LTECamera>>() {
        }.getType());

        // The list is stored before the event is posted, so subscribers already see it when they
        // handle the event.
        ApplicationState.getInstance().setStreamList(cameras);
        Log.i(TAG, "list of cameras set: " + Integer.toString(cameras.size()) + " cameras");
        EventBus.getDefault().post(new GetCamerasHandler.GetCamerasSuccessEvent());

    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.e(TAG, "Getting camera list failed", throwable);

        //clear list and send signal
        ApplicationState.getInstance().setStreamList(null);
        EventBus.getDefault().post(new GetCamerasHandler.GetCamerasFailEvent(statusCode, throwable));
    }

    /**
     * This overload runs when the error body parses as JSON and the one above when it does not;
     * both clear the list and report the HTTP status code.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Log.e(TAG, "Getting camera list failed", throwable);

        //clear list and send signal
        ApplicationState.getInstance().setStreamList(null);
        EventBus.getDefault().post(new GetCamerasHandler.GetCamerasFailEvent(statusCode, throwable));
    }

    /**
     * EventBus signal for successful getcameralist.
     */
    public static class GetCamerasSuccessEvent {
    }

    /**
     * EventBus signal for failed getcameralist.
     */
    public static class GetCamerasFailEvent extends AbstractFailEvent {
        public GetCamerasFailEvent(int statusCode, Throwable throwable) {
            super(statusCode, throwable);
        }
    }

}
