/*
 * Receives push messages, but only defers each one to the base Firebase messaging service.
 */
package com.Sellerix.LRM;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NotificationService extends FirebaseMessagingService
{
    @Override public void onMessageReceived(RemoteMessage message)
    {
        super.onMessageReceived(message);
    }
}
