/*
 * Runs an Android service that keeps the active AudioCacheMap of download records, starts audio
 * downloads, and saves or loads cache map files through separate worker services, reporting each
 * outcome to the app as local broadcasts. Callers use the CacheServiceApi methods or start intents
 * handled in onStartCommand. The workers answer through broadcasts caught by four inner receivers,
 * which update the map, the pending-download set and the foreground counter. Maps are shared
 * through a static registry keyed by file name, and the saver and loader intents carry only that
 * name. The receivers and broadcastManager exist only between onCreate and onDestroy. Changes are
 * tracked with two timestamps and written back when the last foreground download ends or the
 * service is destroyed.
 */
package com.weldania.lguintanchachaofln;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Service to host and coordinate the audio cache map
public class AudioCacheService extends Service implements CacheServiceApi
{
    /**
     * Local broadcast channel for both the worker results this service listens to and the
     * notifications it sends. It is null until onCreate runs, so every broadcast helper depends on
     * onCreate having happened first.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the map that is currently active; empty until setCurrentKey picks one. Downloads and
     * cancels are tagged with it, and the downloader receiver compares incoming tags to it to
     * decide whether a broadcast belongs to this map.
     */
    private String currentKey = "";

    /**
     * A load waiting for the running save to finish. Each saver outcome starts it and then clears
     * it, and startLoading clears it when it starts that same file.
     */
    private String pendingLoadKey = "";

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty when idle. startSaving skips a second save of the same
     * name, and saver broadcasts for any other name are ignored.
     */
    private String currentSaveFile;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, or empty when idle. It deduplicates startLoading and filters
     * loader broadcasts the same way currentSaveFile does for saves.
     */
    private String currentLoadFile;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so text set for one notification stays on the builder until a later
     * call overrides it.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download this service has queued or seen start. It is null rather than empty when
     * there are none, so readers go through isPending or check for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of outstanding foreground holds. Each startForegroundWith adds one, and each
     * finished, cancelled or failed pending download removes one; at zero any changes are saved
     * and the notification is removed. For example, two queued downloads give 2, the first
     * completion gives 1 and keeps the notification, and the second gives 0 and stops foreground.
     */
    private int foregroundCount;

    // timestamps used to determine changes that must be saved
    private long lastChangeTime;
    /**
     * The cache counts as dirty when lastChangeTime is later than lastSaveTime. A status change at
     * 1000 after a save recorded at 900 makes it dirty, and a SAVED broadcast handled at 1200
     * makes it clean again. lastSaveTime is set when the saver reports success, not when a save
     * starts.
     */
    private long lastSaveTime;

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_MAX_CACHE_SIZE = 1024;

    static int getMaxCacheSize() { return DEFAULT_MAX_CACHE_SIZE; }

