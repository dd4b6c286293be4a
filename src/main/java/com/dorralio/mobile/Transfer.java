/*
 * Downloads one file into a partial file, resuming with an HTTP Range request when part of it
 * already exists, and moves it into place only after its size and SHA-256 match the expected
 * values. fetch first reuses a valid final file or a complete partial file. Otherwise it follows
 * redirects for up to six responses, checks the status, Content-Range and Content-Length against
 * the expected size, and streams the body while reporting progress. cancel, called from another
 * thread, sets a flag the download loop checks and disconnects the current connection to unblock a
 * pending read.
 */
package com.dorralio.mobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

public final class Transfer {
    /**
     * Receives the total number of bytes in the partial file so far, not a delta; throwing from it
     * aborts the download.
     */
    public interface Progress { void update(long received) throws IOException; }

    /**
     * Holds the connection in use so that cancel can disconnect it from another thread; cleared
     * when fetch finishes.
     */
    private volatile HttpURLConnection active;
    /**
     * Never reset, so once cancelled this instance rejects every later fetch that reaches the
     * connection step.
     */
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
        HttpURLConnection current = active;
        if (current != null) current.disconnect();
    }

    public boolean cancelled() { return cancelled; }

    public static String sha(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[256 * 1024];
            int size;
            while ((size = input.read(buffer)) != -1) digest.update(buffer, 0, size);
        }
        StringBuilder hex = new StringBuilder();
        // Masking with 255 makes each byte unsigned, giving 64 lowercase hex digits, the form
        // fetch requires of the expected hash.
        for (byte value : digest.digest()) hex.append(String.format("%02x", value & 255));
        return hex.toString();
    }

    public static boolean valid(File file, long bytes, String expected) throws Exception {
        // Size is checked first, so a file of the wrong length is rejected without hashing it.
        return file.isFile() && file.length() == bytes && sha(file).equals(expected);
    }

    public void fetch(URL remote, File partial, File finalFile, long bytes, String expected,
               Progress progress) throws Exception {
        // Public callers cannot enable plain-HTTP loopback; only the package-private overload can.
        fetch(remote, partial, finalFile, bytes, expected, progress, false);
    }

    void fetch(URL remote, File partial, File finalFile, long bytes, String expected,
               Progress progress, boolean allowCleartextLoopback) throws Exception {
        // The hash must be exactly 64 lowercase hex digits, so an uppercase hash is rejected up
        // front rather than never matching.
        if (bytes < 1 || !expected.matches("[a-f0-9]{64}")) throw new IOException("模型清单无效");
        if (valid(finalFile, bytes, expected)) {
            progress.update(bytes);
            return;
        }
        // An existing final file that failed validation is removed so the move below can put the
        // new file in its place.
        if (finalFile.exists() && !finalFile.delete()) throw new IOException("无法替换损坏文件");
        // A partial longer than expected cannot be resumed, so it is discarded and the offset
        // becomes zero.
        if (partial.length() > bytes && !partial.delete()) throw new IOException("无法重置下载片段");
        // A partial of exactly the expected size is either promoted without any network request or
        // deleted and downloaded again.
        if (partial.length() == bytes) {
            if (valid(partial, bytes, expected)) {
                move(partial, finalFile);
                progress.update(bytes);
                return;
            }
            partial.delete();
        }
        long offset = partial.length();
        HttpURLConnection connection = null;
        URL source = remote;
        try {
            for (int redirect = 0; redirect < 6; redirect++) {
                boolean allowedLoopback = allowCleartextLoopback &&
                        source.getProtocol().equals("http") &&
                        source.getHost().equals("127.0.0.1");
                if (!source.getProtocol().equals("https") && !allowedLoopback)
                    throw new IOException("只允许 HTTPS 模型下载");
                if (cancelled) throw new InterruptedIOException("下载已暂停");
                connection = (HttpURLConnection) source.openConnection();
                active = connection;
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                // Redirects are followed by hand so that each target passes the scheme check and
                // the number of hops stays limited.
                connection.setInstanceFollowRedirects(false);
                // Request the raw bytes so lengths and ranges match the manifest.
                connection.setRequestProperty("Accept-Encoding", "identity");
                // Example: a 400-byte partial of a 1000-byte file sends bytes=400-.
                if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
                int response = connection.getResponseCode();
                if (response == 301 || response == 302 || response == 303 ||
                    response == 307 || response == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("下载重定向无目标");
                    // Relative Location values are resolved against the current URL.
                    source = new URL(source, location);
                    connection.disconnect();
                    continue;
                }
                break;
            }
            if (connection == null) throw new IOException("无法连接下载源");
            // Past the redirect limit, the last redirect response is reported here.
            int response = connection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                // A 200 means the server ignored the Range header and is sending the whole file,
                // so writing restarts from zero and the output stream below truncates the partial.
                offset = 0;
            } else if (response == HttpURLConnection.HTTP_PARTIAL) {
                String range = connection.getHeaderField("Content-Range");
                // Continuing the example, the header must read like bytes 400-999/1000; a
                // different start or total length fails.
                if (range == null || !range.matches("bytes " + offset + "-[0-9]+/" + bytes))
                    throw new IOException("断点响应与清单不一致");
            } else throw new IOException("模型源返回 HTTP " + response);
            long length = connection.getContentLengthLong();
            // An unknown length (-1) is accepted; otherwise it must equal the remaining bytes, 600
            // in the example.
            if (length >= 0 && length != bytes - offset)
                throw new IOException("模型文件长度与清单不一致");
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(partial, offset > 0)) {
                byte[] buffer = new byte[64 * 1024];
                int size;
                // Progress starts at the resumed offset, so a resumed download does not report
                // zero first.
                progress.update(offset);
                while ((size = input.read(buffer)) != -1) {
                    if (cancelled) throw new InterruptedIOException("下载已暂停");
                    offset += size;
                    // Checked before writing, so the partial file never grows past the expected
                    // size.
                    if (offset > bytes) throw new IOException("文件超过清单大小");
                    output.write(buffer, 0, size);
                    progress.update(offset);
                }
            }
            // A short body keeps the partial file so a later call can resume from its length.
            if (partial.length() != bytes) throw new IOException("下载未完成，可继续下载");
            if (!valid(partial, bytes, expected)) {
                // A full-size file with the wrong hash is deleted, because resuming it could never
                // correct it.
                partial.delete();
                throw new IOException("文件校验失败，请重新下载");
            }
            move(partial, finalFile);
        } finally {
            // Runs on success and on failure, and clearing active stops a later cancel from
            // disconnecting a finished connection.
            if (connection != null) connection.disconnect();
            active = null;
        }
    }

    private static void move(File source, File target) throws IOException {
        // ATOMIC_MOVE makes the file appear at the target in one step; if the filesystem cannot
        // move it atomically, Files.move throws instead.
        Files.move(source.toPath(), target.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
