/*
 * Loads a catalog of model descriptions from the bundled catalog.json asset and gives each model
 * an install directory and a staging directory under the app's files directory, both named by the
 * id plus the first 12 characters of the revision. ready is a cheap check of the installed.json
 * marker and the file sizes, while verify adds a full SHA-256 check through Transfer.valid. The
 * static helpers restrict file names, read UTF-8 text and write it through a synced temporary
 * file. delete removes both directories of a model, and device reports hardware and storage
 * figures as JSON.
 */
package com.dorralio.mobile;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Repo {
    public final Context context;
    public final File installed;
    public final File staging;
    /**
     * Filled once by the constructor in catalog order; find returns the first entry whose id
     * matches, so a duplicate id later in the list is never reached.
     */
    public final List<JSONObject> models = new ArrayList<>();

    /**
     * A missing asset, malformed JSON or a catalog without a models array makes the constructor
     * throw.
     */
    public Repo(Context source) throws Exception {
        context = source.getApplicationContext();
        installed = new File(source.getFilesDir(), "models");
        staging = new File(source.getFilesDir(), "downloads");
        installed.mkdirs();
        staging.mkdirs();
        try (InputStream input = source.getAssets().open("catalog.json")) {
            JSONArray catalog = new JSONObject(readStream(input)).getJSONArray("models");
            for (int index = 0; index < catalog.length(); index++) {
                models.add(catalog.getJSONObject(index));
            }
        }
    }

    private static String readStream(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int size;
        while ((size = input.read(buffer)) != -1) output.write(buffer, 0, size);
        // All bytes are collected before decoding, so a multi-byte UTF-8 character split across
        // two 8192-byte reads still decodes correctly.
        return output.toString("UTF-8");
    }

    public JSONObject find(String id) {
        for (JSONObject model : models) if (model.optString("id").equals(id)) return model;
        // An unknown id, including null, gets an exception rather than a null result.
        throw new IllegalArgumentException("模型不在核验目录中");
    }

    public String key(JSONObject model) {
        // The revision must have at least 12 characters or substring throws, which includes a
        // missing revision, since optString gives an empty string; for id "tiny" and revision
        // "0123456789abcdef" the key is "tiny-0123456789ab".
        return model.optString("id") + "-" + model.optString("revision").substring(0, 12);
    }

    public File dir(JSONObject model) {
        return new File(installed, key(model));
    }

    public File stage(JSONObject model) {
        return new File(staging, key(model));
    }

    public boolean ready(JSONObject model) {
        try {
            File dir = dir(model);
            // Any failure here, such as no installed.json, bad JSON, a missing field or an unsafe
            // file name, falls through to the catch and reports not ready.
            JSONObject meta = new JSONObject(read(new File(dir, "installed.json")));
            if (!meta.getString("revision").equals(model.getString("revision"))) return false;
            JSONArray files = model.getJSONArray("files");
            for (int index = 0; index < files.length(); index++) {
                JSONObject item = files.getJSONObject(index);
                File file = file(dir, item.getString("name"));
                // Only existence and size are compared, so this stays cheap to call often; content
                // hashes are left to verify.
                if (!file.isFile() || file.length() != item.getLong("bytes")) return false;
            }
            return true;
        } catch (Exception failed) {
            return false;
        }
    }

    public void verify(JSONObject model) throws Exception {
        // The ready check runs first, so a missing or wrong-size file reports the download prompt
        // instead of a hash failure.
        if (!ready(model)) throw new IOException("请先完成模型下载");
        JSONArray files = model.getJSONArray("files");
        for (int index = 0; index < files.length(); index++) {
            JSONObject item = files.getJSONObject(index);
            File file = file(dir(model), item.getString("name"));
            if (!Transfer.valid(file, item.getLong("bytes"), item.getString("sha256")))
                throw new IOException("模型文件校验失败，请删除后重新下载：" + item.getString("name"));
        }
    }

    public static File file(File root, String name) throws IOException {
        // The pattern admits only letters, digits, dots, underscores and hyphens, so "a/b" or
        // "../x" fail on the slash; "." and ".." pass the pattern and are rejected separately.
        if (!name.matches("[A-Za-z0-9_.-]+") || name.equals(".") || name.equals(".."))
            throw new IOException("不安全的文件名");
        return new File(root, name);
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    public static void write(File file, String text) throws IOException {
        // The text is synced into a sibling .tmp file before the rename, so an interrupted write
        // leaves the target file as it was.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(text.getBytes("UTF-8"));
            output.getFD().sync();
        }
        if (!temp.renameTo(file)) throw new IOException("无法保存本地文件");
    }

    public void delete(JSONObject model) throws IOException {
        File dir = dir(model);
        // The id-revision key must resolve below the canonical
        // installed-models directory; reject paths that escape it.
        if (!dir.getCanonicalPath().startsWith(installed.getCanonicalPath() + File.separator))
            throw new IOException("无效目录");
        // Each directory is removed even if the other is absent, because remove skips paths that
        // do not exist.
        remove(dir);
        // Also delete a partially downloaded revision.
        remove(stage(model));
    }

    /**
     * Recurses depth-first so that a directory is emptied before its own delete; a path that does
     * not exist is skipped without error.
     */
    private void remove(File path) throws IOException {
        if (path.isDirectory()) {
            File[] children = path.listFiles();
            if (children != null) for (File child : children) remove(child);
        }
        if (path.exists() && !path.delete()) throw new IOException("文件删除失败");
    }

    public JSONObject device() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        JSONObject device = new JSONObject();
        device.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        device.put("android", Build.VERSION.RELEASE);
        device.put("abis", new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS)));
        device.put("memoryBytes", memory.totalMem);
        device.put("availableBytes", memory.availMem);
        // Free space is measured on the filesystem that holds the installed-models directory.
        device.put("diskFreeBytes", new StatFs(installed.getPath()).getAvailableBytes());
        // A fixed string, not a value detected from the device.
        device.put("engine", "MNN / CPU / arm64-v8a");
        return device;
    }

    public boolean arm64() {
        // True when arm64-v8a appears anywhere in the supported ABI list, not only as the primary
        // ABI.
        return Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a");
    }
}
