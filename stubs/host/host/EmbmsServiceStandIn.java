/*
 * Stand-in for the device's eMBMS service (a device service that can't be had). It implements the
 * IEmbmsService AIDL of stubs/aidl: it keeps the registered callback and the activated TMGIs and
 * answers through the callback, on the main thread, as the service does. install() makes the host
 * serve it for the intent that EmbmsClient binds, or makes that bind fail.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.qualcomm.embms.IEmbmsService;
import com.qualcomm.embms.IEmbmsServiceCallback;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

public class EmbmsServiceStandIn extends IEmbmsService.Stub {
    public static final int SUCCESS = 0;
    public static final int NOT_ENABLED = 1;

    private static EmbmsServiceStandIn instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Long> activeTmgis = new ArrayList<>();
    private IEmbmsServiceCallback callback;
    private boolean enabled;

    /** Serves a new stand-in for EmbmsClient's intent, or makes its bind fail. */
    public static EmbmsServiceStandIn install(boolean bindable) {
        Intent intent = new Intent(IEmbmsService.class.getName());
        intent.setPackage("com.qualcomm.embms");
        instance = new EmbmsServiceStandIn();
        if (bindable) {
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName("com.qualcomm.embms", "EmbmsService"), instance);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(intent.getAction());
        }
        return instance;
    }

    public static EmbmsServiceStandIn get() {
        return instance;
    }

    public synchronized List<Long> getActiveTmgis() {
        return new ArrayList<>(activeTmgis);
    }

    public synchronized boolean hasCallback() {
        return callback != null;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    private static long tmgi(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    private interface Answer {
        void send(IEmbmsServiceCallback cb) throws RemoteException;
    }

    private void answer(final Answer answer) {
        final IEmbmsServiceCallback cb;
        synchronized (this) {
            cb = callback;
        }
        if (cb != null) {
            handler.post(() -> {
                try {
                    answer.send(cb);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    @Override
    public String getVersion(int traceId) {
        return "stand-in 1.0";
    }

    @Override
    public synchronized int registerCallback(int traceId, IEmbmsServiceCallback cb) {
        callback = cb;
        OrchestratorStandIn.log("eMBMS: callback registered");
        return SUCCESS;
    }

    @Override
    public synchronized int deregisterCallback(int traceId, IEmbmsServiceCallback cb) {
        if (callback == null || callback.asBinder() != cb.asBinder()) {
            return NOT_ENABLED;
        }
        callback = null;
        OrchestratorStandIn.log("eMBMS: callback deregistered");
        return SUCCESS;
    }

    @Override
    public int enable(int traceId) {
        synchronized (this) {
            enabled = true;
        }
        answer(cb -> cb.enableResponse(traceId, SUCCESS, "lo", 0));
        return SUCCESS;
    }

    @Override
    public int disable(int traceId) {
        synchronized (this) {
            enabled = false;
            activeTmgis.clear();
        }
        answer(cb -> cb.disableResponse(traceId, SUCCESS));
        return SUCCESS;
    }

    @Override
    public int activateTMGI(int traceId, byte[] tmgi, int priority, int[] saiList, int[] frequencyList) {
        int status;
        synchronized (this) {
            status = enabled ? SUCCESS : NOT_ENABLED;
            if (enabled && !activeTmgis.contains(tmgi(tmgi))) {
                activeTmgis.add(tmgi(tmgi));
            }
        }
        OrchestratorStandIn.log("eMBMS: activate TMGI " + tmgi(tmgi) + " -> " + status);
        answer(cb -> cb.activateTMGIResponse(traceId, status, tmgi));
        return status;
    }

    @Override
    public int deactivateTMGI(int traceId, byte[] tmgi) {
        int status;
        synchronized (this) {
            status = activeTmgis.remove(Long.valueOf(tmgi(tmgi))) ? SUCCESS : NOT_ENABLED;
        }
        OrchestratorStandIn.log("eMBMS: deactivate TMGI " + tmgi(tmgi) + " -> " + status);
        answer(cb -> cb.deactivateTMGIResponse(traceId, status, tmgi));
        return status;
    }

    @Override
    public int actDeactTMGI(int traceId, byte[] actTmgi, int priority, int[] saiList, int[] frequencyList, byte[] deactTmgi) {
        int deactStatus = deactivateTMGI(traceId, deactTmgi);
        int actStatus = activateTMGI(traceId, actTmgi, priority, saiList, frequencyList);
        answer(cb -> cb.actDeactTMGIResponse(traceId, actStatus, actTmgi, deactStatus, deactTmgi));
        return actStatus;
    }

    private byte[] tmgiList() {
        List<Long> tmgis = getActiveTmgis();
        ByteBuffer list = ByteBuffer.allocate(tmgis.size() * 6);
        for (long tmgi : tmgis) {
            for (int shift = 40; shift >= 0; shift -= 8) {
                list.put((byte) (tmgi >>> shift));
            }
        }
        return list.array();
    }

    @Override
    public int getAvailableTMGIList(int traceId) {
        byte[] list = tmgiList();
        answer(cb -> cb.availableTMGIListNotification(traceId, list));
        return SUCCESS;
    }

    @Override
    public int getActiveTMGIList(int traceId) {
        byte[] list = tmgiList();
        answer(cb -> cb.activeTMGIListNotification(traceId, list));
        return SUCCESS;
    }

    @Override
    public int getCoverageState(int traceId) {
        answer(cb -> cb.broadcastCoverageNotification(traceId, enabled ? 0 : 1));
        return SUCCESS;
    }

    @Override
    public int getSignalStrength(int traceId) {
        answer(cb -> cb.signalStrengthResponse(traceId, SUCCESS, new int[]{1}, new float[]{20f},
                new float[]{5f}, new int[]{1}, tmgiList()));
        return SUCCESS;
    }

    @Override
    public int getActiveLogPacketIDs(int traceId, int[] logPacketIds) {
        answer(cb -> cb.activeLogPacketIDsResponse(traceId, logPacketIds));
        return SUCCESS;
    }

    @Override
    public int deliverLogPacket(int traceId, int logPacketId, byte[] logPacket) {
        return SUCCESS;
    }
}
