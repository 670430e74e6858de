package com.soldetro.kantalagadjdoll;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * IntentService that downloads EXTRA_FROM_URI over HTTP to EXTRA_TO_PATH, one download at a time.
 * The body goes to a hidden temporary file beside the target, which is renamed to the target once
 * complete. It broadcasts DOWNLOADING when it starts, then DOWNLOADED, CANCELLED or ERROR (with
 * EXTRA_ERROR_MESSAGE). ACTION_CANCEL with EXTRA_FROM_URI cancels the running and queued downloads
 * of that URI.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.soldetro.kantalagadjdoll.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.soldetro.kantalagadjdoll.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.soldetro.kantalagadjdoll.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.soldetro.kantalagadjdoll.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = "com.soldetro.kantalagadjdoll.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.soldetro.kantalagadjdoll.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ACCEPT_HEADER = "com.soldetro.kantalagadjdoll.extra.ACCEPT_HEADER";
    private static final String EXTRA_ERROR_MESSAGE = "com.soldetro.kantalagadjdoll.extra.ERROR_MESSAGE";

    private static final String DOWNLOADING = "com.soldetro.kantalagadjdoll.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADED = "com.soldetro.kantalagadjdoll.FileDownloader.broadcast.DOWNLOADED";
    private static final String CANCELLED = "com.soldetro.kantalagadjdoll.FileDownloader.broadcast.CANCELLED";
    private static final String ERROR = "com.soldetro.kantalagadjdoll.FileDownloader.broadcast.ERROR";

    /**
     * URIs whose downloads are cancelled. A URI is added by onStartCommand on the main thread and
     * removed when its CANCEL intent comes out of the queue, after every download of that URI
     * queued before it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /** Handles CANCEL right away, before the intent is queued behind the running download. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        if (cancelled.contains(fromUri)) {
            broadcast(new Intent(CANCELLED).putExtra(EXTRA_FROM_URI, fromUri));
            return;
        }
        final File target = new File(toPath);
        // Without overwrite, a file already at the target is taken as the download
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }
        broadcast(new Intent(DOWNLOADING).putExtra(EXTRA_FROM_URI, fromUri).putExtra(EXTRA_TO_PATH, toPath));

        final File temp = new File(target.getParentFile(), "." + target.getName());
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (code < 200 || code > 299) {
                error = "HTTP " + code + " for " + fromUri;
            } else if (type != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    if (type.toLowerCase(Locale.ROOT).startsWith(mimeType.toLowerCase(Locale.ROOT))) {
                        error = "Unacceptable content type " + type + " for " + fromUri;
                        break;
                    }
                }
            }
            if (error == null) {
                final InputStream in = connection.getInputStream();
                final OutputStream out = new FileOutputStream(temp);
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) connection.disconnect();
        }

        if (cancelled.contains(fromUri)) {
            temp.delete();
            broadcast(new Intent(CANCELLED).putExtra(EXTRA_FROM_URI, fromUri));
        } else if (error != null || !temp.renameTo(target)) {
            temp.delete();
            broadcast(new Intent(ERROR).putExtra(EXTRA_FROM_URI, fromUri)
                    .putExtra(EXTRA_ERROR_MESSAGE, error != null ? error : "Unable to write " + toPath));
        } else {
            broadcastDownloaded(fromUri, toPath, autoplay);
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        broadcast(new Intent(DOWNLOADED).putExtra(EXTRA_FROM_URI, fromUri)
                .putExtra(EXTRA_TO_PATH, toPath).putExtra(EXTRA_AUTOPLAY, autoplay));
    }

    /** Sends the result to this app's receivers only. */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
