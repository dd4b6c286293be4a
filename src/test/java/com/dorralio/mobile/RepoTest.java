/*
 * Checks Repo's install rules on a model laid out as a finished download leaves it: files copied
 * from the stubs/host tree plus an installed.json carrying the catalog revision. ready is expected
 * to look only at the recorded revision and the file sizes, while verify also checks the contents
 * and names the file that fails.
 */
package com.dorralio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RepoTest {
    private Repo repo;
    private JSONObject model;
    private File weight;

    /** Installs the stand-in host's copy of the model as a finished download leaves it. */
    @Before
    public void install() throws Exception {
        repo = Phone.app().repo;
        model = repo.find("demo-chat-64k");
        File dir = repo.dir(model);
        dir.mkdirs();
        for (String name : new String[] {"config.json", "model.weight"})
            Files.copy(new File("stubs/host/models/demo-chat-64k", name).toPath(), new File(dir, name).toPath());
        Repo.write(new File(dir, "installed.json"), new JSONObject().put("revision", model.getString("revision")).toString());
        weight = new File(dir, "model.weight");
    }

    @Test
    public void refusesUnsafeFileNames() {
        // Each of these names must be refused with IOException rather than resolved as a file in
        // the folder.
        for (String name : new String[] {"../model.weight", "..", ".", "a/b", ""})
            assertThrows(name, IOException.class, () -> Repo.file(repo.installed, name));
    }

    @Test
    public void readyNeedsRevisionAndSizes() throws Exception {
        assertTrue(repo.ready(model));
        File meta = new File(repo.dir(model), "installed.json");
        // The recorded revision is overwritten, and ready must then fail even though the files are
        // intact.
        Repo.write(meta, new JSONObject().put("revision", "0".repeat(40)).toString());
        assertFalse(repo.ready(model));
        Repo.write(meta, new JSONObject().put("revision", model.getString("revision")).toString());
        // With the revision restored, cutting the weight to 10 bytes must fail on size.
        Files.write(weight.toPath(), new byte[10]);
        assertFalse(repo.ready(model));
    }

    @Test
    public void verifyNamesTheBadFile() throws Exception {
        byte[] bytes = Files.readAllBytes(weight.toPath());
        // Overwriting one byte keeps the size, so ready still passes and only verify catches it.
        bytes[0] = 1;
        Files.write(weight.toPath(), bytes);
        assertTrue(repo.ready(model));
        assertEquals("模型文件校验失败，请删除后重新下载：model.weight",
                assertThrows(IOException.class, () -> repo.verify(model)).getMessage());
    }
}
