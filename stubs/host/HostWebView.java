/*
 * Stand-in for the system WebView, whose provider Robolectric lacks: Robolectric's own WebView
 * shadow, which also keeps every script the app evaluates, so that a caller acting as the page
 * reads each answer of the bridge in turn.
 */
package host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    /** Every script evaluated in this WebView, oldest first. */
    public final List<String> scripts = new CopyOnWriteArrayList<>();

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
