/*
 * Stand-in for the device's native-library loader under Robolectric, the Android host here. The
 * JVM host installs no native libraries (the app has no nativeLibraryDir), so SoLoader.init, which
 * Fresco.initialize calls, has nothing to scan and is skipped. Named in robolectric.properties.
 */
package host;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, int flags) {
    }
}
