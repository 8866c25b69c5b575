package com.ralterio.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;

import host.HostWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Calls the plugins as the web page does, through the bridge's message handler, and reads the
 * answers that the bridge evaluates in the WebView.
 */
final class Page {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private final HostWebView web;
    private int next;

    Page(MainActivity activity) {
        web = Shadow.extract(activity.getBridge().getWebView());
    }

    /** Sends one call and returns its callback id. */
    String send(String plugin, String method, String options) throws Exception {
        String id = "c" + (++next);
        JSONObject m = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options));
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(m.toString());
        return id;
    }

    /** Every answer to a callback id so far, oldest first. */
    List<JSONObject> answers(String id) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> out = new ArrayList<>();
        for (String s : web.scripts) {
            if (!s.startsWith(FROM_NATIVE)) continue;
            JSONObject a = new JSONObject(s.substring(FROM_NATIVE.length(), s.length() - 1));
            if (id.equals(a.getString("callbackId"))) out.add(a);
        }
        return out;
    }

    /** Runs the main looper until a value is there, for up to 20 s, and returns it. */
    static <T> T until(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.call();
            if (v != null) return v;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Waits for the count-th answer to a callback id. */
    JSONObject await(String id, int count) throws Exception {
        return until(() -> {
            List<JSONObject> a = answers(id);
            return a.size() >= count ? a.get(count - 1) : null;
        });
    }

    /** Calls a method and returns its answer: success with data, or an error with its message. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        return await(send(plugin, method, options), 1);
    }

    /** Calls a method that must resolve, and returns its data. */
    JSONObject ok(String plugin, String method, String options) throws Exception {
        JSONObject a = call(plugin, method, options);
        if (!a.getBoolean("success")) throw new AssertionError(method + " rejected: " + a);
        return a.optJSONObject("data") == null ? new JSONObject() : a.getJSONObject("data");
    }

    /** Calls a method that must reject, and returns the rejection's message. */
    String rejected(String plugin, String method, String options) throws Exception {
        JSONObject a = call(plugin, method, options);
        if (a.getBoolean("success")) throw new AssertionError(method + " resolved: " + a);
        return a.getJSONObject("error").getString("message");
    }
}
