// Stand-in for the Wear Data Layer's MessageEvent (play-services-wearable): a message from the watch.
// Only the member the app calls.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();
}
