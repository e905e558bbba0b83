package app.hde.taskasquest;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Runs on the phone. Responds to on-demand snapshot requests from the watch app.
 */
public class WearRequestListenerService extends WearableListenerService {
    private static final String PATH_REQUEST_STATUS = "/taq/request_status";

    @Override
    public void onMessageReceived(MessageEvent event) {
        // Messages on any other path are ignored. Each matching request triggers a full snapshot
        // push.
        if (PATH_REQUEST_STATUS.equals(event.getPath())) {
            WearSyncBridge.pushSnapshot(this);
        }
    }
}
