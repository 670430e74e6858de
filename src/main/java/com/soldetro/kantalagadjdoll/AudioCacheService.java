/*
 * Runs an Android service that keeps an in-memory audio cache map, answers the AudioCache
 * interface by delegating to it, and hands long work to three helper services: FileDownloader
 * fetches remote audio, and AudioCacheSaver and AudioCacheLoader persist the map. Requests arrive
 * as onStartCommand actions or as direct calls through the binder, and work is started with
 * startService. Results come back as broadcasts caught by three inner receivers registered in
 * onCreate. These receivers update item status and rebroadcast under this service's own action
 * names. Status changes from the cache are forwarded as STATUS_CHANGE broadcasts and to one
 * optional listener. savingFilename and loadingFilename hold the latest save and load requested,
 * and a pending load waits until a save reply arrives.
 */
package com.soldetro.kantalagadjdoll;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the AudioCache itself, so a client bound through ServiceBinder can call cache methods
 * without sending intents.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Actions accepted by onStartCommand; START and SET_ITEM are accepted but do no work there.
     */
    private static final String ACTION_START = "com.soldetro.kantalagadjdoll.AudioCache.action.START";
    private static final String ACTION_SET_ITEM = "com.soldetro.kantalagadjdoll.AudioCache.action.SET_ITEM";
    private static final String ACTION_LOAD_CACHE = "com.soldetro.kantalagadjdoll.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SAVE_CACHE = "com.soldetro.kantalagadjdoll.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_DOWNLOAD = "com.soldetro.kantalagadjdoll.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.soldetro.kantalagadjdoll.AudioCache.action.DELETE";


    /**
     * Extra keys shared by the requests sent to the helper services and by the broadcasts sent out
     * to listeners.
     */
    private static final String EXTRA_FROM_URI = "com.soldetro.kantalagadjdoll.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.soldetro.kantalagadjdoll.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.soldetro.kantalagadjdoll.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = "com.soldetro.kantalagadjdoll.extra.OVERWRITE";
    /**
     * Public keys; startDownload uses them to pass the accepted MIME pattern and the list of
     * rejected types to FileDownloader.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.soldetro.kantalagadjdoll.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ACCEPT_HEADER = "com.soldetro.kantalagadjdoll.extra.ACCEPT_HEADER";
    private static final String EXTRA_ERROR_MESSAGE = "com.soldetro.kantalagadjdoll.extra.ERROR_MESSAGE";
    private static final String EXTRA_FILE = "com.soldetro.kantalagadjdoll.extra.FILE";
    private static final String EXTRA_STATUS = "com.soldetro.kantalagadjdoll.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.soldetro.kantalagadjdoll.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.soldetro.kantalagadjdoll.extra.AUDIO_CACHE";



    /**
     * Used when a SAVE_CACHE or LOAD_CACHE intent carries no filename or an empty one.
     */
    private static final String DEFAULT_FILENAME = "com.soldetro.kantalagadjdoll_cache.dat";
    private static final String BROADCAST_PREFIX = "com.soldetro.kantalagadjdoll.AudioCache.broadcast.";

    /**
     * Actions this service broadcasts; each is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";

    private static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    private static final String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";

    /**
     * Reply actions from FileDownloader, matched by downloaderReceiver.
     */
    private static final String DOWNLOADER_DOWNLOADED = "com.soldetro.kantalagadjdoll.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = "com.soldetro.kantalagadjdoll.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_CANCELLED = "com.soldetro.kantalagadjdoll.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "com.soldetro.kantalagadjdoll.FileDownloader.broadcast.ERROR";

    /**
     * Reply actions from AudioCacheSaver, matched by saverReceiver.
     */
    private static final String SAVER_SAVED = "com.soldetro.kantalagadjdoll.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.soldetro.kantalagadjdoll.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.soldetro.kantalagadjdoll.AudioCacheSaver.broadcast.ERROR";

    /**
     * Reply actions from AudioCacheLoader, matched by loaderReceiver.
     */
    private static final String LOADER_LOADED = "com.soldetro.kantalagadjdoll.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_CANCELLED = "com.soldetro.kantalagadjdoll.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.soldetro.kantalagadjdoll.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set only when a load succeeds; onDestroy saves the cache back under this name, and saveCache
     * skips the empty default.
     */
    String loadedFilename = "";
    /**
     * A load to run after the current save replies; cleared once that load starts or completes.
     */
    String pendingLoadFilename = "";

    /**
     * Replaced by the parcelled map on each successful load and set to null in onDestroy, so every
     * delegate below checks for null.
     */
    AudioCache cache = new AudioCacheMap();
    /**
     * Outside observer; it is called from the status listener installed on whichever cache is
     * current.
     */
    private StatusListener listener;
    private final Handler handler = new Handler();

    /**
     * Cleared whenever a matching save or load reply arrives, and reset in onCreate and onDestroy.
     */
    private boolean saving;
    private boolean loading;
    private String savingFilename;
    private String loadingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    @Nullable
    @Override
    public final CacheItem getItem(@Nullable final String fileUri) {
        // After onDestroy has nulled the cache, the delegates return neutral defaults such as an
        // empty item, "", false or NONE instead of throwing.
        return cache != null ? cache.getItem(fileUri) : CacheItem.empty();
    }

    @NonNull
    @Override
    public final String getDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public final void setListener (final StatusListener listener) {
        // The cache's status listener reads this field on each change, so a new listener also
        // applies to a cache loaded later.
        this.listener = listener;
    }

    @Override
    public final void setProgress(@Nullable final String fileUri, final int progress) {
        if (cache != null) cache.setProgress(fileUri, progress);
    }

    @Override
    public final void setProgressStatus (@Nullable final String fileUri,
                                         final int progress,
                                         @NonNull final CacheItem.Status status) {
        if (cache != null) cache.setProgressStatus(fileUri, progress, status);
    }

    @Override
    public final void setStatus(@Nullable final String fileUri, @NonNull final CacheItem.Status status) {
        if (cache != null) cache.setStatus(fileUri, status);
    }

    @Override
    public final void setPath(@Nullable final String fileUri, @Nullable final String path) {
        if (cache != null) cache.setPath(fileUri, path);
    }

    @Override
    public final void setDownloaded(@Nullable final String fileUri, final boolean downloaded) {
        if (cache != null) cache.setDownloaded(fileUri, downloaded);
    }

    @Override
    public final boolean contains(@Nullable final String fileUri) {
        return cache != null && cache.contains(fileUri);
    }

    @Override
    public final boolean isCached(@Nullable final String fileUri) {
        return cache != null && cache.isCached(fileUri);
    }

    @NonNull
    @Override
    public final CacheItem.Status getStatus(String fileUri) {
        return cache != null ? cache.getStatus(fileUri) : CacheItem.Status.NONE;
    }

    @NonNull
    @Override
    public final String getFilePath(String fileUri) {
        return cache != null ? cache.getFilePath(fileUri) : "";
    }

    @NonNull
    @Override
    public final String getFileName(String fileUri) {
        return cache != null ? cache.getFileName(fileUri) : "";
    }

    @NonNull
    @Override
    public final String createPath(String fileUri) {
        return cache != null ? cache.createPath(fileUri) : "";
    }

    /**
     * Returns true when the item is either already usable or queued for FileDownloader, and false
     * for a null or empty uri or when no network is available. Progress and the final result come
     * later through FileDownloaderReceiver.
     */
    public final boolean startDownload(@Nullable final String fileUri,
                                       final boolean overwrite,
                                       final boolean autoplay) {
        if ((cache != null) &&
                (fileUri != null) &&
                (fileUri.length() > 0)) {

            // An already downloaded file is reported instead of being fetched again
            if (!overwrite && cache.isCached(fileUri)) {
                // Being marked cached is not enough: the file must still exist on disk, otherwise
                // the request falls through to a fresh download.
                final String filePath = cache.getFilePath(fileUri);
                if ((new File(filePath)).exists()) {
                    // Example: with overwrite false, an already cached uri whose file still exists
                    // is set to READY and reported as ALREADY_IN_CACHE with its stored path, and
                    // nothing is downloaded.
                    cache.setStatus(fileUri, CacheItem.Status.READY);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fileUri);
                    intent.putExtra(EXTRA_TO_PATH, filePath);
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            // With no network the item's status is left as it was and the method returns false.
            if (NetworkChecker.isAvailable()) {
                // The path is created and stored before the intent is built, so the TO_PATH read
                // back through getFilePath is the freshly stored one.
                cache.setStatus(fileUri, CacheItem.Status.QUEUED);
                (new File(cache.getDirectory())).mkdirs();
                final String toFilePath = cache.createPath(fileUri);
                cache.setPath(fileUri, toFilePath);
                final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fileUri);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fileUri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cached-file shortcut above is skipped.
                intent.putExtra(EXTRA_OVERWRITE, false);
                final ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic error with an empty FILE extra, used when no specific message is available.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as the enum's name, so a receiver can rebuild it with
     * CacheItem.Status.valueOf.
     */
    final void broadcastStatus(@NonNull final String fileUri, @NonNull final CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fileUri);
        sendBroadcast(intent);
    }

    /**
     * Turns FileDownloader replies into cache status updates and public broadcasts; replies for a
     * null, empty or unknown uri are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // This test stands apart from the else-if chain below, but the actions differ, so at
            // most one branch runs for any intent.
            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                final String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fileUri != null) && (fileUri.length() > 0) && cache.contains(fileUri)) {
                        final String toFilePath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fileUri, CacheItem.Status.DOWNLOADING);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FROM_URI, fileUri);
                        broadcastIntent.putExtra(EXTRA_TO_PATH, toFilePath);
                        sendBroadcast(broadcastIntent);
                }
            }
            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                final String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fileUri != null) && (fileUri.length() > 0) && cache.contains(fileUri)) {
                        final String toFilePath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Marking the item downloaded before moving it to DOWNLOADED means
                        // anything reacting to the status change already sees isCached true.
                        cache.setDownloaded(fileUri, true);
                        cache.setStatus(fileUri, CacheItem.Status.DOWNLOADED);
                        // The autoplay flag set in startDownload travels through the downloader
                        // and is handed back to listeners here.
                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FROM_URI, fileUri);
                        broadcastIntent.putExtra(EXTRA_TO_PATH, toFilePath);
                        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                        sendBroadcast(broadcastIntent);
                }
            } else if (DOWNLOADER_CANCELLED.equals(action)) {
                final String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fileUri != null) && (fileUri.length() > 0) && cache.contains(fileUri)) {
                        // A cancelled download only changes the status; no CANCELLED broadcast is
                        // sent for it.
                        cache.setStatus(fileUri, CacheItem.Status.CANCELLED);
                }
            } else if (DOWNLOADER_ERROR.equals(action)) {
                final String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fileUri != null) && (fileUri.length() > 0) && cache.contains(fileUri)) {
                        cache.setStatus(fileUri, CacheItem.Status.ERROR);
                        // A non-empty message from the downloader is forwarded in the FILE extra;
                        // without one, the generic error with an empty FILE is sent.
                        final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_FILE, errorMessage);
                            sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                }
            }
        }
    }

    /**
     * Shared by the saver and loader receivers; the payload is the cache filename, not a media
     * uri.
     */
    final void broadcastCancelled(@NonNull final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Accepts a reply only when its filename matches savingFilename. Whatever the outcome (saved,
     * cancelled or error), a pending load is started afterwards, so a load never reads a file
     * while a save to it is still being written.
     */
    public class AudioCacheSaverReceiver  extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (SAVER_SAVED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    saving = false;
                    savingFilename = "";

                    // loadCache clears pendingLoadFilename itself when it matches; the reset that
                    // follows covers the case where loadCache skipped the request.
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if (SAVER_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    saving = false;
                    savingFilename = "";

                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if (SAVER_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    saving = false;
                    savingFilename = "";

                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * On LOADED the service drops its current map and adopts the one sent back by
     * AudioCacheLoader, provided the reply matches loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (LOADER_LOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(loadingFilename)) {
                    loadedFilename = filename;
                    // The cast means the loader must return an AudioCacheMap; the previous map and
                    // its status listener are simply dropped.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

                    // The pending request for this same file has now been satisfied, so it is not
                    // run again after a later save.
                    if (filename.equals(pendingLoadFilename)) {
                        pendingLoadFilename = "";
                    }

                    // The new map has no listener of its own, so forwarding to broadcasts and to
                    // the outside listener must be reinstalled, just as in onCreate.
                    cache.setListener(new AudioCache.StatusListener() {
                        @Override
                        public final void onStatusChanged(final @NonNull String fileUri, final @NonNull CacheItem.Status status) {
                            broadcastStatus(fileUri, status);
                            if (listener != null) listener.onStatusChanged(fileUri, status);
                        }
                    });

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    loading = false;
                    loadingFilename = "";
                }
            } else if (LOADER_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(loadingFilename)) {
                    // Cancelled and failed loads keep the current cache unchanged and only report
                    // the outcome.
                    AudioCacheService.this.broadcastCancelled(filename);
                    loading = false;
                    loadingFilename = "";
                }
            } else if (LOADER_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Ignores empty names, a missing cache and a repeated request for the file already being
     * saved; a request for a different name replaces savingFilename, so only replies for the
     * newest save are then accepted.
     */
    final void saveCache(@NonNull final String filename) {
        if ((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(savingFilename)) {
                final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // The cast requires the live cache to be an AudioCacheMap, which is parcelable.
                intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
                intent.putExtra(EXTRA_FILENAME, filename);

                saving = true;
                savingFilename = filename;
                startService(intent);
        }
    }

    /**
     * Same guards as saveCache, keyed on loadingFilename. The result is applied only when LOADED
     * arrives, so until then calls still see the old cache.
     */
    final void loadCache(@NonNull final String filename) {
        if ((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(loadingFilename)) {
            final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loading = true;
            loadingFilename = filename;
            startService(intent);

            // Starting the load satisfies a matching pending request, so it is cleared here and
            // will not run again after the next save reply.
            if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
        }
    }


    /**
     * Returns true once the uri is known to be cached and a network is available, before any
     * deletion has finished. The outcome arrives later as DELETED or ERROR. For an item whose path
     * is empty, nothing happens, yet the method still returns true.
     */
    public final boolean deleteCachedFile(@Nullable final String fileUri) {
        if ((cache != null) && (fileUri != null) && (fileUri.length() > 0) &&
                NetworkChecker.isAvailable() &&
                cache.isCached(fileUri)) {
            final String filePath = cache.getFilePath(fileUri);
            if ((filePath != null) && (filePath.length() > 0)) {
                if ((new File(filePath)).exists()) {
                  // FileDeleteTask deletes on its own schedule and reports through this callback;
                  // fileUri and filePath are captured for use in either outcome.
                  FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                      @Override
                        public final void onDeleteFinished(boolean result) {
                          if (result) {
                              // The item stays in the cache but is marked not downloaded and
                              // READY, so a later startDownload fetches it again.
                              cache.setDownloaded(fileUri, false);
                              cache.setStatus(fileUri, CacheItem.Status.READY);
                              final Intent intent = new Intent();
                              intent.setAction(BROADCAST_DELETED);
                              intent.addCategory(Intent.CATEGORY_DEFAULT);
                              intent.putExtra(EXTRA_FROM_URI, fileUri);
                              intent.putExtra(EXTRA_TO_PATH, filePath);
                              sendBroadcast(intent);
                          } else {
                              // The failure message is formatted from a string resource with the
                              // file path inserted; the uri goes in the FILE extra.
                              final String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                              final Intent intent = new Intent();
                              intent.setAction(BROADCAST_ERROR);
                              intent.addCategory(Intent.CATEGORY_DEFAULT);
                              intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                              intent.putExtra(EXTRA_FILE, fileUri);
                              sendBroadcast(intent);
                          }
                      }
                  });
                    task.execute(filePath);
                } else {
                    // A file already gone from disk is treated as deleted and only the cache entry
                    // is updated, without a DELETED broadcast.
                    cache.setDownloaded(fileUri, false);
                    cache.setStatus(fileUri, CacheItem.Status.READY);
                }
            }
            return true;
        }

        return false;
    }

    @Nullable
    @Override
    public IBinder onBind(@NonNull final Intent intent) {
        // Binders get a ServiceBinder wrapping this instance, through which they call the
        // AudioCache methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(@NonNull final Intent intent) {
        /* true to have onRebind(Intent) called on subsequent binds */
        return true;
    }

    @Override
    public void onCreate() {
        // A field-initialized map normally exists already; this replaces a null cache or the
        // shared EMPTY instance, so the listener below is never attached to EMPTY.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap();
        }

        // Every status change in the cache goes out as a STATUS_CHANGE broadcast and then to the
        // outside listener, if one is set.
        cache.setListener(new AudioCache.StatusListener() {
            @Override
            public final void onStatusChanged(final @NonNull String fileUri, final @NonNull CacheItem.Status status) {
                broadcastStatus(fileUri, status);
                if (listener != null) listener.onStatusChanged(fileUri, status);
            }
        });


        // Each receiver is registered once, guarded by its null field, and as not exported, so
        // only broadcasts from inside the app reach it.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            intentFilter.addAction(DOWNLOADER_DOWNLOADING);
            intentFilter.addAction(DOWNLOADER_CANCELLED);
            intentFilter.addAction(DOWNLOADER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            ContextCompat.registerReceiver(this, downloaderReceiver, intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(SAVER_SAVED);
            intentFilter.addAction(SAVER_CANCELLED);
            intentFilter.addAction(SAVER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            ContextCompat.registerReceiver(this, saverReceiver, intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            // Flags are reset along with registration, because replies to a save or load from an
            // earlier instance could not be matched anyway.
            saving = false;
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(LOADER_LOADED);
            intentFilter.addAction(LOADER_CANCELLED);
            intentFilter.addAction(LOADER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            ContextCompat.registerReceiver(this, loaderReceiver, intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            loading = false;
            loadingFilename = "";
        }
    }

    /**
     * Receivers are unregistered and the in-flight markers reset before the final save, so no
     * reply to that save is handled by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }
        // Persists the map under the last loaded filename; if no load ever succeeded the name is
        // empty and saveCache does nothing.
        saveCache(loadedFilename);
        if (cache != null) cache.setListener(null);
        // After this, the AudioCache delegates fall back to their null-cache defaults.
        cache = null;
    }

    /**
     * Dispatches on the intent action; unknown actions and START or SET_ITEM do nothing, and a
     * request's result is reported by broadcast rather than through the return value.
     */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (AudioCacheService.ACTION_START.equals(action)) {
            // nothing to do
        } else if (AudioCacheService.ACTION_SAVE_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: a SAVE_CACHE intent with no FILENAME extra saves to DEFAULT_FILENAME;
            // LOAD_CACHE below falls back the same way.
            if ((filename == null) || (filename.length() == 0)) filename = AudioCacheService.DEFAULT_FILENAME;
            saveCache(filename);
        } else if (AudioCacheService.ACTION_LOAD_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null) || (filename.length() == 0)) filename = AudioCacheService.DEFAULT_FILENAME;
            loadCache(filename);
        } else if (AudioCacheService.ACTION_SET_ITEM.equals(action)) {
            // nothing to do
        } else if (AudioCacheService.ACTION_DOWNLOAD.equals(action)) {
            final String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Both flags default to false when the extras are absent, so a bare DOWNLOAD uses the
            // cached copy if one exists and does not autoplay.
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            startDownload(fileUri, overwrite, autoplay);
        } else if (AudioCacheService.ACTION_DELETE.equals(action)) {
            final String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fileUri);
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted until a new
        // start request arrives.
        return Service.START_NOT_STICKY;
    }
}
