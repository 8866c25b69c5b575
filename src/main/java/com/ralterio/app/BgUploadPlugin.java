package com.ralterio.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The BgUpload Capacitor plugin — the JS-facing edge of background upload.
 * The JS side hands the encoded parts to {@link BgStore} via {@link #enqueue}, which starts
 * {@link BgUploadService}. Progress is read with {@link #status} and events are forwarded
 * to the live plugin instance.
 */
@CapacitorPlugin(name = "BgUpload")
public class BgUploadPlugin extends Plugin {

    /**
     * The instance events go to. It is static so the worker can emit without holding a plugin
     * reference.
     */
    private static BgUploadPlugin live;
    private static final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void load() {
        // The newest loaded instance replaces any earlier one.
        live = this;
        Context ctx = getContext();
        // Restart the worker if parts are still queued from an earlier run.
        if (BgStore.hasQueued(ctx)) BgUploadService.start(ctx);
    }

    @Override
    protected void handleOnDestroy() {
        // Cleared only if this is still the live instance, so destroying an older instance does
        // not cut off a newer one.
        if (live == this) live = null;
    }

    static void emit(String name, JSObject data) {
        // Posted to the main looper, and live is read when the task runs. Events fired while no
        // instance is live are dropped.
        main.post(() -> {
            BgUploadPlugin p = live;
            if (p != null) p.notifyListeners(name, data);
        });
    }

    /** Answers the JS capability probe. */
    @PluginMethod
    public void available(PluginCall call) {
        JSObject r = new JSObject();
        r.put("ok", true);
        r.put("prep", true);
        call.resolve(r);
    }

    /** Passes the stage index and count to {@link BgUploadService#prep}. */
    @PluginMethod
    public void prep(PluginCall call) {
        // Missing "i" or "n" is passed as 0.
        BgUploadService.prep(getContext(), call.getInt("i", 0), call.getInt("n", 0));
        call.resolve();
    }

    /** Ends the prep stage in {@link BgUploadService}. */
    @PluginMethod
    public void prepStop(PluginCall call) {
        BgUploadService.prepStop();
        call.resolve();
    }

    /**
     * Persist one background job's encoded parts and start the worker. Resolves without
     * waiting for the upload. Rejects if the parts cannot be stored.
     *
     * <p>The decode runs on the bridge's executor rather than the calling thread.</p>
     */
    @PluginMethod
    public void enqueue(PluginCall call) {
        Integer id = call.getInt("id");
        JSArray parts = call.getArray("parts");
        // Checked on the calling thread so bad input is rejected before any work is handed off.
        if (id == null || parts == null || parts.length() == 0) {
            call.reject("bad_args");
            return;
        }
        Context ctx = getContext();

        getBridge().execute(() -> {
            try {
                String[] partIds = new String[parts.length()];
                String[] urls = new String[parts.length()];
                byte[][] bytes = new byte[parts.length()][];
                for (int i = 0; i < parts.length(); i++) {
                    JSONObject p = parts.getJSONObject(i);
                    partIds[i] = p.getString("name");
                    urls[i] = p.getString("url");
                    // Malformed Base64 throws here and ends as a 'write_failed' rejection with
                    // nothing stored.
                    bytes[i] = Base64.decode(p.getString("data"), Base64.DEFAULT);
                }
                BgStore.add(ctx, id, partIds, urls, bytes);
                // The worker is started only after the parts are stored, so it always finds them
                // when it starts.
                BgUploadService.start(ctx);

                JSObject res = new JSObject();
                res.put("queued", true);
                call.resolve(res);
            } catch (Exception e) {
                call.reject("write_failed", e);
            }
        });
    }

    /** Per-job byte progress + the aggregate verdict. */
    @PluginMethod
    public void status(PluginCall call) {
        try {
            JSObject out = new JSObject();
            // The jobs list and the byte total come from two separate locked calls, so they can
            // reflect different moments.
            out.put("jobs", BgStore.summaries(getContext()));
            out.put("bytes", BgStore.queuedBytes(getContext()));
            call.resolve(out);
        } catch (Exception e) {
            call.reject("status_failed", e);
        }
    }

    /** Drop jobs the JS has settled, so their files and state are reclaimed. */
    @PluginMethod
    public void forget(PluginCall call) {
        JSONArray ids = call.getArray("ids");
        try {
            if (ids != null) {
                for (int i = 0; i < ids.length(); i++) {
                    // Ids are forgotten one at a time. A bad entry rejects the call, and the jobs
                    // before it stay forgotten.
                    BgStore.forget(getContext(), ids.getInt(i));
                }
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("forget_failed", e);
        }
    }

    /** Stop the worker and clear every job. */
    @PluginMethod
    public void cancelAll(PluginCall call) {
        // The worker is stopped before the store is cleared.
        BgUploadService.stopAll(getContext());
        BgStore.clear(getContext());
        call.resolve();
    }

    /** True on API 26 (Android 8.0) and later. */
    static boolean isO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    static Intent serviceIntent(Context ctx) {
        return new Intent(ctx, BgUploadService.class);
    }
}
