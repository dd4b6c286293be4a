/*
 * Drives MainActivity through its buttons and checks both the labels and what Repo and the engine
 * hold afterwards. Downloads and loads run on worker threads, so those steps wait on the row label
 * with Phone.await; delete and the API switch run on the main thread and are checked right after
 * the tap.
 */
package com.dorralio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private static final String SMALL = "demo-chat-64k";
    private MicroApp app;
    private Activity screen;

    @Before
    public void open() throws Exception {
        screen = Phone.open();
        app = Phone.app();
    }

    private void download(String id) throws Exception {
        Phone.tap(screen, id, "下载");
        Phone.await(screen, id, "已下载");
    }

    @Test
    public void showsDeviceApiAndModels() throws Exception {
        String shown = Phone.find(screen.getWindow().getDecorView(), "设备：").getText().toString();
        // Phone.open reports an arm64 ABI, so the device text lists it and carries no warning.
        assertTrue(shown.contains("arm64-v8a") && !shown.contains("警告"));
        Phone.find(screen.getWindow().getDecorView(), "API Key：" + app.api.key);
        Phone.find(screen.getWindow().getDecorView(), app.api.address());
        for (JSONObject model : app.repo.models) assertEquals("未下载", Phone.state(screen, model.getString("id")));
        // device() reads the ABI when the screen is built, so a fresh activity is needed to show
        // the warning.
        ShadowBuild.setSupportedAbis(new String[] {"armeabi-v7a"});
        Activity old = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Phone.find(old.getWindow().getDecorView(), "设备：").getText().toString().contains("警告"));
    }

    @Test
    public void downloadInstallsVerifiedModel() throws Exception {
        download(SMALL);
        JSONObject model = app.repo.find(SMALL);
        assertTrue(app.repo.ready(model));
        app.repo.verify(model);
    }

    @Test
    public void pauseKeepsPartialAndResumes() throws Exception {
        JSONObject model = app.repo.find("demo-chat-2m");
        File partial = new File(app.repo.stage(model), "model.weight");
        Phone.tap(screen, "demo-chat-2m", "下载");
        // Waits until the staging file has grown, so the pause lands in the middle of the
        // download.
        Phone.await(() -> partial.length() > 0);
        // While the transfer runs, the download button carries the pause label.
        Phone.tap(screen, "demo-chat-2m", "暂停");
        Phone.await(screen, "demo-chat-2m", "已暂停");
        long kept = partial.length();
        // Some bytes kept, fewer than 2097152, and not ready: the pause left only a partial file.
        assertTrue(kept > 0 && kept < 2097152 && !app.repo.ready(model));
        // Tapping download again must still end in an install that passes verify.
        download("demo-chat-2m");
        app.repo.verify(model);
    }

    @Test
    public void loadsDownloadedModel() throws Exception {
        download(SMALL);
        Phone.tap(screen, SMALL, "加载");
        Phone.await(screen, SMALL, "已加载");
        assertEquals(SMALL, app.engine.loaded);
    }

    @Test
    public void loadWithoutDownloadShowsWhy() throws Exception {
        Phone.tap(screen, SMALL, "加载");
        // Engine.load runs repo.verify first, so its message replaces the row label and loaded is
        // never set.
        Phone.await(screen, SMALL, "请先完成模型下载");
        assertEquals("", app.engine.loaded);
    }

    @Test
    public void deleteRemovesModel() throws Exception {
        download(SMALL);
        JSONObject model = app.repo.find(SMALL);
        Phone.tap(screen, SMALL, "删除");
        // Delete runs on the main thread, so the label is already updated without waiting.
        assertEquals("未下载", Phone.state(screen, SMALL));
        assertFalse(app.repo.ready(model) || app.repo.dir(model).exists() || app.repo.stage(model).exists());
    }

    @Test
    public void apiSwitchFollowsAddress() throws Exception {
        Phone.tap(screen, null, "开启服务");
        // The service binds the loopback address on some port, and the screen shows that same
        // address.
        assertTrue(app.api.address().startsWith("http://127.0.0.1:"));
        Phone.find(screen.getWindow().getDecorView(), app.api.address());
        Phone.tap(screen, null, "关闭服务");
        assertEquals("服务未开启", app.api.address());
        Phone.find(screen.getWindow().getDecorView(), "服务未开启");
    }
}
