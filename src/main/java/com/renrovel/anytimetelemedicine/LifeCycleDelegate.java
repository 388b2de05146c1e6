package com.renrovel.anytimetelemedicine;

/**
 * Callbacks for the app moving to the background or the foreground.
 */
interface LifeCycleDelegate {
    /**
     * Called when the app leaves the foreground; paired with onAppForegrounded.
     */
    void onAppBackgrounded();

    void onAppForegrounded();
}
