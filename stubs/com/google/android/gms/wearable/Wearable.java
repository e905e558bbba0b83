// Stand-in for the Wear Data Layer entry point (play-services-wearable), which needs Google Play
// services and a paired watch. Only the member the app calls.
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {
    public static DataClient getDataClient(Context context) {
        return new DataClient();
    }
}
