/*
 * Checks under Robolectric that MnnRuntime refuses to load on the main thread or on a non-ARM64
 * device, and that chat clamps the requested max tokens. Each load copies the demo config into the
 * test's temporary folder. Work that must run off the main thread goes through onWorker. The first
 * assertion calls load directly so that it stays on the test thread.
 */
package com.dorralio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MnnRuntimeTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final MnnRuntime runtime = new MnnRuntime();

    private static <T> T onWorker(Callable<T> work) throws Exception {
        try {
            return Executors.newSingleThreadExecutor().submit(work).get();
        } catch (ExecutionException e) {
            // Rethrows the task's own exception instead of the ExecutionException wrapper, so
            // assertThrows and getMessage see what MnnRuntime threw.
            throw (Exception) e.getCause();
        }
    }

    private Void load() throws Exception {
        File dir = folder.getRoot();
        Files.copy(new File("stubs/host/models/demo-chat-64k/config.json").toPath(), new File(dir, "config.json").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        runtime.load(dir, new File(folder.getRoot(), "mmap"), 8);
        return null;
    }

    @Test
    public void refusesMainThreadAndOtherAbis() throws Exception {
        assertEquals("请在工作线程调用推理SDK", assertThrows(IllegalStateException.class, this::load).getMessage());
        ShadowBuild.setSupportedAbis(new String[] {"armeabi-v7a"});
        assertEquals("MNN运行时需要ARM64", assertThrows(Exception.class, () -> onWorker(this::load)).getMessage());
    }

    @Test
    public void clampsMaxTokensToOneThroughFiveTwelve() throws Exception {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        onWorker(this::load);
        JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user").put("content", "字".repeat(600)));
        // The stub session sends min(max new tokens, reply length) characters, and this listener
        // never stops it early. The 600-character text is longer than 512, so decode_len shows the
        // clamp: 0 becomes 1 and 1000 becomes 512.
        assertEquals(1, onWorker(() -> runtime.chat(messages, 0, text -> false)).get("decode_len"));
        assertEquals(512, onWorker(() -> runtime.chat(messages, 1000, text -> false)).get("decode_len"));
    }
}
