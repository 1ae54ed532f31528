// Stand-in for Google Play Services (wearable): hands a message sent to a node to that node's
// listeners in this process, on the main thread. The phone's listener is the app's
// WearableListenerService (the service declared for BIND_LISTENER); the watch's are the
// MessageListeners added here.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageApi {
    static final String PHONE_NODE = "phone";
    static final String WATCH_NODE = "watch";

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    private final List<MessageListener> watchListeners = new CopyOnWriteArrayList<MessageListener>();
    private WearableListenerService phoneService;

    /**
     * The data bytes are dropped, so receivers get only the path and source node, whereas the
     * library's MessageEvent also carries the bytes.
     */
    public PendingResult<Integer> sendMessage(final GoogleApiClient client, final String nodeId, final String path, byte[] data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (PHONE_NODE.equals(nodeId)) {
                    WearableListenerService service = phoneService(client.getContext());
                    if (service != null) {
                        service.onMessageReceived(new MessageEvent(path, WATCH_NODE));
                    }
                } else {
                    // Any node id other than the phone's reaches the watch listeners, where the
                    // library sends only to the named node.
                    for (MessageListener listener : watchListeners) {
                        listener.onMessageReceived(new MessageEvent(path, PHONE_NODE));
                    }
                }
            }
        });
        return new PendingResult<Integer>(0);
    }

    public PendingResult<Integer> addListener(GoogleApiClient client, MessageListener listener) {
        watchListeners.add(listener);
        return new PendingResult<Integer>(0);
    }

    public PendingResult<Integer> removeListener(GoogleApiClient client, MessageListener listener) {
        watchListeners.remove(listener);
        return new PendingResult<Integer>(0);
    }

    private WearableListenerService phoneService(Context context) {
        if (phoneService == null || phoneService.getBaseContext() != context.getApplicationContext()) {
            Intent bind = new Intent("com.google.android.gms.wearable.BIND_LISTENER").setPackage(context.getPackageName());
            List<ResolveInfo> found = context.getPackageManager().queryIntentServices(bind, 0);
            if (found.isEmpty()) {
                return null;
            }
            try {
                // The service is made here by reflection and gets only onCreate, whereas on a
                // device Google Play services binds to it.
                phoneService = (WearableListenerService) Class.forName(found.get(0).serviceInfo.name).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            phoneService.attach(context.getApplicationContext());
            phoneService.onCreate();
        }
        return phoneService;
    }
}
