package com.cydaDex.bjSip.tool;

import android.service.notification.NotificationListenerService;

/**
 * The app's notification listener; CoreControl looks for it among the enabled listeners.
 */
public class NotificationService extends NotificationListenerService {
}
