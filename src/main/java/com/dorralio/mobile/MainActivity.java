/*
 * Builds the launcher screen and keeps each model row's label in step with the disk, the download
 * threads and the shared engine. Each catalog row registers its label in states, and show()
 * recomputes that label from repo and engine.loaded whenever it is given no message. Download taps
 * go through transfers, so a second tap on the same model cancels the running Transfer instead of
 * starting another. Worker threads never touch views: every label change is posted with
 * runOnUiThread, so states is only used on the main thread.
 */
package com.dorralio.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher screen, built in code: the device, the local API with its key and switch, and each
 * catalog model with download / pause, load and delete. Downloads and loads run on worker threads,
 * since MnnRuntime refuses the main thread, and report back with runOnUiThread.
 */
public class MainActivity extends Activity {
    private MicroApp app;
    private TextView address;
    /**
     * Label of each catalog row, in catalog order; show() looks a row up by the same model object
     * that row() stored.
     */
    private final Map<JSONObject, TextView> states = new LinkedHashMap<>();
    /**
     * The running download of each model id; a paused one stays here until its thread ends, so a
     * second tap cannot start another download over the same partial files.
     */
    private final Map<String, Transfer> transfers = new ConcurrentHashMap<>();

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        app = (MicroApp) getApplication();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: density 2.0 gives 32 px of padding on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.addView(text(device()));
        address = text(app.api.address());
        root.addView(address);
        TextView key = text("API Key：" + app.api.key);
        key.setTextIsSelectable(true);
        root.addView(key);
        // The label offers the opposite of the current state, read from port; toggleApi reads port
        // again after each tap.
        root.addView(button(app.api.port > 0 ? "关闭服务" : "开启服务", this::toggleApi));
        for (JSONObject model : app.repo.models) root.addView(row(model));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    private String device() {
        String text;
        try {
            JSONObject device = app.repo.device();
            // JSONArray.join quotes each string, so the quotes are stripped:
            // ["arm64-v8a","armeabi-v7a"] shows as arm64-v8a, armeabi-v7a. Any failure while
            // reading or formatting turns into the failure line below.
            text = "设备：" + device.getString("model") + "\nAndroid " + device.getString("android") +
                    "\nABI：" + device.getJSONArray("abis").join(", ").replace("\"", "") +
                    "\n内存：" + gb(device.getLong("memoryBytes")) + "，可用 " + gb(device.getLong("availableBytes")) +
                    "\n可用存储：" + gb(device.getLong("diskFreeBytes")) + "\n引擎：" + device.getString("engine");
        } catch (Exception e) {
            text = "设备信息读取失败：" + e.getMessage();
        }
        return app.repo.arm64() ? text : text + "\n警告：本机不是 ARM64 设备，无法加载模型";
    }

