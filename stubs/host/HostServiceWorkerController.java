/*
 * Stand-in for the WebView provider's ServiceWorkerController, which Robolectric lacks: a plain
 * controller that takes the client the Capacitor bridge hands it. No service worker runs here.
 */
package host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class HostServiceWorkerController {
    private static final ServiceWorkerController PLAIN = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return PLAIN;
    }
}
