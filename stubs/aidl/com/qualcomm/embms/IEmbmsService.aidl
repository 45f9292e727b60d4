// Stand-in: the eMBMS device service interface, written from the calls that EmbmsClient makes.
// The device service itself can't be had; the console host serves a stand-in (host.EmbmsServiceStandIn).
package com.qualcomm.embms;

import com.qualcomm.embms.IEmbmsServiceCallback;

interface IEmbmsService {
    String getVersion(int traceId);
    int registerCallback(int traceId, IEmbmsServiceCallback cb);
    int deregisterCallback(int traceId, IEmbmsServiceCallback cb);
    int enable(int traceId);
    int disable(int traceId);
    int activateTMGI(int traceId, in byte[] tmgi, int priority, in int[] saiList, in int[] frequencyList);
    int deactivateTMGI(int traceId, in byte[] tmgi);
    int actDeactTMGI(int traceId, in byte[] actTmgi, int priority, in int[] saiList, in int[] frequencyList, in byte[] deactTmgi);
    int getAvailableTMGIList(int traceId);
    int getActiveTMGIList(int traceId);
    int getCoverageState(int traceId);
    int getSignalStrength(int traceId);
    int getActiveLogPacketIDs(int traceId, in int[] logPacketIds);
    int deliverLogPacket(int traceId, int logPacketId, in byte[] logPacket);
}
