package com.weldania.lguintanchachaofln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that read or write a cache map file on a worker thread and answer
 * AudioCacheService with local broadcasts. One that AudioCacheService starts as a foreground
 * service shows a notification while it works, as Android 8 and later ask.
 */
abstract class CacheFileService extends IntentService {
    // Apart from AudioCacheService's own notification, which stays while downloads run.
    private static final int NOTIFICATION_ID = 0x7f0a0100;
    private final boolean foreground;

    CacheFileService(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (foreground) {
            // The channel is AudioCacheService's, which starts this service.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.status_updating_cache))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
        }
    }

    /** Sends the broadcast PREFIX + prefix + result with the given extras. */
    final void answer(String prefix, String result, Intent extras) {
        Intent intent = new Intent(CacheServiceApi.PREFIX + prefix + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
