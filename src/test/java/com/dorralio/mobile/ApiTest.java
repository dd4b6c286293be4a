/*
 * Drives the local API end to end: setup downloads and loads a model through the screen and
 * switches the service on, then each test writes raw HTTP/1.1 over a socket to the shown address.
 * Replies are parsed by hand, the status from the first line and the body after the first blank
 * line. The tests expect the loaded model to answer with the user's question, one token per
 * character, so cut and streamed replies are compared with prefixes of QUESTION.
 */
package com.dorralio.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private static final String MODEL = "demo-chat-64k";
    private static final String QUESTION = "你好，请介绍一下本机模型";
    private MicroApp app;

    /** Downloads, loads and serves the model the way its user does on the screen. */
    @Before
    public void serve() throws Exception {
        Activity screen = Phone.open();
        app = Phone.app();
        Phone.tap(screen, MODEL, "下载");
        Phone.await(screen, MODEL, "已下载");
        Phone.tap(screen, MODEL, "加载");
        Phone.await(screen, MODEL, "已加载");
        Phone.tap(screen, null, "开启服务");
    }

    @After
    public void stop() { app.api.stop(); }

    /** Connects to the address the app shows and sends one request; the caller reads the reply. */
    private Socket send(String head, String body) throws Exception {
        URI address = URI.create(app.api.address());
        Socket socket = new Socket(address.getHost(), address.getPort());
        byte[] bytes = body.getBytes(UTF_8);
        // Content-Length is always sent, so a GET with an empty body carries Content-Length: 0;
        // the blank line after it ends the headers.
        socket.getOutputStream().write((head + "\r\nContent-Length: " + bytes.length + "\r\n\r\n").getBytes(UTF_8));
        socket.getOutputStream().write(bytes);
        return socket;
    }

    private String call(String head, String body) throws Exception {
        // readAllBytes returns only when the server closes the connection, so this relies on one
        // reply per connection.
        try (Socket socket = send(head, body)) {
            return new String(socket.getInputStream().readAllBytes(), UTF_8);
        }
    }

    private String chatHead() { return "POST /v1/chat/completions HTTP/1.1\r\nAuthorization: Bearer " + app.api.key; }

    private String chat(String json) throws Exception { return call(chatHead(), json); }

    /**
     * extra is spliced in before the closing brace and must start with a comma, e.g.
     * ,"max_tokens":3.
     */
    private static String request(String extra) {
        return "{\"model\":\"" + MODEL + "\",\"messages\":[{\"role\":\"system\",\"content\":\"简短回答\"}," +
                "{\"role\":\"user\",\"content\":\"" + QUESTION + "\"}]" + extra + "}";
    }

    /**
     * HTTP/1.1 200 OK splits into three tokens, and the second, 200, is the status.
     */
    private static int status(String response) { return Integer.parseInt(response.split(" ")[1]); }

    private static String body(String response) { return response.substring(response.indexOf("\r\n\r\n") + 4); }

    private static JSONObject choice(String json) throws Exception {
        return new JSONObject(json).getJSONArray("choices").getJSONObject(0);
    }

    @Test
    public void modelsListsLoadedModel() throws Exception {
        String response = call("GET /v1/models HTTP/1.1\r\nAuthorization: Bearer " + app.api.key, "");
        assertEquals(200, status(response));
        assertEquals(MODEL, new JSONObject(body(response)).getJSONArray("data").getJSONObject(0).getString("id"));
    }

    @Test
    public void chatReturnsWholeReply() throws Exception {
        JSONObject whole = choice(body(chat(request(""))));
        assertEquals(QUESTION, whole.getJSONObject("message").getString("content"));
        assertEquals("stop", whole.getString("finish_reason"));
        // With max_tokens 3 the reply is expected to be the first three characters, ending for
        // length.
        JSONObject cut = choice(body(chat(request(",\"max_tokens\":3"))));
        assertEquals(QUESTION.substring(0, 3), cut.getJSONObject("message").getString("content"));
        assertEquals("length", cut.getString("finish_reason"));
    }

    @Test
    public void streamSendsChunksFinishAndDone() throws Exception {
        String response = chat(request(",\"stream\":true"));
        assertTrue(response.contains("Content-Type: text/event-stream"));
        // Events are separated by blank lines and each starts with data: and a space, six
        // characters; the last two are the finish chunk and [DONE], so only the ones before them
        // carry content.
        String[] events = body(response).split("\n\n");
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < events.length - 2; index++)
            text.append(choice(events[index].substring(6)).getJSONObject("delta").getString("content"));
        assertEquals(QUESTION, text.toString());
        assertEquals("stop", choice(events[events.length - 2].substring(6)).getString("finish_reason"));
        assertEquals("data: [DONE]", events[events.length - 1]);
    }

    @Test
    public void refusals() throws Exception {
        assertEquals(401, status(call("GET /v1/models HTTP/1.1", "")));
        assertEquals(401, status(call("GET /v1/models HTTP/1.1\r\nAuthorization: Bearer " + "0".repeat(64), "")));
        // An Origin header is refused with 403 even with the right key.
        assertEquals(403, status(call("GET /v1/models HTTP/1.1\r\nOrigin: http://localhost\r\nAuthorization: Bearer " + app.api.key, "")));
        assertEquals(404, status(call("GET /v1/embeddings HTTP/1.1\r\nAuthorization: Bearer " + app.api.key, "")));
        // Naming a catalog model other than the loaded one is expected to give 409.
        assertEquals(409, status(chat(request("").replace(MODEL, "demo-chat-2m"))));
        assertEquals(413, status(chat("")));
        assertEquals(400, status(chat(request(",\"tools\":[]"))));
        assertEquals(400, status(chat(request("").replace("system", "tool"))));
        assertEquals(400, status(chat(request("").replace(QUESTION, "长".repeat(4001)))));
        // Claiming busy by hand makes the next chat meet a generation already in progress, refused
        // with 409.
        app.engine.busy.set(true);
        assertEquals(409, status(chat(request(""))));
    }

    @Test
    public void stopCancelsStreamingReply() throws Exception {
        // Another generation holds the runtime, so the API's reply is streaming but waits for it.
        CountDownLatch holding = new CountDownLatch(1), release = new CountDownLatch(1);
        new Thread(() -> {
            try {
                // The callback blocks on the first token, so this generation holds the runtime
                // until release is counted down.
                app.engine.generate(new JSONArray("[{\"role\":\"user\",\"content\":\"占用\"}]"), 8, token -> {
                    holding.countDown();
                    release.await();
                });
            } catch (Exception ignored) {}
        }).start();
        holding.await();
        try (Socket socket = send(chatHead(), request(",\"stream\":true"))) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
            assertEquals("HTTP/1.1 200 OK", reader.readLine());
            // Skips the remaining header lines up to the blank one.
            while (!reader.readLine().isEmpty()) {}
            // The service is stopped while the reply still waits, and only then is the holding
            // generation released; the streamed text must then end short of the full question.
            app.api.stop();
            release.countDown();
            StringBuilder text = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; )
                if (line.startsWith("data: {")) text.append(choice(line.substring(6)).getJSONObject("delta").optString("content"));
            assertTrue(text.length() < QUESTION.length());
        }
        // busy may clear only after the socket closed, so the main looper is run until it does.
        Phone.await(() -> !app.engine.busy.get());
        assertFalse(app.engine.busy.get());
    }
}
