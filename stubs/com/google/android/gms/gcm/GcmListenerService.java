package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stands in for play-services-gcm's GcmListenerService, which is not served: a started service
 * that hands a received push message (action com.google.android.c2dm.intent.RECEIVE, sender in
 * the "from" extra, the data as the other extras) to onMessageReceived, and the other GCM events
 * (message_type deleted_messages, send_event, send_error) to their callbacks.
 */
public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, String error) {
    }

    /**
     * The callbacks run here on the thread that started the service, unlike the library, which
     * calls them on a background thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            String type = intent.getStringExtra("message_type");
            if ("deleted_messages".equals(type)) {
                onDeletedMessages();
            } else if ("send_event".equals(type)) {
                onMessageSent(intent.getStringExtra("google.message_id"));
            } else if ("send_error".equals(type)) {
                onSendError(intent.getStringExtra("google.message_id"), intent.getStringExtra("error"));
            } else {
                Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
                String from = data.getString("from");
                data.remove("from");
                onMessageReceived(from, data);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
