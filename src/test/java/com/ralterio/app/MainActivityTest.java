/*
 * Checks what MainActivity sets up: a bridge with the Gallery, BgUpload and Vault plugins,
 * BgUpload's available answer, and back handling. On back, the activity asks the page through
 * JavaScript that reads window.PB_BACK and moves the task back unless the page answers true.
 */
package com.ralterio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        Host.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void bridgeComesUpWithThreePlugins() throws Exception {
        assertNotNull(activity.getBridge());
        for (String p : new String[]{"Gallery", "BgUpload", "Vault"}) {
            assertNotNull(p, activity.getBridge().getPlugin(p));
        }
        JSONObject r = new Page(activity).ok("BgUpload", "available", "{}");
        // available answers exactly ok and prep, both true.
        assertEquals("{\"ok\":true,\"prep\":true}", r.toString());
    }

    @Test
    public void backAsksThePageAndOnlyTrueKeepsTheApp() {
        for (String answer : new String[]{"true", "false", "null"}) {
            // A new activity for each answer, so every check sees its own last script and task
            // state.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowWebView web = shadowOf(activity.getBridge().getWebView());
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(web.getLastEvaluatedJavascript().contains("window.PB_BACK"));
            // The test delivers the script's result by hand; false and null alike move the task to
            // the back.
            web.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
            assertEquals(answer, !"true".equals(answer), shadowOf(activity).isTaskMovedToBack());
        }
    }
}
