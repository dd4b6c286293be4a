/*
 * Answers each test's request from a JDK HttpServer on the loopback address and records the Range
 * header the Transfer sent. fetch() passes DATA's length and SHA-256 with the loopback allowance
 * on, so each test chooses only the partial file's content and the server's reply. Each test then
 * checks which of the partial and target files remain.
 */
package com.dorralio.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Transfer's resume and refusal rules, over its package-private overload that allows plain http on
 * the loopback address.
 */
public class TransferTest {
    /**
     * Fourteen characters of three UTF-8 bytes each, repeated 40 times: 1680 bytes.
     */
    private static final byte[] DATA = "本机模型文件，分段续传校验。".repeat(40).getBytes(UTF_8);
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private interface Reply { void send(HttpExchange exchange) throws IOException; }
    private HttpServer server;
    /**
     * Set by the test thread and read on the server's handler thread, hence volatile; range flows
     * the other way.
     */
    private volatile Reply reply;
    private volatile String range;
    private File partial, target;

    @Before
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        server.createContext("/", exchange -> {
            range = exchange.getRequestHeaders().getFirst("Range");
            reply.send(exchange);
            exchange.close();
        });
        server.start();
        partial = new File(folder.getRoot(), "model.part");
        target = new File(folder.getRoot(), "model.weight");
    }

    @After
    public void stop() { server.stop(0); }

    private URL url(String host) throws IOException {
        return new URL("http", host, server.getAddress().getPort(), "/model.weight");
    }

    /**
     * Passing the body length fixes Content-Length before the body is written; a null contentRange
     * sends no Content-Range.
     */
    private static void send(HttpExchange exchange, int status, String contentRange, byte[] body) throws IOException {
        if (contentRange != null) exchange.getResponseHeaders().set("Content-Range", contentRange);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private void fetch() throws Exception {
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(DATA));
        new Transfer().fetch(url(HOST), partial, target, DATA.length, sha, received -> {}, true);
    }

    @Test
    public void resumesWithMatchingPartialContent() throws Exception {
        Files.write(partial.toPath(), Arrays.copyOf(DATA, 100));
        // With 100 bytes kept, the request must ask for bytes=100- and the reply covers bytes 100
        // to 1679 of 1680; the target must equal DATA and the partial be gone.
        reply = exchange -> send(exchange, 206, "bytes 100-" + (DATA.length - 1) + "/" + DATA.length,
                Arrays.copyOfRange(DATA, 100, DATA.length));
        fetch();
        assertEquals("bytes=100-", range);
        assertArrayEquals(DATA, Files.readAllBytes(target.toPath()));
        assertFalse(partial.exists());
    }

    @Test
    public void refusesContentRangeThatDoesNotMatch() throws Exception {
        Files.write(partial.toPath(), Arrays.copyOf(DATA, 100));
        // The reply claims to start at byte 0 while 100 were asked for, so it is refused and the
        // kept 100 bytes stay as they were.
        reply = exchange -> send(exchange, 206, "bytes 0-" + (DATA.length - 1) + "/" + DATA.length, DATA);
        assertEquals("断点响应与清单不一致", assertThrows(IOException.class, this::fetch).getMessage());
        assertEquals(100, partial.length());
    }

    @Test
    public void restartsFromZeroWhenRangeIsIgnored() throws Exception {
        // A 200 reply ignores the range, so the kept bytes must be discarded and the file written
        // from its start.
        Files.write(partial.toPath(), new byte[100]);
        reply = exchange -> send(exchange, 200, null, DATA);
        fetch();
        assertArrayEquals(DATA, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void deletesPartialWhenHashDiffers() throws Exception {
        byte[] wrong = DATA.clone();
        // One flipped bit keeps the length but changes the hash, and both files must then be
        // removed.
        wrong[7] ^= 1;
        reply = exchange -> send(exchange, 200, null, wrong);
        assertEquals("文件校验失败，请重新下载", assertThrows(IOException.class, this::fetch).getMessage());
        assertFalse(partial.exists() || target.exists());
    }

    @Test
    public void refusesPlainHttpAndRedirectToIt() throws Exception {
        IOException plain = assertThrows(IOException.class, () ->
                new Transfer().fetch(url(HOST), partial, target, DATA.length, "0".repeat(64), received -> {}));
        assertEquals("只允许 HTTPS 模型下载", plain.getMessage());
        reply = exchange -> {
            // Even with the allowance on, a redirect to a plain http URL naming localhost must be
            // refused, leaving no target file.
            exchange.getResponseHeaders().set("Location", url("localhost").toString());
            exchange.sendResponseHeaders(302, -1);
        };
        assertEquals("只允许 HTTPS 模型下载", assertThrows(IOException.class, this::fetch).getMessage());
        assertFalse(target.exists());
    }
}
