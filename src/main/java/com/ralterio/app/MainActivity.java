package com.ralterio.app;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which creates the bridge that loads
        // them.
        registerPlugin(GalleryPlugin.class);
        registerPlugin(BgUploadPlugin.class);
        registerPlugin(VaultPlugin.class);
        super.onCreate(savedInstanceState);
        // The bridge or its WebView may be absent, so both are checked.
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        // Keep the renderer at important priority, also while the app is not visible.
        if (wv != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try { wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false); }
            catch (Exception ignored) { }
        }
        // The page handles back through window.PB_BACK; if it does not consume it,
        // move the task to the background.
        androidx.activity.OnBackPressedCallback cb = new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView wvv = getBridge() != null ? getBridge().getWebView() : null;
                if (wvv == null) { moveTaskToBack(true); return; }
                // The callback receives the JSON result as a string. Only "true" counts as
                // consumed; false, null or an exception thrown by PB_BACK sends the task to the
                // background.
                wvv.evaluateJavascript(
                        "(function(){try{return !!(window.PB_BACK&&window.PB_BACK())}catch(e){return false}})()",
                        v -> { if (!"true".equals(v)) moveTaskToBack(true); });
            }
        };
        getOnBackPressedDispatcher().addCallback(this, cb);
    }
}
