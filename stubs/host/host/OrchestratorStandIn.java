/*
 * Stand-in for the camera orchestrator server (a server that can't be had here), on 127.0.0.1 only.
 * It serves the app's server config document and the spectator REST calls that OrchestratorClient
 * makes, checks Basic auth, counts viewers per stream, answers the app's UDP hole punch and then
 * sends RTP-sized packets (AES-128-CBC encrypted with the stream's cryptoKey when it has one) to the
 * punched address until disconnect or missed keepalives; a data stream gets short text messages.
 * Cameras with a TMGI also get their stream sent to their eMBMS port on this machine.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrchestratorStandIn {
    public static final String SPECTATOR_PATH = "/LTECamOrchestrator/rest/spectator/";
    public static final String CONFIG_PATH = "/appconfig_android.json";
    static final int PACKET_SIZE = 1200;
    static final int PACKET_INTERVAL_MILLIS = 40;
    static final int KEEPALIVE_TIMEOUT_MILLIS = 15000;
    static final double BROADCAST_MBPS = PACKET_SIZE * 8.0 / 1000 / PACKET_INTERVAL_MILLIS;

    private final String camerasJson;
    private final String user;
    private final String password;
    private final int maxViewers;
    private final Map<String, JSONObject> streams = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> viewers = new ConcurrentHashMap<>();
    private final Map<String, Thread> embmsSenders = new ConcurrentHashMap<>();
    private HttpServer server;
    /** Status codes to answer with instead of the config, the camera list, a punch or a keepalive (0: answer normally). */
    public volatile int configStatus;
    public volatile int camerasStatus;
    public volatile int punchStatus;
    public volatile int keepaliveStatus;
    /** How long punch, keepalive and SDP answers take, as on a slow network (0: at once). */
    public volatile long answerDelayMillis;
    public volatile boolean separateAudio;
    public final AtomicInteger cameraListRequests = new AtomicInteger();

    public OrchestratorStandIn(File cameras, String user, String password, int maxViewers) throws Exception {
        this.camerasJson = new String(Files.readAllBytes(cameras.toPath()), StandardCharsets.UTF_8);
        this.user = user;
        this.password = password;
        this.maxViewers = maxViewers;
        JSONArray list = new JSONArray(camerasJson);
        for (int i = 0; i < list.length(); i++) {
            JSONObject camera = list.getJSONObject(i);
            for (String kind : new String[]{"encoderStreams", "audioStreams", "dataStreams"}) {
                JSONArray kindStreams = camera.optJSONArray(kind);
                for (int j = 0; kindStreams != null && j < kindStreams.length(); j++) {
                    JSONObject stream = kindStreams.getJSONObject(j);
                    stream.put("kind", kind);
                    streams.put(stream.getString("id"), stream);
                    if (camera.optLong("tmgi") != 0 && stream.optInt("embmsPort") != 0) {
                        stream.put("multicastAddress", camera.optString("multicastAddress", ""));
                    }
                }
            }
        }
    }

    public static void log(String message) {
        System.out.println("[orchestrator] " + message);
        System.out.flush();
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        log("listening on 127.0.0.1:" + getPort());
        for (JSONObject stream : streams.values()) {
            if (stream.has("multicastAddress")) {
                Thread sender = new Thread(() -> broadcast(stream), "embms-" + stream.optString("id"));
                sender.setDaemon(true);
                embmsSenders.put(stream.optString("id"), sender);
                sender.start();
            }
        }
        return getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getConfigUrl() {
        return "http://127.0.0.1:" + getPort() + CONFIG_PATH;
    }

    public void stop() {
        for (Session session : sessions.values()) {
            session.close("stand-in stopped");
        }
        for (Thread sender : embmsSenders.values()) {
            sender.interrupt();
        }
        server.stop(0);
    }

    public int getViewers(String streamId) {
        AtomicInteger count = viewers.get(streamId);
        return count == null ? 0 : count.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals(CONFIG_PATH)) {
                if (configStatus != 0) {
                    reply(exchange, configStatus, "application/json", "{}");
                    return;
                }
                JSONObject config = new JSONObject()
                        .put("url", "http://127.0.0.1:" + getPort())
                        .put("buffer", 300)
                        .put("separateAudio", separateAudio)
                        .put("audioDesync", 0)
                        .put("imageChangedControl", true);
                reply(exchange, 200, "application/json", config.toString());
            } else if (path.startsWith(SPECTATOR_PATH)) {
                if (path.endsWith("/cameras")) {
                    cameraListRequests.incrementAndGet();
                }
                if (!authorized(exchange)) {
                    log("401 for " + path);
                    reply(exchange, 401, "text/plain", "unauthorized");
                    return;
                }
                spectator(exchange, path.substring(SPECTATOR_PATH.length()).split("/"));
            } else {
                reply(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            log("error on " + path + ": " + e);
            reply(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.US_ASCII));
        return header != null && header.trim().equals(expected);
    }

    private void spectator(HttpExchange exchange, String[] parts) throws Exception {
        switch (parts[0]) {
            case "cameras":
                if (camerasStatus != 0) {
                    reply(exchange, camerasStatus, "application/json", "{}");
                } else {
                    log("camera list sent");
                    reply(exchange, 200, "application/json", camerasJson);
                }
                break;
            case "punch":
                Thread.sleep(answerDelayMillis);
                punch(exchange, parts[1]);
                break;
            case "keepalive": {
                Thread.sleep(answerDelayMillis);
                Session session = sessions.get(parts[2]);
                if (keepaliveStatus != 0) {
                    reply(exchange, keepaliveStatus, "text/plain", "keepalive refused");
                } else if (session == null || !session.streamId.equals(parts[1])) {
                    reply(exchange, 404, "text/plain", "unknown token");
                } else {
                    session.lastKeepalive = System.currentTimeMillis();
                    log("keepalive " + parts[1] + " (" + session.packetsSent + " packets sent)");
                    reply(exchange, 200, "text/plain", "ok");
                }
                break;
            }
            case "disconnect": {
                Session session = sessions.get(parts[2]);
                if (session != null) {
                    session.close("disconnect");
                }
                reply(exchange, 200, "text/plain", "ok");
                break;
            }
            case "sdp":
                Thread.sleep(answerDelayMillis);
                sdp(exchange, parts);
                break;
            case "stream": {
                double mbps = embmsSenders.containsKey(parts[1]) ? BROADCAST_MBPS : 0;
                for (Session session : sessions.values()) {
                    if (session.streamId.equals(parts[1])) {
                        mbps += session.currentMbps();
                    }
                }
                reply(exchange, 200, "text/plain", String.format(java.util.Locale.ROOT, "%.2f", mbps));
                break;
            }
            default:
                reply(exchange, 404, "text/plain", "not found");
        }
    }

    private void punch(HttpExchange exchange, String streamId) throws Exception {
        JSONObject stream = streams.get(streamId);
        if (punchStatus != 0) {
            reply(exchange, punchStatus, "text/plain", "punch refused");
            return;
        }
        if (stream == null) {
            reply(exchange, 404, "text/plain", "unknown stream");
            return;
        }
        AtomicInteger count = viewers.computeIfAbsent(streamId, k -> new AtomicInteger());
        synchronized (count) {
            if (count.get() >= maxViewers) {
                log("503 punch " + streamId + ": " + count.get() + " viewers");
                reply(exchange, 503, "text/plain", "max users");
                return;
            }
            count.incrementAndGet();
        }
        Session session = new Session(streamId, stream);
        sessions.put(session.token, session);
        session.start();
        log("punch " + streamId + " -> udp " + session.rtp.getLocalPort() + "/" + session.rtcp.getLocalPort());
        JSONObject answer = new JSONObject()
                .put("token", session.token)
                .put("host", "127.0.0.1")
                .put("port", session.rtp.getLocalPort())
                .put("rtcpPort", session.rtcp.getLocalPort());
        reply(exchange, 200, "application/json", answer.toString());
    }

    private void sdp(HttpExchange exchange, String[] parts) throws IOException {
        StringBuilder sdp = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- 0 0 IN IP4 127.0.0.1\r\n")
                .append("s=").append(parts[1]).append("\r\n")
                .append("c=IN IP4 127.0.0.1\r\n")
                .append("t=0 0\r\n")
                .append("m=video ").append(parts[2]).append(" RTP/AVP 96\r\n")
                .append("a=rtpmap:96 H264/90000\r\n");
        if (parts.length >= 5) {
            sdp.append("m=audio ").append(parts[4]).append(" RTP/AVP 97\r\n")
                    .append("a=rtpmap:97 MPEG4-GENERIC/44100/2\r\n");
        }
        log("sdp " + String.join("/", parts));
        reply(exchange, 200, "application/sdp", sdp.toString());
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Sends an eMBMS camera's stream to its eMBMS port on this machine: to its multicast group on
     * the loopback interface when it has one, else to 127.0.0.1.
     */
    private void broadcast(JSONObject stream) {
        String group = stream.optString("multicastAddress");
        int port = stream.optInt("embmsPort");
        try (MulticastSocket socket = new MulticastSocket()) {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            socket.setInterface(loopback);
            socket.setTimeToLive(0);
            socket.setLoopbackMode(false);
            InetAddress target = group.isEmpty() ? loopback : InetAddress.getByName(group);
            log("eMBMS: sending " + stream.optString("id") + " to " + target.getHostAddress() + ":" + port);
            for (int sequence = 0; !Thread.currentThread().isInterrupted(); sequence++) {
                byte[] data = packet(stream, sequence);
                socket.send(new DatagramPacket(data, data.length, target, port));
                Thread.sleep(PACKET_INTERVAL_MILLIS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log("eMBMS: sending " + stream.optString("id") + " stopped: " + e);
        }
    }

    /** The packet the stream sends: an RTP header and a payload, encrypted with its key if it has one. */
    public static byte[] packet(JSONObject stream, int sequence) throws Exception {
        byte[] payload;
        if ("dataStreams".equals(stream.optString("kind"))) {
            payload = ("data " + sequence + " from " + stream.getString("id")).getBytes(StandardCharsets.UTF_8);
            return payload;
        }
        payload = new byte[PACKET_SIZE];
        payload[0] = (byte) 0x80;
        payload[1] = (byte) 96;
        payload[2] = (byte) (sequence >> 8);
        payload[3] = (byte) sequence;
        for (int i = 12; i < payload.length; i++) {
            payload[i] = (byte) (i + sequence);
        }
        String key = stream.optString("cryptoKey", "");
        return key.isEmpty() ? payload : encrypt(key, payload);
    }

    /** AES-128-CBC, PKCS#7 padding: the key is the first 16 bytes of the Base64 cryptoKey, the iv the next 16. */
    public static byte[] encrypt(String cryptoKey, byte[] plain) throws Exception {
        byte[] keyAndIv = Base64.getMimeDecoder().decode(cryptoKey);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 16, "AES"),
                new IvParameterSpec(keyAndIv, 16, 16));
        return cipher.doFinal(plain);
    }

    /** One punched viewer of one stream. */
    private class Session extends Thread {
        final String token = UUID.randomUUID().toString();
        final String streamId;
        final JSONObject stream;
        final DatagramSocket rtp;
        final DatagramSocket rtcp;
        volatile long lastKeepalive = System.currentTimeMillis();
        volatile int packetsSent;
        private volatile boolean closed;
        private final long started = System.currentTimeMillis();

        Session(String streamId, JSONObject stream) throws SocketException {
            super("session-" + streamId);
            this.streamId = streamId;
            this.stream = stream;
            InetAddress loopback = InetAddress.getLoopbackAddress();
            rtp = new DatagramSocket(new InetSocketAddress(loopback, 0));
            rtcp = new DatagramSocket(new InetSocketAddress(loopback, 0));
        }

        double currentMbps() {
            long millis = Math.max(1, System.currentTimeMillis() - started);
            return packetsSent * (double) PACKET_SIZE * 8 / 1000 / millis;
        }

        @Override
        public void run() {
            try {
                SocketAddress viewer = answerPunch(rtp);
                answerPunch(rtcp);
                int sequence = 0;
                while (!closed) {
                    if (System.currentTimeMillis() - lastKeepalive > KEEPALIVE_TIMEOUT_MILLIS) {
                        close("missed keepalives");
                        break;
                    }
                    byte[] data = packet(stream, sequence++);
                    rtp.send(new DatagramPacket(data, data.length, viewer));
                    packetsSent++;
                    Thread.sleep("dataStreams".equals(stream.optString("kind")) ? 1000 : PACKET_INTERVAL_MILLIS);
                }
            } catch (Exception e) {
                if (!closed) {
                    close("error: " + e);
                }
            }
        }

        /** Waits for the app's punch datagram and answers it with the address it came from. */
        private SocketAddress answerPunch(DatagramSocket socket) throws IOException {
            byte[] buffer = new byte[1024];
            DatagramPacket punch = new DatagramPacket(buffer, buffer.length);
            socket.setSoTimeout(KEEPALIVE_TIMEOUT_MILLIS);
            socket.receive(punch);
            InetSocketAddress from = (InetSocketAddress) punch.getSocketAddress();
            byte[] answer = (from.getAddress().getHostAddress() + ":" + from.getPort()).getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(answer, answer.length, from));
            log("punched " + streamId + " from " + from.getPort() + " on " + socket.getLocalPort());
            return from;
        }

        synchronized void close(String why) {
            if (closed) {
                return;
            }
            closed = true;
            sessions.remove(token);
            viewers.get(streamId).decrementAndGet();
            rtp.close();
            rtcp.close();
            log("session " + streamId + " closed (" + why + "), " + packetsSent + " packets sent");
        }
    }
}
