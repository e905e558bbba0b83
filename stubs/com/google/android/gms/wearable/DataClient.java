// Stand-in for the Wear Data Layer's DataClient (play-services-wearable). There is no watch: each
// data item that would be sent is written as one log line (tag "WearableStub") with its path, its
// urgency and every value of its data map.
package com.google.android.gms.wearable;

import android.util.Log;

import com.google.android.gms.tasks.Task;

public class DataClient {
    public Task<Void> putDataItem(PutDataRequest request) {
        Log.i("WearableStub", "putDataItem " + request.path
                + (request.urgent ? " urgent " : " ") + request.dataMap);
        return new Task<>();
    }
}
