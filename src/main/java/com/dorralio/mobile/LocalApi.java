/*
 * Runs a minimal HTTP/1.1 server on the loopback interface that lists the loaded model and answers
 * chat completions in an OpenAI-style JSON shape. start binds a free port and runs an accept
 * thread that hands each socket to a small pool, where handle parses the request line and headers,
 * checks a bearer key kept in SharedPreferences, and validates the body. A request then claims
 * engine.busy, so only one generation runs at a time. Tokens from engine.generate are either
 * streamed as server-sent events or collected into one JSON reply, and stop closes the socket,
 * resets port and cancels the engine.
 */
package com.dorralio.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalApi {
    private final Engine engine;
    private final Repo repo;
    public final String key;
    /**
     * Zero means not running; volatile so address sees the value written by start or stop on
     * another thread.
     */
    public volatile int port;
    private ServerSocket server;
    /**
     * At most two requests run at once and four wait in the queue; beyond that execute throws
     * RejectedExecutionException and the accept loop closes the socket.
     */
    private final ExecutorService clients =
            new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4));

    public LocalApi(Context ctx, Engine engine, Repo repo) {
        this.engine = engine;
        this.repo = repo;
        SharedPreferences sp = ctx.getSharedPreferences("developer", Context.MODE_PRIVATE);
        String value = sp.getString("key", null);
        // The key is made only on first use: 32 random bytes become 64 hex characters, with the
        // mask giving 0..255 so a byte of -1 prints as "ff". Stored, the same key survives
        // restarts.
        if (value == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) sb.append(String.format("%02x", b & 255));
            value = sb.toString();
            sp.edit().putString("key", value).apply();
        }
        key = value;
    }

    public synchronized String start() throws IOException {
        if (server == null) {
            server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            port = server.getLocalPort();
            // The loop keeps a local reference so it watches this socket even after stop nulls the
            // field.
            ServerSocket current = server;
            new Thread(() -> {
                while (!current.isClosed()) {
                    try {
                        Socket socket = current.accept();
                        try {
                            clients.execute(() -> handle(socket));
                        } catch (RejectedExecutionException ignored) {
                            socket.close();
                        }
                    } catch (IOException ignored) {
                        // accept fails once stop closes the socket, which ends this thread.
                        return;
                    }
                }
            }, "microai-api").start();
        }
        return address();
    }

    public String address() { return port > 0 ? "http://127.0.0.1:" + port : "服务未开启"; }

    /**
     * Can be called when not started; the engine is cancelled in every case.
     */
    public synchronized void stop() {
        if (server != null) {
            try { server.close(); } catch (IOException ignored) {}
        }
        server = null;
        port = 0;
        engine.cancel();
    }

    /**
     * Reads byte by byte up to LF and drops every CR. At end of stream it returns what it has,
     * possibly empty, and the header loop treats empty as the end of the headers.
     */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; ) {
            if (out.size() > 8192) throw new IOException("Header too large");
            if (c == '\n') break;
            if (c != '\r') out.write(c);
        }
        return out.toString("UTF-8");
    }

    private void handle(Socket socket) {
        boolean claimed = false;
        boolean responded = false;
        try {
            // A read idle for 15 s throws, and the catch turns it into a 400.
            socket.setSoTimeout(15000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String[] first = line(in).split(" ");
            // Request line must be exactly method, path and version; the path is compared whole,
            // so a query string makes it fail to match.
            if (first.length != 3) { send(out, 400, error("无效请求")); return; }
            Map<String,String> headers = new HashMap<>();
            int headerBytes = 0;
            // Header names are lower-cased; a repeated name keeps its last value, and lines with
            // no colon or a leading colon are skipped. The summed line lengths are capped at 32768
            // characters.
            for (String h; !(h = line(in)).isEmpty(); ) {
                headerBytes += h.length();
                if (headerBytes > 32768) throw new IOException("Header too large");
                int idx = h.indexOf(':');
                if (idx > 0) headers.put(h.substring(0, idx).toLowerCase(Locale.ROOT), h.substring(idx + 1).trim());
            }
            // Browsers send Origin on cross-origin requests, so any request carrying it is refused
            // before the key check.
            if (headers.containsKey("origin")) { send(out, 403, error("此接口不开放浏览器跨域访问")); return; }
            byte[] expected = ("Bearer " + key).getBytes(StandardCharsets.UTF_8);
            byte[] actual = headers.getOrDefault("authorization", "").getBytes(StandardCharsets.UTF_8);
            // A missing header compares as an empty string and fails; the scheme must be "Bearer "
            // with exactly that case and one space.
            if (!MessageDigest.isEqual(expected, actual)) { send(out, 401, error("需要本机 API Key")); return; }
            if (first[0].equals("GET") && first[1].equals("/v1/models")) {
                JSONArray data = new JSONArray();
                if (!engine.loaded.isEmpty()) data.put(new JSONObject().put("id", engine.loaded).put("object", "model").put("owned_by", "dorralio"));
                send(out, 200, new JSONObject().put("object", "list").put("data", data));
                return;
            }
            if (!(first[0].equals("POST") && first[1].equals("/v1/chat/completions"))) {
                send(out, 404, error("首版支持 /v1/models 和 /v1/chat/completions"));
                return;
            }
            if (headers.containsKey("transfer-encoding")) { send(out, 400, error("不支持分块请求体")); return; }
            // A non-numeric length throws NumberFormatException, which the catch reports as a 400.
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            // Allowed body size is 1..131072 bytes; a missing header counts as 0 and is refused.
            if (length < 1 || length > 131072) { send(out, 413, error("请求体过大或为空")); return; }
            byte[] body = new byte[length];
            int got = 0;
            // read may return fewer bytes than asked, so it loops until the whole body has
            // arrived.
            while (got < length) {
                int read = in.read(body, got, length - got);
                if (read < 0) throw new EOFException();
                got += read;
            }
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (engine.loaded.isEmpty() || !request.optString("model").equals(engine.loaded)) { send(out, 409, error("请在手机界面加载请求中的模型")); return; }
            if (request.has("tools") || request.has("functions")) { send(out, 400, error("首版不支持工具调用")); return; }
            JSONArray messages = request.getJSONArray("messages");
            if (messages.length() == 0) throw new IOException("消息不能为空");
            int chars = 0;
            for (int i = 0; i < messages.length(); i++) {
                JSONObject item = messages.getJSONObject(i);
                // getString throws JSONException when role or content is missing, which also ends
                // as a 400.
                if (!Arrays.asList("user", "system", "assistant").contains(item.getString("role"))) throw new IOException("不支持的消息角色");
                chars += item.getString("content").length();
            }
            // Counts characters over all messages, e.g. two 2500-character messages total 5000 and
            // are refused.
            if (chars > 4000) throw new IOException("首版对话请控制在4000字符内");
            // Atomic claim; a second request gets 409 and, with claimed still false, never
            // releases the first request's claim.
            if (!engine.busy.compareAndSet(false, true)) { send(out, 409, error("推理引擎正在使用中")); return; }
            claimed = true;
            engine.cancelled = false;
            int maxTokens = request.optInt("max_tokens", 256);
            String id = "chatcmpl-" + UUID.randomUUID();
            boolean stream = request.optBoolean("stream", false);
            StringBuilder all = new StringBuilder();
            // Headers go out before generation and responded is set, so a later failure does not
            // write a JSON error into an open stream.
            if (stream) {
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream; charset=utf-8\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                responded = true;
                out.flush();
            }
            Map<String,Object> result = engine.generate(messages, maxTokens, token -> {
                all.append(token);
                if (stream) {
                    JSONObject delta = new JSONObject().put("index", 0).put("delta", new JSONObject().put("content", token)).put("finish_reason", JSONObject.NULL);
                    out.write(("data: " + new JSONObject().put("id", id).put("object", "chat.completion.chunk").put("model", engine.loaded).put("choices", new JSONArray().put(delta)) + "\n\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            });
            int reply = ((Number) result.getOrDefault("decode_len", 0)).intValue();
            // Reports "length" when the decoded count reaches min(512, max(1, maxTokens)):
            // maxTokens 256 with 256 tokens gives "length"; maxTokens 1000 needs 512; maxTokens 0
            // needs only 1.
            String finish = reply >= Math.min(512, Math.max(1, maxTokens)) ? "length" : "stop";
            if (stream) {
                JSONObject choice = new JSONObject().put("index", 0).put("delta", new JSONObject()).put("finish_reason", finish);
                // Final chunk carries an empty delta with the finish reason, then the [DONE]
                // marker ends the stream.
                out.write(("data: " + new JSONObject().put("id", id).put("object", "chat.completion.chunk").put("choices", new JSONArray().put(choice)) + "\n\n" + "data: [DONE]\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } else {
                JSONObject choice = new JSONObject().put("index", 0).put("message", new JSONObject().put("role", "assistant").put("content", all.toString())).put("finish_reason", finish);
                send(out, 200, new JSONObject().put("id", id).put("object", "chat.completion").put("model", engine.loaded).put("choices", new JSONArray().put(choice)));
            }
        } catch (Exception e) {
            if (claimed) engine.cancel();
            if (!responded) {
                // Every failure before a response is reported as 400; a null message becomes the
                // text "null".
                try { send(socket.getOutputStream(), 400, error(String.valueOf(e.getMessage()))); } catch (Exception ignored) {}
            }
        } finally {
            // Releases busy only for the request that claimed it.
            if (claimed) engine.busy.set(false);
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message).put("type", "microai_error"));
    }

    /**
     * Content-Length counts UTF-8 bytes rather than characters, since the messages hold multibyte
     * text; Connection: close matches handle closing the socket after one request.
     */
    private static void send(OutputStream out, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + " Response\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(bytes);
        out.flush();
    }
}
