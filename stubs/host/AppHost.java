/*
 * The start of the app here, with Robolectric as the Android host: installs the stand-ins of
 * this folder, launches MainActivity, and prints whether the Capacitor bridge is up with its
 * plugins. Run by `mvn -q test -Dtest=AppHost` (README).
 */
package host;

import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;
import com.ralterio.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() {
        Host.install();
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        boolean up = bridge != null;
        StringBuilder line = new StringBuilder("MainActivity started; bridge up: " + up);
        for (String name : new String[]{"Gallery", "BgUpload", "Vault"}) {
            boolean loaded = up && bridge.getPlugin(name) != null;
            line.append("; ").append(name).append(loaded ? " loaded" : " MISSING");
            up &= loaded;
        }
        System.out.println(line);
        assertTrue(line.toString(), up);
    }
}
