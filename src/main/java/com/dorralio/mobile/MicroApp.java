/*
 * Builds the shared Repo, Engine and LocalApi once at process start, in that order since each
 * takes the earlier ones, and turns any failure into an IllegalStateException.
 */
package com.dorralio.mobile;

import android.app.Application;

public class MicroApp extends Application {
    public Repo repo;
    public Engine engine;
    public LocalApi api;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            repo = new Repo(this);
            engine = new Engine(repo);
            api = new LocalApi(this, engine, repo);
        } catch (Exception e) {
            throw new IllegalStateException("本地目录初始化失败", e);
        }
    }
}
