/*
 * The host's part that Robolectric lacks, set up before MainActivity starts: a current WebView
 * package for the Capacitor bridge's version check, and the media provider stand-in
 * (MediaProvider) under the authority "media".
 */
package host;

import android.content.pm.PackageInfo;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public final class Host {
    private Host() {
    }

    public static void install() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }
}
