// Stand-in for the Wear Data Layer's WearableListenerService (play-services-wearable). On a phone,
// Google Play services binds it and delivers each message from the watch to onMessageReceived; no
// watch or Play services exist here, so the caller delivers the message itself.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }

    public void onMessageReceived(MessageEvent event) {}
}
