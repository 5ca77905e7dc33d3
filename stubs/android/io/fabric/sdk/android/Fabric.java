// Stand-in for the Fabric crash-reporting service's entry point, which no registry serves:
// it only records that the app started it.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static boolean initialized;

    /**
     * Both arguments are ignored here, while Fabric's real with starts each kit passed and returns
     * a Fabric instance.
     */
    public static void with(Context context, Object... kits) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
