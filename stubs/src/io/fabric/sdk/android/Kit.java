// Stand-in for the unserved Fabric SDK (io.fabric.sdk.android): a kit that Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected abstract void onStart(Context context);
}
