// The stand-in game server. A game's server is not rebuilt here: this plain stand-in lets the app run.
// One Jetty port on 127.0.0.1 serves socket.io (the app emits "req", the server answers on "res", both
// AES-256-CBC Base64 strings made as utils/AesCrypto makes them) and plain HTTP: GET /choose (the
// choose-server reply), POST /upp (profile picture upload) and GET /uploads/* (the stored pictures).
package com.velveza.callbreakmultiplayer.server;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoServerOptions;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * start() builds the server, starts Jetty and then schedules the HB push; each socket.io "req"
 * payload is decrypted into JSON and handed to the Lobby, and messages sent through send() are
 * encrypted with the same key and IV, both derived once in the constructor: the key from the first
 * 32 hex characters of the SHA-256 of the key string, the IV from the IV string's bytes,
 * zero-padded or cut to 16. Polling POST bodies are read in full before engine.io sees them, and
 * each websocket Session is recorded so that stop() can end the timer and the lobby and disconnect
 * those sessions before stopping Jetty.
 */
public class StandInServer {

    /** What the server is started with. Defaults come from the environment; tests may change any field. */
    public static class Settings {
        public int port = envInt("CALLBREAK_SERVER_PORT", 3000);
        public String key = env("CALLBREAK_ENCRYPTION_KEY", "");
        public String iv = env("CALLBREAK_INIT_VECTOR", "");
        public long freeChips = 5000;      // "fc": chips a new user starts with
        public long rewardChips = 250;     // "rvchips": chips for a rewarded video or a WhatsApp invite (INV)
        public long startCoins = 10;
        // Delays in ms (small values make a test's game run fast).
        public long joinDelayMs = 1500;    // after a JT reply, before the first table event
        public int startTimeMs = 5000;     // GST countdown
        public long dealWaitMs = 4000;     // deal animation
        public long robotDelayMs = 1000;   // a robot's think time
        public int turnTimeMs = 15000;     // a user's bid/play time, then the server plays for him
        public long trickPauseMs = 1000;   // before and after CC
        public int scoreTimeMs = 8000;     // GS auto-close time between rounds
        public long heartbeatMs = 30000;   // HB push to every socket
        public int kickAfterTimeouts = 2;  // turns the server played for a user in a row before RL "timeout"; 0 = never
        public int maintenanceInSec = envInt("CALLBREAK_MAINTENANCE_IN", -1);   // from the server's start; -1 = none
        public long maintenanceMs = envInt("CALLBREAK_MAINTENANCE_FOR", 1800) * 1000L;   // how long a maintenance lasts

        /** Settings with every delay small, for tests. */
        public static Settings fast() {
            Settings s = new Settings();
            s.joinDelayMs = 200; s.startTimeMs = 100; s.dealWaitMs = 100; s.robotDelayMs = 20;
            s.turnTimeMs = 2000; s.trickPauseMs = 20; s.scoreTimeMs = 100;
            return s;
        }

        static String env(String name, String def) {
            String v = System.getenv(name);
            return v == null ? def : v;
        }

        static int envInt(String name, int def) {
            try { return Integer.parseInt(env(name, "" + def).trim()); } catch (NumberFormatException e) { return def; }
        }
    }

    final Settings settings;
    final Lobby lobby;
    private final Server jetty;
    private final ServerConnector connector;
    private final Set<SocketIoSocket> sockets = ConcurrentHashMap.newKeySet();
    private final Set<Session> wsSessions = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in-server-heartbeat"); t.setDaemon(true); return t; });
    final File uploadDir;
    final long startedAt = System.currentTimeMillis();
    private final SecretKeySpec aesKey;
    private final IvParameterSpec aesIv;

    public static StandInServer start(int port) throws Exception {
        Settings s = new Settings(); s.port = port; return start(s);
    }

