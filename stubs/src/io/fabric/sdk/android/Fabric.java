// Stand-in for the unserved Fabric SDK (io.fabric.sdk.android): Fabric.with starts the given kits.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart(context.getApplicationContext());
        }
    }
}
