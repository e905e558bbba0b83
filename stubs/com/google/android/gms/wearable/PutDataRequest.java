// Stand-in for the Wear Data Layer's PutDataRequest (play-services-wearable): the path and data map
// of one item to send. Only the member the app calls.
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String path;
    final DataMap dataMap;
    boolean urgent;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    public PutDataRequest setUrgent() {
        urgent = true;
        return this;
    }
}