    private static String gb(long bytes) {
        // Decimal gigabytes with a dot in any locale: 3500000000 bytes shows as 3.5 GB.
        return String.format(Locale.ROOT, "%.1f GB", bytes / 1e9);
    }

    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        return view;
    }

    private Button button(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * The button label is read from port after the attempt, so it matches whatever state start or
     * stop left, including after a failed start.
     */
    private void toggleApi(View view) {
        try {
            if (app.api.port > 0) app.api.stop(); else app.api.start();
            address.setText(app.api.address());
        } catch (IOException e) {
            address.setText("服务开启失败：" + e.getMessage());
        }
        ((Button) view).setText(app.api.port > 0 ? "关闭服务" : "开启服务");
    }

    private View row(JSONObject model) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        TextView state = text("");
        // The label must be in states before show runs, since show fetches it from there.
        states.put(model, state);
        show(model, null);
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(button("下载", view -> download(model, (Button) view)));
        buttons.addView(button("加载", view -> load(model)));
        buttons.addView(button("删除", view -> delete(model)));
        row.addView(state);
        row.addView(buttons);
        return row;
    }

    /**
     * Shows message, or else the state read from the disk and the engine: a partial download
     * left in the staging folder counts as paused.
     */
    private void show(JSONObject model, String message) {
        String id = model.optString("id");
        if (message == null) {
            // list() is null when the staging folder does not exist; a finished install wins over
            // leftover partials, and a non-empty staging folder without one reads as paused.
            String[] partial = app.repo.stage(model).list();
            message = app.repo.ready(model) ? (app.engine.loaded.equals(id) ? "已加载" : "已下载")
                    : partial != null && partial.length > 0 ? "已暂停" : "未下载";
        }
        states.get(model).setText(id + "  " + message);
    }

    private void download(JSONObject model, Button button) {
        String id = model.optString("id");
        Transfer running = transfers.get(id);
        // A tap while running acts as pause: it only cancels, and the worker thread resets the
        // button and label when it ends.
        if (running != null) {
            running.cancel();
            return;
        }
        Transfer transfer = new Transfer();
        // Registered before the thread starts, so a second tap, handled on the main thread,
        // already sees it.
        transfers.put(id, transfer);
        button.setText("暂停");
        new Thread(() -> {
            String message = null;
            try {
                fetch(model, transfer);
            } catch (Exception e) {
                // A cancelled transfer's exception is dropped, so show re-reads the disk and lands
                // on the paused label while partial files remain.
                if (!transfer.cancelled()) message = e.getMessage();
            }
            // Removed before posting to the main thread, so once the button reads download again a
            // tap starts a fresh transfer.
            transfers.remove(id);
            String result = message;
            runOnUiThread(() -> {
                button.setText("下载");
                show(model, result);
            });
        }, "microai-download").start();
    }

    /**
     * Fetches every file through the staging folder, then records the revision in installed.json,
     * which makes repo.ready true.
     */
    private void fetch(JSONObject model, Transfer transfer) throws Exception {
        File dir = app.repo.dir(model);
        File stage = app.repo.stage(model);
        dir.mkdirs();
        stage.mkdirs();
        JSONArray files = model.getJSONArray("files");
        long total = 0;
        for (int index = 0; index < files.length(); index++) total += files.getJSONObject(index).getLong("bytes");
        long done = 0;
        for (int index = 0; index < files.length(); index++) {
            JSONObject item = files.getJSONObject(index);
            String name = item.getString("name");
            // Effectively final copies for the progress callback: with files of 100 and 300 bytes,
            // all is 400, and 100 bytes into the second file shows (100 + 100) * 100 / 400 = 50%.
            long before = done, all = total;
            transfer.fetch(new URL(item.getString("url")), Repo.file(stage, name), Repo.file(dir, name),
                    item.getLong("bytes"), item.getString("sha256"), received -> {
                        String state = "下载中 " + (before + received) * 100 / all + "%";
                        runOnUiThread(() -> show(model, state));
                    });
            done += item.getLong("bytes");
        }
        // Written only after every file's fetch has returned, so an interrupted or failed download
        // leaves no revision record.
        Repo.write(new File(dir, "installed.json"), new JSONObject().put("revision", model.getString("revision")).toString());
    }

    private void load(JSONObject model) {
        show(model, "加载中");
        new Thread(() -> {
            String message = null;
            try {
                app.engine.load(model);
            } catch (Exception e) {
                message = e.getMessage();
            }
            String result = message;
            runOnUiThread(() -> {
                // Every row is refreshed because loading changes engine.loaded, which can turn
                // another row from loaded back to downloaded; an error then replaces this row's
                // label.
                for (JSONObject each : states.keySet()) show(each, null);
                if (result != null) show(model, result);
            });
        }, "microai-load").start();
    }

    private void delete(JSONObject model) {
        try {
            // Runs on the main thread; a failure shows its message in the row instead of the
            // recomputed state.
            app.repo.delete(model);
            show(model, null);
        } catch (IOException e) {
            show(model, e.getMessage());
        }
    }
}