    /**
     * Reacts to downloader broadcasts. A broadcast is handled when its cache-name tag equals
     * currentKey or when the active map already holds its URI; otherwise it is dropped, except
     * that a DOWNLOADED tagged for a different map is forwarded to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheKey = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was tagged with the name of the map that is active now;
            // a null or different tag gives false.
            boolean cacheKeyMatch = cacheKey != null && cacheKey.equals(AudioCacheService.this.currentKey);
            if("com.acmeapps.lguintanchachaofln.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(cacheKeyMatch || cache.contains(fromUri))
                    {
                        String tempPath = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Marking the URI pending here also covers downloads this service did not
                        // queue, so their later outcome broadcast treats them as pending.
                        markPending(fromUri);

                        // notify listeners that the download has started
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.acmeapps.lguintanchachaofln.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.acmeapps.lguintanchachaofln.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.acmeapps.lguintanchachaofln.extra.TO_PATH", tempPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if("com.acmeapps.lguintanchachaofln.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(cacheKeyMatch || cache.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.TO_PATH");

                        // The flag is set true here and set false again by deleteCachedFile when
                        // the file is removed.
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // Computed before the URI is removed from pendingDownloads below; after
                        // that removal isPending would return false and the hold would never be
                        // released.
                        boolean cancelForeground = cacheKeyMatch || isPending(fromUri);

                        // The caller's PendingIntent is fired only when the downloader echoes
                        // AUTOPLAY as true. A PendingIntent that was already cancelled is ignored.
                        if(intent.getBooleanExtra("com.acmeapps.lguintanchachaofln.extra.AUTOPLAY",false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.acmeapps.lguintanchachaofln.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e)
                                {
                                    // nothing to do, this will happen by user exit before download
                                }
                            }
                        }

                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // notify listeners of completed download
                        broadcastDownloaded(fromUri, toPath);

                        // The same release steps as releaseForeground: decrement, and at zero
                        // clamp the count, save changes and remove the notification.
                        if(cancelForeground)
                        {
                            AudioCacheService.this.foregroundCount--;
                            if (AudioCacheService.this.foregroundCount <= 0)
                            {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the active map held the URI. A download tagged for
                    // another map has its result handed to the updater service, which receives the
                    // downloader's extras plus the map name, the URI and the path.
                    if(!cacheKeyMatch)
                    {
                        // notify service that this new cache item will need to be included in the next update
                        String toPath = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.TO_PATH");
                        // All three values must be non-empty. A download with no tag, such as one
                        // started before any key was set, is not forwarded.
                        if (cacheKey != null && cacheKey.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent setDownloadedIntent = new Intent("com.acmeapps.lguintanchachaofln.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                setDownloadedIntent.putExtras(intent.getExtras());
                            }
                            setDownloadedIntent.putExtra("com.acmeapps.lguintanchachaofln.extra.AUDIO_CACHE_FILENAME", cacheKey);
                            setDownloadedIntent.putExtra("com.acmeapps.lguintanchachaofln.extra.KEY", fromUri);
                            setDownloadedIntent.putExtra("com.acmeapps.lguintanchachaofln.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            }
            else if("com.acmeapps.lguintanchachaofln.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(cacheKeyMatch || cache.contains(fromUri))
                    {
                        // Missing extras default to 0. The byte counts are cast to int for
                        // setProgress, so counts above Integer.MAX_VALUE wrap.
                        long cur = intent.getLongExtra("com.acmeapps.lguintanchachaofln.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.acmeapps.lguintanchachaofln.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            // Shows only the last path segment: "/data/a/song.mp3" gives
                            // "song.mp3". With no '/' the last '\\' is tried, and with no
                            // separator at all the whole path is shown.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0)
                                pos = path.lastIndexOf('\\');
                            filename = (pos >= 0) ? path.substring(pos + 1) : path;
                        }

                        // update the download notification with the progress
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)total, (int)cur, false)
                                .build();
                        // Uses the foreground notification id, so progress replaces the
                        // notification posted by startForegroundWith.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("com.acmeapps.lguintanchachaofln.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(cacheKeyMatch || cache.contains(fromUri))
                    {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        boolean cancelForeground = false;
                        // Must be decided before the removal below, for the same reason as in the
                        // DOWNLOADED case.
                        if(cacheKeyMatch || isPending(fromUri))
                            cancelForeground = true;

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (cancelForeground)
                        {
                            AudioCacheService.this.foregroundCount--;
                            if (AudioCacheService.this.foregroundCount <= 0)
                            {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if("com.acmeapps.lguintanchachaofln.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(cacheKeyMatch || cache.contains(fromUri))
                    {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        // A message from the downloader is forwarded in the FILE extra of the
                        // error broadcast. Without one, a generic error with an empty FILE is
                        // sent.
                        String msg = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.acmeapps.lguintanchachaofln.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.acmeapps.lguintanchachaofln.extra.FILE", msg);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();

                        // A failed download releases its hold like a finished one, so the
                        // notification does not stay up after errors.
                        boolean cancelForeground = cacheKeyMatch || isPending(fromUri);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (cancelForeground)
                        {
                            AudioCacheService.this.foregroundCount--;
                            if (AudioCacheService.this.foregroundCount <= 0)
                            {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results, but only for the save named in currentSaveFile. Every outcome clears
     * currentSaveFile and then starts any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.acmeapps.lguintanchachaofln.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.FILENAME");
                if(filename != null && filename.equals(currentSaveFile))
                {
                    // Only a successful save moves lastSaveTime. Cancel and error leave the cache
                    // dirty, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    // notify UI of file save event
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.acmeapps.lguintanchachaofln.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.acmeapps.lguintanchachaofln.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    currentSaveFile = "";
                    if(pendingLoadKey != null && pendingLoadKey.length() > 0)
                    {
                        startLoading(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }
            else if("com.acmeapps.lguintanchachaofln.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.FILENAME");
                if(filename != null && filename.equals(currentSaveFile))
                {
                    // A cancelled save is reported with its file name; the pending load still runs
                    // afterwards.
                    broadcastCancelled(filename);
                    currentSaveFile = "";
                    if(pendingLoadKey != null && pendingLoadKey.length() > 0)
                    {
                        startLoading(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }
            else if("com.acmeapps.lguintanchachaofln.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.FILENAME");
                if(filename != null && filename.equals(currentSaveFile))
                {
                    broadcastError();
                    currentSaveFile = "";
                    if(pendingLoadKey != null && pendingLoadKey.length() > 0)
                    {
                        startLoading(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. LOADED comes in two kinds: a merge load from requestLoad, which
     * folds another file into the active map and then deletes that file, and a plain load of the
     * active map's own file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.acmeapps.lguintanchachaofln.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.acmeapps.lguintanchachaofln.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete)
                    {
                        boolean mergeComplete = false;
                        // A merge of the active map's own file is skipped, and nothing is
                        // broadcast for it.
                        if (filename.length() > 0 && !filename.equals(currentKey))
                        {
                            // merge the loaded cache map with the current one and then delete its file
                            AudioCacheMap otherCache = lookupCache(filename);
                            // The loaded map is looked up by file name in the registry; if none is
                            // registered there, the merge does nothing and nothing is broadcast.
                            if(otherCache != null)
                            {
                                otherCache.deleteListener = cacheDeleteListener;
                                otherCache.statusListener = cacheStatusListener;
                                if (otherCache != cache && cache != null)
                                {
                                    // Items of the map in use are merged into the loaded map, and
                                    // the loaded map then becomes the active map.
                                    otherCache.mergeFrom(cache);
                                }
                                cache = otherCache;

                                // update registry of active caches with current cache
                                registerCache(currentKey, cache);

                                // delete file
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if(file.exists())
                                {
                                    // The deletion runs as a task with an empty callback, so its
                                    // success or failure is not reported.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onDeleted(boolean success)
                                        {
                                        }
                                    });
                                    task.execute(filePath);
                                }
                                // update preferences to mark this file as old/deleted
                                markFileNotFound(AudioCacheService.this, filename);


                                // remove deleted file from registry
                                if(AudioCacheService.this.cacheRegistry != null)
                                    cacheRegistry.remove(filename);

                                mergeComplete = true;
                            }
                        }

                        if(mergeComplete)
                        {
                            // broadcast that cache was changed
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if(filename.equals(currentKey))
                    {
                        // Passing true finds the map registered under this name and merges the map
                        // in use into it before making it active. A plain load for any name other
                        // than the active one is ignored here.
                        switchCache(filename, true);

                        if(filename.equals(pendingLoadKey))
                            pendingLoadKey = "";

                        // broadcast that cache was changed
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        currentLoadFile = "";
                    }
                }
            }
            else if("com.acmeapps.lguintanchachaofln.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.FILENAME");
                if(filename != null && filename.equals(currentLoadFile))
                {
                    broadcastCancelled(filename);
                    currentLoadFile = "";
                }
            }
            else if("com.acmeapps.lguintanchachaofln.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.FILENAME");
                // For a merge load, a missing file is recorded so requestLoad stops asking for it,
                // and nothing is broadcast. Otherwise only a failure of the tracked load is
                // reported.
                boolean mergeAndDelete = intent.getBooleanExtra("com.acmeapps.lguintanchachaofln.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete)
                {
                    // update preferences to mark this file as old/deleted
                    markFileNotFound(AudioCacheService.this, filename);
                }
                else if(filename != null && filename.equals(currentLoadFile))
                {
                    broadcastError();
                    currentLoadFile = "";
                }
            }
            else if("com.acmeapps.lguintanchachaofln.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.acmeapps.lguintanchachaofln.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads produce no broadcast; only a failure of the tracked plain
                // load is reported.
                if(!mergeAndDelete)
                {
                    if(filename != null && filename.equals(currentLoadFile))
                    {
                        broadcastError();
                        currentLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater service, which is sent downloads that finished under
     * another map's name. The KEY extra is checked against pendingDownloads, the set of URIs that
     * markPending fills, and a pending match releases one foreground hold.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.acmeapps.lguintanchachaofln.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.KEY");
                if(filename != null && filename.length() > 0)
                {
                    String filepath = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.PATH");

                    if(intent.getBooleanExtra("com.acmeapps.lguintanchachaofln.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.acmeapps.lguintanchachaofln.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e)
                            {
                                // nothing to do, this will happen by user exit before download
                            }
                        }
                    }

                    // Listeners hear DOWNLOADED in both branches; only a pending key also has its
                    // entry cleared and a hold released.
                    if(isPending(filename))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // notify listeners of completed download
                        broadcastDownloaded(filename, filepath);

                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0)
                        {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // notify listeners of completed download
                        broadcastDownloaded(filename, filepath);
                    }
                }
            }
            else if("com.acmeapps.lguintanchachaofln.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.KEY");
                if(filename != null && filename.length() > 0)
                {
                    // Cancel and error only release pending state and the hold; no broadcast is
                    // sent for them.
                    if(isPending(filename))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0)
                        {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.acmeapps.lguintanchachaofln.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.KEY");
                if(filename != null && filename.length() > 0)
                {
                    if(isPending(filename))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0)
                        {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the saver service for one map file. The intent carries only the file name, so the map
     * is put in the registry under that name first. A request for the name already being saved is
     * ignored, and an empty name or a null map does nothing.
     */
    private void startSaving(String filename, AudioCacheMap cache)
    {
        if(filename != null && filename.length() > 0 && cache != null)
        {
            if(!filename.equals(currentSaveFile))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // update registry of active caches with current cache
                registerCache(filename, cache);

                intent.putExtra("com.acmeapps.lguintanchachaofln.extra.FILENAME", filename);

                currentSaveFile = filename;

                // Started with startForegroundService, unlike the loader, which startLoading
                // starts with startService.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts the loader for a file unless that same file is already loading. currentLoadFile is
     * set before the service starts, so the loader's broadcasts can be matched against it.
     */
    final void startLoading(String filename)
    {
        if(filename != null && filename.length() > 0)
        {
            if(!filename.equals(currentLoadFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.acmeapps.lguintanchachaofln.extra.FILENAME", filename);

                currentLoadFile = filename;

                startService(intent);
                if(filename.equals(pendingLoadKey))
                    pendingLoadKey = "";
            }
        }
    }

    /**
     * Static, so the maps outlive a single service instance and can be reached by name through the
     * static methods. It is created on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    public static void registerCache(String key, AudioCacheMap cache)
    {
        // Empty or null names are ignored. ConcurrentHashMap rejects null values, so a null map
        // removes the name instead of storing it.
        if(key != null && key.length() > 0)
        {
            if(cacheRegistry == null)
            {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if(cacheRegistry != null)
            {
                if(cache != null)
                {
                    cacheRegistry.put(key, cache);
                }
                else
                {
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty name or an unknown name, and also before anything has been
     * registered.
     */
    public static AudioCacheMap lookupCache(String key)
    {
        AudioCacheMap cache = null;
        if(key != null && key.length() > 0 && cacheRegistry != null)
        {
            cache = cacheRegistry.get(key);
        }
        return cache;
    }

    /**
     * Given to every map this service creates or adopts. It turns a map's file deletion result
     * into a DELETED broadcast, or into an error broadcast with a formatted message naming the
     * path.
     */
    private AudioCacheMap.SavedFileDeleteListener cacheDeleteListener = new AudioCacheMap.SavedFileDeleteListener()
    {
        @Override
        public final void onFileDeleted(String key, String path, boolean wasDeleted)
        {
            if (wasDeleted)
            {
                broadcastDeleted(key, path);
            } else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Replaced on every key switch or merge and set to null in onDestroy, which is why the public
     * methods check it for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_MAX_CACHE_SIZE, cacheDeleteListener);

    /**
     * Preference key prefix: file "a" is stored as "notfound_a" in the AudioCacheService
     * preferences.
     */
    private static String FILE_NOT_FOUND_PREFIX = "notfound_";

    /**
     * Records that a cache file is gone so requestLoad skips it. apply writes to disk
     * asynchronously, but a read in the same process sees the new value at once.
     */
    private static void markFileNotFound(Context ctx, String filename)
    {
        if(filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean(FILE_NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private CacheServiceApi.StatusListener externalListener;
    /**
     * Attached to the active map. Each status change marks the cache dirty, broadcasts
     * STATUS_CHANGE with the status name and the file key, and is passed on to externalListener
     * when one is set.
     */
    private CacheServiceApi.StatusListener cacheStatusListener = new CacheServiceApi.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();

            // notify UI of status change
            Intent intent = new Intent();
            intent.setAction("com.acmeapps.lguintanchachaofln.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.acmeapps.lguintanchachaofln.extra.STATUS", status.name());
            intent.putExtra("com.acmeapps.lguintanchachaofln.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if(externalListener != null)
            {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    // Set the current cache item key
    @Override
    public final void setCurrentKey(String key)
    {
        // The key must be non-null; an empty or unchanged key does nothing. With a previous name,
        // the old map is registered and saved under that name, and the new one is taken without
        // merging. With no previous name, the unnamed map's items are merged into the map
        // registered for key, if one exists.
        if (key.length() > 0)
        {
            if (cache != null)
            {
                if(key.equals(currentKey))
                    return;

                if (currentKey != null && currentKey.length() > 0)
                {
                    // update registry of active caches with current cache
                    registerCache(currentKey, cache);

                    // The save is only started here; the old map stays registered under its name
                    // after switchCache replaces cache.
                    saveNamedCache(currentKey);
                } else
                {
                    switchCache(key, true);
                    return;
                }
            }
            switchCache(key, false);
        }
    }

    // Load a cache map
    @Override
    public final void requestLoad(String filename)
    {
        // Asks the loader to read another cache file with MERGE_AND_DELETE set, so its LOADED
        // merges it into the active map and deletes it. The filename must be non-null. Names
        // flagged as not found and the active name itself are skipped.
        if(filename.length() > 0)
        {
            // skip files already known to be missing
            boolean notFound = false;
            if(filename.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean(FILE_NOT_FOUND_PREFIX + filename, false);
            }

            if(!notFound && !filename.equals(currentKey))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.acmeapps.lguintanchachaofln.extra.FILENAME", filename);
                intent.putExtra("com.acmeapps.lguintanchachaofln.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    private void switchCache(String key, boolean deleteExistingCache)
    {
        // find existing cache with key if one exists
        AudioCacheMap findCache = lookupCache(key);

        // switch caches
        if(findCache == null)
        {
            cache = new AudioCacheMap(DEFAULT_MAX_CACHE_SIZE, cacheDeleteListener);

            cache.statusListener = cacheStatusListener;

            registerCache(key, cache);

            // attempt to load new cache asynchronously
            startLoading(key);
        }
        else
        {
            // set new parameters on found cache
            findCache.deleteListener = cacheDeleteListener;
            findCache.statusListener = cacheStatusListener;
            if(deleteExistingCache && cache != null && findCache != cache)
            {
                findCache.mergeFrom(cache);
            }
            cache = findCache;
        }
        currentKey = key;
    }

    @Override
    public final CacheItem getCacheItem(String key)
    {
        // Once onDestroy has cleared the map, an empty item is returned instead.
        if(cache != null)
        {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheStatus status)
    {
        // Each setter here forwards to the active map and does nothing once onDestroy has cleared
        // it.
        if(cache != null)
        {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setItemSize(String key, int size)
    {
        if(cache != null)
        {
            cache.setSize(key, size);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean flag)
    {
        if(cache != null)
        {
            cache.setFlag(key, flag);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status)
    {
        if(cache != null)
        {
            cache.setSizeAndStatus(key,size,status);
        }
    }

    private final static String PENDING_DOWNLOAD_NOTIFICATION_CHANNEL = "audio_cache";

    private void startForegroundWith(Notification notification)
    {
        // Each call adds a hold and reposts the single shared notification id, so several
        // downloads share one notification.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void releaseForeground()
    {
        // Undoes one hold. At zero the count is clamped, any unsaved changes are saved and the
        // notification is removed, so extra releases never push the count below zero.
        foregroundCount--;
        if (foregroundCount <= 0)
        {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built lazily on the channel created in onCreate; the notification is ongoing and alerts
        // only once, so progress updates stay silent.
        if (notificationBuilder == null)
        {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), PENDING_DOWNLOAD_NOTIFICATION_CHANNEL)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public final boolean hasItemFile(String key)
    {
        // With no active map, the lookups below return false or an empty string.
        if(cache != null)
        {
            return cache.hasFile(key);
        }
        return false;
    }

    @Override
    public final boolean isItemAvailable(String key)
    {
        if(cache != null)
        {
            return cache.contains(key);
        }
        return false;
    }

    @Override
    public final String getCacheDirectory()
    {
        String dir = "";

        if(cache != null)
        {
            dir = cache.getDirectory();
        }

        return dir;
    }

    @Override
    public final String getItemKey(String item)
    {
        String key = "";

        if(cache != null)
        {
            key = cache.getKey(item);
        }

        return key;
    }

    @Override
    public final String getItemPath(String item)
    {
        String path = "";

        if(cache != null)
        {
            path = cache.getPath(item);
        }

        return path;
    }

    @Override
    public final void cancelDownload(String uri)
    {
        if (cache != null)
        {
            if(uri != null && uri.length() > 0)
            {
                // Only a QUEUED or DOWNLOADING item is cancelled. The request goes to the
                // downloader tagged with the active map's name, and the CANCELLED broadcast that
                // follows updates the status and releases the hold.
                CacheItem.CacheStatus status = cache.getStatus(uri);
                if(status == CacheItem.CacheStatus.QUEUED ||
                        status == CacheItem.CacheStatus.DOWNLOADING)
                {
                    Intent intent = new Intent("com.acmeapps.lguintanchachaofln.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.acmeapps.lguintanchachaofln.extra.FROM_URI", uri);
                    intent.putExtra("com.acmeapps.lguintanchachaofln.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.acmeapps.lguintanchachaofln.extra.AUDIO_CACHE_FILENAME", currentKey);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public final boolean downloadFile(final String uri)
    {
        // Plain download: no overwrite, no autoplay and no completion intent.
        return enqueueDownload(uri, false, false, null);
    }

    final boolean isPending(String uri)
    {
        // False for a null URI and whenever the set has been dropped to null.
        if(pendingDownloads != null && uri != null && pendingDownloads.contains(uri))
        {
            return true;
        }
        return false;
    }

    private void markPending(String uri)
    {
        // The set is created on first use and dropped again by the receivers once it empties.
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    @Override
    public final boolean enqueueDownload(final String uri, boolean overwrite, boolean autoplay, PendingIntent onComplete)
    {
        // A URI already pending returns true without taking a new hold. Otherwise the hold taken
        // below must be released on every path that does not hand the work to the downloader: a
        // file already on disk returns true after an ALREADY_IN_CACHE broadcast, and a missing
        // map, an empty URI or no network returns false.
        if(isPending(uri))
            return true;

        // immediately show download notification before attempting download
        startForegroundWith(getNotificationBuilder()
                .setContentText("")
                .build());

        if(cache != null && uri != null && uri.length() > 0)
        {
            // if we already have the file marked as downloaded for this URL, no need to download again
            if(!overwrite && cache.hasFile(uri))
            {
                String toPath = cache.getPath(uri);
                File tempFile = new File(toPath);
                // A file marked as downloaded but gone from disk falls through to a new download.
                if(tempFile.exists())
                {
                    // update status of item
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);

                    // broadcast that item is already in cache
                    broadcastAlreadyInCache(uri, toPath);
                    releaseForeground();
                    return true;
                }
            }

            if(NetworkUtils.isAvailable())
            {
                cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);

                // create cache directory if necessary
                File dir = new File(cache.getDirectory());
                // Creates the directory tree if it is missing; an existing directory is left as
                // is.
                dir.mkdirs();

                // assign a temporary path to write data to
                String tempPath = cache.getTempPath(uri);
                // The item's path is switched to a temporary path before the download, and that
                // path is the TO_PATH the downloader is given.
                cache.setPath(uri, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.acmeapps.lguintanchachaofln.extra.FROM_URI", uri);
                intent.putExtra("com.acmeapps.lguintanchachaofln.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("com.acmeapps.lguintanchachaofln.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.acmeapps.lguintanchachaofln.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.acmeapps.lguintanchachaofln.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("com.acmeapps.lguintanchachaofln.extra.TIMESTAMP", System.currentTimeMillis());
                if(onComplete != null)
                    intent.putExtra("com.acmeapps.lguintanchachaofln.extra.AUTOPLAY_INTENT", onComplete);
                intent.putExtra("com.acmeapps.lguintanchachaofln.extra.OVERWRITE", false);
                ArrayList<String> badTypes = new ArrayList<String>();
                badTypes.add("text/html");
                intent.putStringArrayListExtra("com.acmeapps.lguintanchachaofln.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

                startService(intent);
                // Marked pending only after the downloader is started. The hold taken above stays
                // until a DOWNLOADED, CANCELLED or ERROR for this URI releases it.
                markPending(uri);
                return true;
            }
        }
        releaseForeground();
        return false;
    }

    @Override
    public final boolean deleteCachedFile(final String uri)
    {
        // Returns true whenever the map marks the URI as having a file, even before the
        // asynchronous delete finishes. On success the flag is cleared, the status reset to READY
        // and DELETED broadcast; on failure an error broadcast carries the path.
        if(cache != null && uri != null && uri.length() > 0)
        {
            // only delete if the file is marked as downloaded for this URL
            if (cache.hasFile(uri))
            {
                final String path = cache.getPath(uri);
                // An empty path still returns true without changing the item.
                if(path != null && path.length() > 0)
                {
                    final File file = new File(path);
                    if (file.exists())
                    {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                        {
                            @Override
                            public final void onDeleted(boolean success)
                            {
                                if (success)
                                {
                                    cache.setFlag(uri, false);
                                    cache.setStatus(uri, CacheItem.CacheStatus.READY);

                                    // broadcast deletion
                                    broadcastDeleted(uri, path);
                                }
                                else
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        task.execute(path);
                    } else
                    {
                        // A file already missing from disk is only unmarked; no broadcast is sent.
                        cache.setFlag(uri, false);

                        // update status of item
                        cache.setStatus(uri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    // Notify UI of cache file save or load cancellation
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.acmeapps.lguintanchachaofln.AudioCache.broadcast.CANCELLED");
        // CATEGORY_DEFAULT is the category this service's own receiver filters list, and each
        // broadcast it sends adds it too.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.acmeapps.lguintanchachaofln.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Notify UI of an error
    final void broadcastError()
    {
        // Sends an error with an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage.
        Intent intent = new Intent();
        intent.setAction("com.acmeapps.lguintanchachaofln.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.acmeapps.lguintanchachaofln.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // Notify UI of an error with a message for a file
    final void broadcastErrorMessage(String file, String errorMsg)
    {
        Intent intent = new Intent();
        intent.setAction("com.acmeapps.lguintanchachaofln.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.acmeapps.lguintanchachaofln.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("com.acmeapps.lguintanchachaofln.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    // Notify UI of file load event
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.acmeapps.lguintanchachaofln.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.acmeapps.lguintanchachaofln.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Notify UI of download completion
    final void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.acmeapps.lguintanchachaofln.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.acmeapps.lguintanchachaofln.extra.FROM_URI", key);
        intent.putExtra("com.acmeapps.lguintanchachaofln.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    // Notify UI of download existing in cache
    private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.acmeapps.lguintanchachaofln.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.acmeapps.lguintanchachaofln.extra.FROM_URI", uri);
        intent.putExtra("com.acmeapps.lguintanchachaofln.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    // Notify UI of download file delete
    final void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.acmeapps.lguintanchachaofln.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.acmeapps.lguintanchachaofln.extra.FROM_URI", uri);
        intent.putExtra("com.acmeapps.lguintanchachaofln.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    // Compare the cache time to the last time that it was saved
    private boolean isCacheChanged()
    {
        // Both timestamps start at zero, so a fresh service is clean until the first status change
        // or load.
        return (lastChangeTime > lastSaveTime);
    }

    // Save a cache under a named file
    private void saveNamedCache(String filename)
    {
        startSaving(filename, cache);
    }

    // Save cache to service's preferred file (if dirty)
    private void saveIfChanged()
    {
        // Saves under currentKey. When no key has been chosen, startSaving ignores the empty name
        // and the changes stay unsaved.
        if(isCacheChanged())
        {
            long now = System.currentTimeMillis();
            startSaving(currentKey, cache);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. The low-importance channel hides
        // the notification on the lock screen and shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel mChannel =
                    new NotificationChannel(PENDING_DOWNLOAD_NOTIFICATION_CHANNEL,
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer already created a map; this step covers a null or EMPTY map and
        // attaches the status listener in every case.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(DEFAULT_MAX_CACHE_SIZE, cacheDeleteListener);
        cache.statusListener = cacheStatusListener;

        // Each receiver is created and registered only once, with a filter listing one worker's
        // actions plus CATEGORY_DEFAULT.
        if(downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.acmeapps.lguintanchachaofln.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.acmeapps.lguintanchachaofln.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.acmeapps.lguintanchachaofln.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.acmeapps.lguintanchachaofln.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.acmeapps.lguintanchachaofln.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.acmeapps.lguintanchachaofln.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.acmeapps.lguintanchachaofln.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.acmeapps.lguintanchachaofln.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                currentSaveFile = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.acmeapps.lguintanchachaofln.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.acmeapps.lguintanchachaofln.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.acmeapps.lguintanchachaofln.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.acmeapps.lguintanchachaofln.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                currentLoadFile = "";
            }
        }

        if(updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.acmeapps.lguintanchachaofln.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.acmeapps.lguintanchachaofln.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.acmeapps.lguintanchachaofln.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            // The receivers are removed before the final save, so this instance does not handle
            // the SAVED result of that save.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver =  null;
        }

        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver =  null;
            currentSaveFile = "";
        }

        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver =  null;
            currentLoadFile = "";
        }

        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver =  null;
        }

        // save cache if data has changed
        saveIfChanged();
        // Listeners are detached and the field cleared, but any registry entry for the map is left
        // in place.
        if(cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches start requests by action; the intent and its action must be non-null. START
        // and SET_ITEM do nothing beyond starting the service.
        String action = intent.getAction();
        if(action.equals("com.acmeapps.lguintanchachaofln.AudioCache.action.START"))
        {

        }
        else if(action.equals("com.acmeapps.lguintanchachaofln.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.FILENAME");
            // An empty name falls back to the active key; with neither set, startSaving ignores
            // the request.
            if(filename == null || filename.length() == 0)
            {
                if(currentKey != null && currentKey.length() > 0)
                    filename = currentKey;
            }

            // save unless asked to save only when the cache has changed
            boolean onlyIfChanged = intent.getBooleanExtra("com.acmeapps.lguintanchachaofln.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED saves only when the cache is dirty; without it the save happens even
            // when nothing has changed.
            if(!onlyIfChanged || isCacheChanged())
            {
                saveNamedCache(filename);
            }
        }
        else if(action.equals("com.acmeapps.lguintanchachaofln.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.FILENAME");
            if(filename == null || filename.length() == 0)
            {
                if(currentKey != null && currentKey.length() > 0)
                    filename = currentKey;
            }
            // A plain load, not a merge, so its LOADED is handled only if the name is still the
            // active key.
            startLoading(filename);
        }
        else if(action.equals("com.acmeapps.lguintanchachaofln.AudioCache.action.SET_ITEM"))
        {

        }
        else if(action.equals("com.acmeapps.lguintanchachaofln.AudioCache.action.DOWNLOAD"))
        {
            String uri = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.acmeapps.lguintanchachaofln.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.acmeapps.lguintanchachaofln.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.acmeapps.lguintanchachaofln.extra.AUTOPLAY_INTENT");
            // Behaves like a direct enqueueDownload call; its result is discarded here.
            enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.acmeapps.lguintanchachaofln.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.FROM_URI");
            // The deletion result is not reported back to the sender of the intent; listeners
            // learn of it through the broadcasts.
            deleteCachedFile(uri);
        }

        // do not restart the service if the system kills it
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Defers entirely to the base class; removing the task does not, by itself, save the cache
        // or cancel downloads here.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
}
