/* Stand-in for Fabric (reports nothing): with() accepts the kits and does nothing. */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Returns nothing and starts no kits, unlike Fabric.with.
     */
    public static void with(Context context, Object... kits) {
    }
}
