/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the request extras and records the URI and
 * timestamp of the current run in shared volatile fields. It then hands off to downloadFile, which
 * resolves the target file, holds a Wi-Fi lock and streams the data through HttpDownloader with a
 * ProgressReporter as listener. CANCEL intents are acted on in onStartCommand, on the main thread,
 * by matching them against those fields and setting cancelled flags that the worker and the
 * reporter read. Every broadcast adds FROM_URI to the request's extras, so receivers can tell
 * requests apart.
 */
package com.mivorio.dev774470.app880277;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written on the worker thread in downloadFile and read on the main thread by onStartCommand
     * and onDestroy, hence volatile; it holds the reporter of the latest run.
     */
    volatile ProgressReporter progressReporter;
    /**
     * Set from the main thread by a matching CANCEL or by onDestroy and checked by onHandleIntent
     * after downloadFile returns; nothing here sets it back to false.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager localBroadcastManager;

    /**
     * URI and timestamp of the run in progress, kept so onStartCommand can decide whether a CANCEL
     * targets it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or when it already exists and overwrite is false;
     * returns null on null arguments or an IOException, the latter after an ERROR broadcast. Other
     * exceptions, such as the IllegalArgumentException for an unknown file name, reach the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File f = new File(toPath);
        if (f.isDirectory()) {
            // When toPath is a directory, the file goes inside it under the name
            // URLUtil.guessFileName gives for the URI.
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            f = new File(f, fileName);
        }

        // An existing file is returned untouched and without a DOWNLOADING broadcast, yet
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && f.exists())
            return f;

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting a single release frees the lock, however often it was
                // acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged; the download goes on without the lock.
                    e.printStackTrace();
                }
            }

            // Announces the start with the resolved absolute target path, which differs from
            // TO_PATH when that named a directory.
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev774470.app880277.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                broadcast.putExtras(originalIntent.getExtras());
            broadcast.putExtra("com.mivorio.dev774470.app880277.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.mivorio.dev774470.app880277.extra.TO_PATH", f.getAbsolutePath());
            localBroadcastManager.sendBroadcast(broadcast);

            // Stored in the field before the download starts, so a CANCEL or onDestroy arriving
            // mid-download can flag it; it gets its own copy of the request intent.
            progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            HttpDownloader.download(fromUri, f, acceptHeader, unacceptableMimeTypes, progressReporter);

            return f;
        } catch (IOException e) {
            e.printStackTrace();
            // If the run was also cancelled, ERROR is sent here and CANCELLED follows from
            // onHandleIntent.
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Runs on every exit, including a thrown exception, so no path leaves the lock held.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev774470.app880277.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra("com.mivorio.dev774470.app880277.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev774470.app880277.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra("com.mivorio.dev774470.app880277.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev774470.app880277.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destruction can come while onHandleIntent is still running on the worker thread; setting
        // both flags stops further PROGRESS broadcasts and makes that run end with CANCELLED.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it is no download of its own.
        if ("com.mivorio.dev774470.app880277.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Recorded before validation, so the fields describe the latest request even when it is
        // rejected below.
        fromUri = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev774470.app880277.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
            intent.getStringArrayListExtra("com.mivorio.dev774470.app880277.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev774470.app880277.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation wins over the result: a cancelled run sends CANCELLED and never DOWNLOADED,
        // even when a file was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        if (downloadedFile != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev774470.app880277.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcast.putExtras(intent.getExtras());
            broadcast.putExtra("com.mivorio.dev774470.app880277.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.mivorio.dev774470.app880277.extra.TO_PATH", downloadedFile.getAbsolutePath());
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev774470.app880277.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev774470.app880277.extra.TIMESTAMP", 0L);
                // A timestamp of 0 on either side skips the check; otherwise the CANCEL must not
                // be older than the run: cancel 100 against run 150 is ignored, while 150 or 200
                // applies.
                boolean timestampOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // An empty FROM_URI matches nothing, unlike a missing one, which cancels whatever
                // is running.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    //cancel if no uri was given (any download) or the uri matches this download
                    //and the timestamp isn't older than this run. The run broadcasts CANCELLED
                    //when it returns.
                    cancelled = true;
                    if (progressReporter != null)
                        progressReporter.cancelled = true;
                    stopSelf();
                }
            }
        }
        // The superclass still queues CANCEL intents, which is why onHandleIntent returns early
        // for them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener passed to HttpDownloader; turns progress callbacks into PROGRESS broadcasts and
     * carries the per-run cancelled flag back to the download.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // bytes between progress reports: 5% of the total, at least 2 MB
        @Override
        public final int getReportInterval() {
            // For 100 MB, 5% is 5242880 bytes, above the floor; for 10 MB it is 524288, so the
            // 2097152-byte floor applies, as it does while the total is still 0.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progress) {
            // Once cancelled, no more broadcasts go out, and each later report returns true to
            // HttpDownloader.
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev774470.app880277.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    broadcast.putExtras(originalIntent.getExtras());
                broadcast.putExtra("com.mivorio.dev774470.app880277.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev774470.app880277.extra.PROGRESS_BYTES", progress);
                broadcast.putExtra("com.mivorio.dev774470.app880277.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until HttpDownloader calls this, totalBytes is 0 and PROGRESS broadcasts carry a
            // total of 0.
            this.totalBytes = totalBytes;
        }
    }
}
