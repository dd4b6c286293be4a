/*
 * Checks start-up: two catalog models, a 64-digit lowercase hex key that a second LocalApi on the
 * same app reads back unchanged, and the first model shown as not downloaded.
 */
package com.dorralio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startReadsCatalogAndKeepsOneKey() throws Exception {
        MicroApp app = Phone.app();
        assertEquals(2, app.repo.models.size());
        assertTrue(app.api.key.matches("[0-9a-f]{64}"));
        assertEquals(app.api.key, new LocalApi(app, app.engine, app.repo).key);
        assertEquals("未下载", Phone.state(Phone.open(), "demo-chat-64k"));
    }
}
