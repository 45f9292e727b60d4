package com.zalbevo.smartstream.model;

import de.oblenia.orchestratorvideoviewer.models.LTECamera;

import java.util.ArrayList;
import java.util.List;

/**
 * Application wide state: the camera list last loaded from the orchestrator.
 */
public class ApplicationState {

    /**
     * Created on first use by getInstance and kept for the life of the process; the tests reset
     * only its list, through setStreamList(null).
     */
    private static ApplicationState instance;

    /**
     * Null until a list was loaded and after a failed load.
     */
    private List<LTECamera> streamList;

    private ApplicationState() {
    }

    /**
     * Synchronized, so two threads calling this for the first time cannot each create an instance.
     */
    public static synchronized ApplicationState getInstance() {
        if (instance == null) {
            instance = new ApplicationState();
        }
        return instance;
    }

    public List<LTECamera> getStreamList() {
        return streamList;
    }

    public void setStreamList(List<LTECamera> streamList) {
        this.streamList = streamList;
    }

    /**
     * Position of the camera in the loaded list, or -1 when it is not in it.
     */
    public int getCameraIndex(String cameraId) {
        // A null list or an unknown or null id all give -1. When ids repeat, the first match wins.
        if (streamList != null) {
            for (int i = 0; i < streamList.size(); i++) {
                if (streamList.get(i).getId().equals(cameraId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Forgets the cameras that the stream connections were made from, so the next start loads the
     * list anew from the orchestrator. The connections themselves belong to the video fragments,
     * which disconnect them.
     */
    public void clearOrchestratorConnections() {
        // This is an empty list rather than null, so getCameraIndex then answers -1 for every id.
        streamList = new ArrayList<>();
    }
}
