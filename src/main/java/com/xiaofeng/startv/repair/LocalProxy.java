/*
 * Serves playback URLs through a loopback HTTP server that passes each request to
 * SourceEngine.proxy for a registered source package. route asks ProxyRoutes whether a URL needs
 * the proxy. If so, it starts the server lazily, maps a SHA-256 hex token of the package name to
 * the package in SOURCES, and returns a URL rewritten to carry that token. start binds once, and a
 * listener thread hands each accepted socket to a pool of four workers. serve parses the request
 * line and headers into a query map and finds the source by the token in the path. It then streams
 * the response back, rewriting HLS playlists and Location headers through ProxyRoutes.
 */
package com.xiaofeng.startv.repair;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LocalProxy {
    /**
     * Maps a token to its source package. route writes entries and serve reads them on worker
     * threads. The same package always hashes to the same token, so registering it again only
     * overwrites its entry.
     */
    private static final Map<String, String> SOURCES = new ConcurrentHashMap<>();
    /**
     * Four fixed threads and a queue of 16, so at most 20 connections are running or waiting.
     * Beyond that, AbortPolicy throws and the listener closes the socket.
     */
    private static final ThreadPoolExecutor WORKERS = new ThreadPoolExecutor(
            4, 4, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(16),
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Stays null when both bind attempts in start fail, which is why route checks it after each
     * start call.
     */
    private static ServerSocket server;

    /**
     * Returns non-local URLs unchanged. URLs that already carry a route only need moving to the
     * current port, so they need no source package.
     */
    public static String route(String sourcePackage, String directUrl) throws Exception {
        if (!ProxyRoutes.local(directUrl)) return directUrl;
        if (ProxyRoutes.routed(directUrl)) {
            start();
            if (server == null) throw new IOException("本地代理端口被占用，请关闭其他播放器后重试");
            return ProxyRoutes.retarget(directUrl);
        }
        if (sourcePackage == null || sourcePackage.isEmpty()) {
            throw new IOException("本地代理缺少来源信息，请重新打开影片");
        }
        start();
        if (server == null) throw new IOException("本地代理端口被占用，请关闭其他播放器后重试");
        // The token is the 64-character lowercase hex of SHA-256 over the UTF-8 package name;
        // masking with 0xff keeps two digits per byte, so byte -1 becomes "ff".
        StringBuilder token = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256")
                .digest(sourcePackage.getBytes(StandardCharsets.UTF_8))) {
            token.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        SOURCES.put(token.toString(), sourcePackage);
        return ProxyRoutes.route(token.toString(), directUrl);
    }

    /**
     * Synchronized so that concurrent route calls bind only one server; later calls return at
     * once.
     */
    public static synchronized void start() {
        if (server != null) return;
        try {
            try {
                // Binds only on loopback with a backlog of 16, trying the fixed legacy port first.
                server = new ServerSocket(ProxyRoutes.LEGACY_PORT, 16, InetAddress.getByName("127.0.0.1"));
            } catch (IOException portOccupied) {
                // Port 0 lets the system pick a free port; setPort then records it so that URLs
                // built afterwards point here.
                server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
                Log.i("STARTV_PROXY", "Port 9978 is occupied; using " + server.getLocalPort());
            }
            ProxyRoutes.setPort(server.getLocalPort());
            // The loop runs until the socket closes; a failed accept is logged and the loop keeps
            // accepting.
            Thread listener = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket client = server.accept();
                        try {
                            WORKERS.execute(() -> serve(client));
                        } catch (RuntimeException rejected) {
                            // Closing the rejected socket ends the client's wait instead of
                            // leaving it unanswered.
                            client.close();
                        }
                    } catch (Exception exception) {
                        Log.w("STARTV_PROXY", "Accept failed", exception);
                    }
                }
            }, "startv-proxy");
            listener.setDaemon(true);
            listener.start();
            Log.i("STARTV_PROXY", "Local proxy listening on " + ProxyRoutes.origin());
        } catch (Exception exception) {
            Log.w("STARTV_PROXY", "Local proxy unavailable", exception);
        }
    }

    /**
     * Handles exactly one request per connection; try-with-resources closes the socket on every
     * path, including early returns that send no response.
     */
    private static void serve(Socket client) {
        try (Socket socket = client) {
            // A 30-second read timeout stops a silent client from holding a worker forever.
            socket.setSoTimeout(30_000);
            BufferedReader input = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), StandardCharsets.US_ASCII));
            String request = input.readLine();
            if (request == null || request.length() > 16_384) return;
            // A limit of 3 keeps method, target and version apart, e.g. "GET /a?b=1 HTTP/1.1"
            // gives ["GET", "/a?b=1", "HTTP/1.1"].
            String[] parts = request.split(" ", 3);
            if (parts.length < 2) return;
            // The request target is only a path and query, so a loopback origin is prefixed to let
            // Uri parse it.
            Uri uri = Uri.parse("http://127.0.0.1" + parts[1]);
            String token = ProxyRoutes.token(uri.getPath());
            String source = SOURCES.get(token);
            // Rebuilds this request's URL on the proxy origin with the still-encoded path and
            // query; playlist and redirect rewriting use it as their base.
            String target = ProxyRoutes.origin() + uri.getEncodedPath() +
                    (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
            // Query parameters go in first, then "path", then lowercased headers, so a later entry
            // with the same key overwrites an earlier one.
            Map<String, String> query = new HashMap<>();
            for (String name : uri.getQueryParameterNames()) {
                query.put(name, uri.getQueryParameter(name));
            }
            query.put("path", ProxyRoutes.originalPath(uri.getPath()));
            // Counts header characters without line endings; past 16,384 the connection is dropped
            // without a response.
            int remainingHeaders = 16_384;
            for (String line; (line = input.readLine()) != null && !line.isEmpty();) {
                remainingHeaders -= line.length();
                if (remainingHeaders < 0) return;
                int colon = line.indexOf(':');
                if (colon > 0) {
                    query.put(line.substring(0, colon).toLowerCase(Locale.ROOT),
                            line.substring(colon + 1).trim());
                }
            }
            // Expected shape: [0] a Number status, [1] a content type, [2] the body as
            // InputStream, byte[] or any object sent as its string, and an optional [3] header
            // map.
            Object[] response;
            try {
                if (source == null) throw new IOException("Missing source routing token");
                response = SourceEngine.proxy(source, query);
            } catch (Exception exception) {
                Log.e("STARTV_PROXY", "Provider proxy failed", exception);
                response = new Object[] {
                        502, "text/plain", new ByteArrayInputStream(
                        "Provider proxy failed".getBytes(StandardCharsets.UTF_8))
                };
            }
            // This throw goes to the outer catch, so the client gets no response, only a closed
            // connection.
            if (response == null || response.length < 3) {
                throw new IllegalStateException("Invalid proxy response");
            }
            int status = ((Number) response[0]).intValue();
            InputStream rawBody = response[2] instanceof InputStream
                    ? (InputStream) response[2]
                    : new ByteArrayInputStream(response[2] instanceof byte[]
                    ? (byte[]) response[2]
                    : String.valueOf(response[2]).getBytes(StandardCharsets.UTF_8));
            // Peeks at up to 128 bytes to detect a playlist, then pushes them back so the body is
            // sent whole.
            try (PushbackInputStream body = new PushbackInputStream(rawBody, 128)) {
                byte[] prefix = new byte[128];
                int count = 0;
                // HEAD skips sniffing, so hls stays false. Reading stops after 7 visible
                // characters, the length of "#EXTM3U", or at a high-bit byte once 4 bytes are
                // read, so binary media is not scanned to 128.
                while (!"HEAD".equals(parts[0]) && count < prefix.length) {
                    int value = body.read();
                    if (value < 0) break;
                    prefix[count++] = (byte) value;
                    String loaded = new String(prefix, 0, count, StandardCharsets.UTF_8)
                            .replace("\uFEFF", "").trim();
                    if (loaded.length() >= 7 || (value > 127 && count >= 4)) break;
                }
                body.unread(prefix, 0, count);
                boolean hls = new String(prefix, 0, count, StandardCharsets.UTF_8)
                        .replace("\uFEFF", "").trim().startsWith("#EXTM3U");
                InputStream content = body;
                if (hls) {
                    // The playlist is buffered whole so it can be rewritten. Past 1,048,576 bytes
                    // the throw ends the request with no response.
                    try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[8192];
                        for (int readCount; (readCount = body.read(buffer)) != -1;) {
                            if (bytes.size() + readCount > 1_048_576) {
                                throw new IOException("Proxy playlist exceeds size limit");
                            }
                            bytes.write(buffer, 0, readCount);
                        }
                        String playlist = ProxyRoutes.playlist(token, target,
                                new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                        content = new ByteArrayInputStream(playlist.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // The reason phrase is only "OK" below 400 and "Error" otherwise, whatever the
                // exact status.
                StringBuilder head = new StringBuilder()
                        .append("HTTP/1.1 ").append(status).append(" ")
                        .append(status < 400 ? "OK" : "Error").append("\r\n");
                head.append("Connection: close\r\nContent-Type: ")
                        .append(hls ? "application/vnd.apple.mpegurl" : response[1]).append("\r\n");
                // Copies the provider's headers after the fixed ones; Location values are
                // rewritten so redirects also return through this proxy.
                if (response.length > 3 && response[3] instanceof Map<?, ?>) {
                    for (Map.Entry<?, ?> item : ((Map<?, ?>) response[3]).entrySet()) {
                        String name = String.valueOf(item.getKey());
                        String value = String.valueOf(item.getValue());
                        if ("location".equalsIgnoreCase(name)) {
                            value = ProxyRoutes.redirect(token, target, value);
                        }
                        // Drops names or values with CR or LF, which would split the header block.
                        // Transfer-Encoding is dropped because the body is written raw. Connection
                        // and Content-Type are already written. For HLS, Content-Length is dropped
                        // because rewriting changes the size.
                        if (name.indexOf('\n') >= 0 || value.indexOf('\n') >= 0 ||
                                name.indexOf('\r') >= 0 || value.indexOf('\r') >= 0 ||
                                "transfer-encoding".equalsIgnoreCase(name) ||
                                "connection".equalsIgnoreCase(name) ||
                                "content-type".equalsIgnoreCase(name) ||
                                hls && "content-length".equalsIgnoreCase(name)) continue;
                        head.append(name).append(": ").append(value).append("\r\n");
                    }
                }
                head.append("\r\n");
                OutputStream output = socket.getOutputStream();
                output.write(head.toString().getBytes(StandardCharsets.US_ASCII));
                // HEAD gets headers only; otherwise the body is copied until end of stream and the
                // closed connection marks its end.
                if (!"HEAD".equals(parts[0])) {
                    byte[] buffer = new byte[32 * 1024];
                    for (int readCount; (readCount = content.read(buffer)) != -1;) {
                        output.write(buffer, 0, readCount);
                    }
                }
                output.flush();
            }
        } catch (Exception exception) {
            // Only the exception class is logged; by then headers may be partly sent.
            Log.w("STARTV_PROXY", "Request ended: " + exception.getClass().getSimpleName());
        }
    }
}
