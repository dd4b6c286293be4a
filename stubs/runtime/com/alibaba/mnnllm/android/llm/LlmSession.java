package com.alibaba.mnnllm.android.llm;

import android.util.Pair;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the native on-device LLM session, an arm64 Android library that no registry serves
 * and that cannot run here. It holds only the members MnnRuntime calls. In place of a model it
 * answers with the last message's text, one character per callback, up to the max new tokens.
 */
public class LlmSession {
    public interface Listener { boolean onText(String text); }

    private int maxNewTokens;

    public long initNative(String configPath, List<String> history, String mergedConfig, String extraConfig) {
        if (!new File(configPath).isFile()) return 0;
        try {
            maxNewTokens = new JSONObject(mergedConfig).optInt("max_new_tokens", 256);
        } catch (Exception badConfig) {
            return 0;
        }
        return System.identityHashCode(this) | 1L;
    }

    public void updateMaxNewTokensNative(long pointer, int tokens) { maxNewTokens = tokens; }

    /**
     * Stops early when the listener returns true. decode_len counts the characters sent.
     */
    public Map<String, Object> submitFullHistoryNative(long pointer, List<Pair<String, String>> history, Listener listener) {
        String reply = history.get(history.size() - 1).second;
        int sent = 0;
        while (sent < Math.min(maxNewTokens, reply.length())) {
            if (listener.onText(reply.substring(sent, ++sent))) break;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("decode_len", sent);
        return result;
    }

    public void releaseNative(long pointer) {}
}
