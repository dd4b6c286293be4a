package com.dorralio.mobile;

import com.dorralio.sdk.MnnRuntime;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The one shared inference engine: a single MnnRuntime, the id of the model loaded into it, and the
 * busy claim that LocalApi takes around each generation.
 */
public final class Engine {
    public interface Tokens { void accept(String token) throws Exception; }

    private final Repo repo;
    private final MnnRuntime runtime = new MnnRuntime();
    /**
     * The loaded model's id, "" while none is loaded.
     */
    public volatile String loaded = "";
    public final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Set by cancel() and cleared by the request that claims busy; it also stops a generation whose
     * cancel came before MnnRuntime.chat reset its own flag.
     */
    public volatile boolean cancelled;

    public Engine(Repo repo) { this.repo = repo; }

    /**
     * Must run on a worker thread. A failed load leaves no model loaded, since MnnRuntime.load
     * releases the previous one first.
     */
    public void load(JSONObject model) throws Exception {
        repo.verify(model);
        loaded = "";
        runtime.load(repo.dir(model), new File(repo.context.getCacheDir(), "mmap"),
                Runtime.getRuntime().availableProcessors());
        loaded = model.getString("id");
    }

    public void cancel() {
        cancelled = true;
        runtime.cancel();
    }

    public Map<String, Object> generate(JSONArray messages, int maxTokens, Tokens tokens) throws Exception {
        return runtime.chat(messages, maxTokens, text -> {
            tokens.accept(text);
            return cancelled;
        });
    }
}
