/*
 * Runs a local LLM through a native MNN session: load reads the model's config.json, forces the
 * CPU backend, thread and token settings, and keeps the native handle; chat checks the messages,
 * submits the whole history and streams text to a callback; close frees the handle. load, chat and
 * close are synchronized and throw on the main thread, while cancel is not synchronized and works
 * from another thread through a volatile flag. load must succeed before chat.
 */
package com.dorralio.sdk;

import android.os.Build;
import android.os.Looper;
import android.util.Pair;

import com.alibaba.mnnllm.android.llm.LlmSession;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MNN端侧LLM运行时。
 */
public final class MnnRuntime implements AutoCloseable {

    /**
     * Returning true stops generation; a thrown exception also stops it and is rethrown by chat.
     */
    public interface Stream {
        boolean onText(String text) throws Exception;
    }

    private LlmSession session;
    /**
     * Zero means no model is loaded, so chat refuses to run.
     */
    private long pointer;
    private volatile boolean cancelled;

    private void worker() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("请在工作线程调用推理SDK");
        }
    }

    public synchronized void load(File modelDir, File mmapDir, int threads) throws Exception {
        worker();
        if (!Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a")) {
            throw new IOException("MNN运行时需要ARM64");
        }
        // Frees any earlier session first; if initNative then returns 0, pointer stays 0.
        close();
        File configFile = new File(modelDir, "config.json");
        JSONObject config = new JSONObject(new String(Files.readAllBytes(configFile.toPath()), "UTF-8"));
        config.put("backend_type", "cpu");
        // Clamped to 1..4, so 8 becomes 4 and 0 becomes 1.
        config.put("thread_num", Math.max(1, Math.min(4, threads)));
        config.put("max_new_tokens", 256);
        mmapDir.mkdirs();
        JSONObject extra = new JSONObject()
                .put("mmap_dir", mmapDir.getPath())
                .put("keep_history", false)
                .put("is_r1", false);
        session = new LlmSession();
        pointer = session.initNative(configFile.getPath(), new ArrayList<>(), config.toString(), extra.toString());
        if (pointer == 0) throw new IOException("MNN模型加载失败");
    }

    public synchronized Map<String, Object> chat(JSONArray messages, int maxTokens, final Stream stream) throws Exception {
        worker();
        if (pointer == 0) throw new IllegalStateException("请先加载模型");
        List<Pair<String, String>> history = new ArrayList<>();
        int chars = 0;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject item = messages.getJSONObject(i);
            String role = item.getString("role");
            String text = item.getString("content");
            if (!Arrays.asList("user", "system", "assistant").contains(role)) {
                throw new IllegalArgumentException("不支持的角色");
            }
            chars += text.length();
            // The total runs across all messages, so three 1500-char messages fail on the third
            // (4500).
            if (chars > 4000) throw new IllegalArgumentException("首版消息合计最多4000字符");
            history.add(new Pair<>(role, text));
        }
        if (history.isEmpty()) throw new IllegalArgumentException("消息不能为空");
        // Cleared per call, so a cancel issued before chat starts has no effect.
        cancelled = false;
        // Clamped to 1..512, so 1000 becomes 512.
        session.updateMaxNewTokensNative(pointer, Math.max(1, Math.min(512, maxTokens)));
        // A one-element array lets the lambda record an exception for rethrowing after the native
        // call returns.
        final Exception[] error = new Exception[1];
        Map<String, Object> result = session.submitFullHistoryNative(pointer, history, text -> {
            if (cancelled) return true;
            try {
                if (text != null && stream.onText(text)) cancelled = true;
            } catch (Exception ex) {
                error[0] = ex;
                cancelled = true;
            }
            // This return value is the stop signal passed back to the native session.
            return cancelled;
        });
        if (error[0] != null) throw error[0];
        return result == null ? new HashMap<>() : result;
    }

    public void cancel() { cancelled = true; }

    @Override
    public synchronized void close() {
        worker();
        // The guard makes a repeated close harmless.
        if (pointer != 0 && session != null) session.releaseNative(pointer);
        pointer = 0;
        session = null;
    }
}