    public static StandInServer start(Settings settings) throws Exception {
        StandInServer server = new StandInServer(settings);
        server.jetty.start();
        server.timer.scheduleAtFixedRate(server::heartbeat, settings.heartbeatMs, settings.heartbeatMs, TimeUnit.MILLISECONDS);
        return server;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(new Settings());
        System.out.println("stand-in game server on http://127.0.0.1:" + server.getPort());
        server.jetty.join();
    }

    public int getPort() {
        return connector.getLocalPort();
    }

    public void stop() throws Exception {
        timer.shutdownNow();
        lobby.shutdown();
        for (Session s : wsSessions) {      // the client ignores close frames: drop the connection itself
            try { s.disconnect(); } catch (Exception ignored) { }
        }
        jetty.stop();
    }

    private StandInServer(Settings settings) throws Exception {
        this.settings = settings;
        byte[] k = sha256Hex(settings.key).substring(0, 32).getBytes(StandardCharsets.US_ASCII);
        byte[] v = new byte[16];
        byte[] ivBytes = settings.iv.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(ivBytes, 0, v, 0, Math.min(16, ivBytes.length));
        aesKey = new SecretKeySpec(k, "AES");
        aesIv = new IvParameterSpec(v);
        uploadDir = Files.createTempDirectory("callbreak-uploads").toFile();
        uploadDir.deleteOnExit();
        Files.write(new File(uploadDir, "default.png").toPath(), Base64.getDecoder().decode(    // a plain blue square
                "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGOwz9+AFTEMLQkAFIZXgYXReOIAAAAASUVORK5CYII="));
        lobby = new Lobby(this);

        EngineIoServer engineIo = new EngineIoServer(EngineIoServerOptions.newFromDefault()
                .setPingInterval(25000).setPingTimeout(5000));
        SocketIoServer socketIo = new SocketIoServer(engineIo);
        SocketIoNamespace ns = socketIo.namespace("/");
        ns.on("connection", args -> {
            SocketIoSocket socket = (SocketIoSocket) args[0];
            sockets.add(socket);
            socket.on("req", a -> onRequest(socket, a.length > 0 ? String.valueOf(a[0]) : ""));
            socket.on("disconnect", a -> { sockets.remove(socket); lobby.onDisconnect(socket); });
        });

        jetty = new Server();
        connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        connector.setPort(settings.port);
        jetty.addConnector(connector);
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        ctx.setContextPath("/");

        ServletHolder sio = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest q, HttpServletResponse r) throws IOException {
                engineIo.handleRequest("POST".equals(q.getMethod()) ? new BufferedBodyRequest(q) : q, r);
            }
        });
        sio.setAsyncSupported(true);
        ctx.addServlet(sio, "/socket.io/*");
        NativeWebSocketServletContainerInitializer.configure(ctx, (sc, ws) -> {
            ws.getPolicy().setMaxTextMessageSize(1 << 20);
            ws.addMapping("/socket.io/*", (rq, rs) -> new TrackedWebSocket(new JettyWebSocketHandler(engineIo)));
        });
        WebSocketUpgradeFilter.configure(ctx);

        ctx.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest q, HttpServletResponse r) throws IOException {
                JSONObject info = new JSONObject();
                try {
                    info.put("host", "127.0.0.1").put("port", "" + getPort()).put("proto", "http").put("m_mode", false);
                    writeJson(r, new JSONObject().put("status_code", 1).put("info", info)
                            .put("fc", settings.freeChips).put("rvchips", settings.rewardChips));
                } catch (Exception e) {
                    r.sendError(500);
                }
            }
        }), "/choose");

        ServletHolder upp = new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest q, HttpServletResponse r) throws IOException {
                try {
                    String userId = q.getParameter("user_id");
                    Part part = q.getPart("pp");
                    if (part == null || userId == null) { r.sendError(400); return; }
                    String name = userId.replaceAll("[^A-Za-z0-9_]", "") + "-" + System.currentTimeMillis() + ".png";
                    try (InputStream in = part.getInputStream()) {
                        Files.copy(in, new File(uploadDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    String path = "/uploads/" + name;
                    lobby.setPicture(userId, path);
                    writeJson(r, new JSONObject().put("status_code", 1).put("img_path", path));
                } catch (Exception e) {
                    r.sendError(400);
                }
            }
        });
        upp.getRegistration().setMultipartConfig(new MultipartConfigElement(uploadDir.getAbsolutePath(), 10 << 20, 11 << 20, 1 << 20));
        ctx.addServlet(upp, "/upp");

        ServletHolder files = new ServletHolder(new DefaultServlet());
        files.setInitParameter("resourceBase", uploadDir.getAbsolutePath());
        files.setInitParameter("pathInfoOnly", "true");
        files.setInitParameter("dirAllowed", "false");
        ctx.addServlet(files, "/uploads/*");

        jetty.setHandler(ctx);
    }

    private static void writeJson(HttpServletResponse r, JSONObject o) throws IOException {
        r.setContentType("application/json");
        r.setCharacterEncoding("UTF-8");
        r.getWriter().write(o.toString());
    }

    private void onRequest(SocketIoSocket socket, String cipherText) {
        JSONObject req;
        try {
            req = new JSONObject(decrypt(cipherText));
        } catch (Exception e) {
            System.err.println("stand-in server: undecodable request: " + e);
            return;
        }
        try {
            lobby.handle(socket, req);
        } catch (Exception e) {
            System.err.println("stand-in server: " + req.optString("en") + " failed: " + e);
            e.printStackTrace();
        }
    }

    /** Encrypts and sends one message on "res"; a null socket (robot, offline user) is skipped. */
    void send(SocketIoSocket socket, JSONObject msg) {
        if (socket == null) return;
        try {
            socket.send("res", encrypt(msg.toString()));
        } catch (RuntimeException e) {   // engine.io-server may throw while another flush runs; the packet stays queued
            System.err.println("stand-in server: send: " + e);
        }
    }

    private void heartbeat() {
        for (SocketIoSocket s : sockets) {
            try { send(s, new JSONObject().put("en", "HB")); } catch (Exception ignored) { }
        }
    }

    String encrypt(String plain) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, aesKey, aesIv);
            return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String decrypt(String base64) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, aesKey, aesIv);
        return new String(c.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    static String sha256Hex(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** engine.io-server reads a polling POST body with one read(): hand it the whole body at once. */
    static class BufferedBodyRequest extends HttpServletRequestWrapper {
        private final byte[] body;

        BufferedBodyRequest(HttpServletRequest q) throws IOException {
            super(q);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            InputStream in = q.getInputStream();
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            body = out.toByteArray();
        }

        @Override
        public ServletInputStream getInputStream() {
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override public int read() { return in.read(); }
                @Override public int read(byte[] b, int off, int len) { return in.read(b, off, len); }
                @Override public int available() { return in.available(); }
                @Override public boolean isFinished() { return in.available() == 0; }
                @Override public boolean isReady() { return true; }
                @Override public void setReadListener(ReadListener l) { throw new UnsupportedOperationException(); }
            };
        }
    }

    /** Keeps each websocket's Session so that stop() can drop it (the client ignores close frames). */
    class TrackedWebSocket implements WebSocketListener {
        private final JettyWebSocketHandler handler;
        private Session session;

        TrackedWebSocket(JettyWebSocketHandler handler) { this.handler = handler; }

        @Override public void onWebSocketConnect(Session s) { session = s; wsSessions.add(s); handler.onWebSocketConnect(s); }
        @Override public void onWebSocketClose(int code, String reason) { if (session != null) wsSessions.remove(session); handler.onWebSocketClose(code, reason); }
        @Override public void onWebSocketError(Throwable t) { handler.onWebSocketError(t); }
        @Override public void onWebSocketBinary(byte[] p, int off, int len) { handler.onWebSocketBinary(p, off, len); }
        @Override public void onWebSocketText(String text) { handler.onWebSocketText(text); }
    }
}
