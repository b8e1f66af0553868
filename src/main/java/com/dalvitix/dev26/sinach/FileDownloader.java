/*
 * Runs download requests one at a time on a background worker thread. Each request saves a URL to
 * a file, or into a directory under a name guessed from the URL, and reports each stage through
 * local broadcasts that carry the request's own extras. Cancel requests are handled at once in
 * onStartCommand on the main thread by setting volatile flags. The worker's progress callback
 * returns those flags to the download helper. The worker records the URL and timestamp of the
 * current request so that a cancel only matches the download in progress.
 */
package com.dalvitix.dev26.sinach;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL = "com.example.audioplayer.FileDownloader.action.CANCEL";
	public static final String EXTRA_FROM_URI = "com.example.audioplayer.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.example.audioplayer.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.example.audioplayer.extra.OVERWRITE";
   	public static final String EXTRA_ACCEPT_HEADER = "com.example.audioplayer.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.example.audioplayer.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.example.audioplayer.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.example.audioplayer.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.example.audioplayer.extra.TIMESTAMP";

    /**
     * Every broadcast below first copies the extras of the request that caused it and then sets
     * EXTRA_FROM_URI, so receivers can match replies to their own requests.
     */
    public static final String BROADCAST_DOWNLOADING = "com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.example.audioplayer.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.example.audioplayer.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.example.audioplayer.FileDownloader.broadcast.PROGRESS";

    /**
     * Obtained in onCreate, and every broadcast helper depends on it, so nothing may broadcast
     * before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Set from onStartCommand and onDestroy on the main thread, reset and read by onHandleIntent
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
    /**
     * URL and request timestamp of the download in progress, written by the worker at the start of
     * each request and compared by onStartCommand against incoming cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;

	@Override
	public void onCreate() {
		super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
		// Both flags are set so that a running transfer sees the cancel at its next progress
		// callback.
		cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel matches when either timestamp is missing (0) or the cancel is no older
                // than the running request; for example, a cancel stamped 100 does not stop a
                // download requested at 150, so a stale cancel for an earlier request of the same
                // URL is ignored.
                boolean match = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
				// A null URI cancels whatever is running, and an empty URI matches nothing. The
				// broadcast names this.fromUri, the running download's URL, not the URI in the
				// cancel request.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && match)) {
					cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                    broadcastCancelled(this.fromUri, intent);
				}
			}
		}
		// Passing every intent on, cancels included, queues it for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
	protected void onHandleIntent(final Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only so that the service stops
        // after the last request. Each download starts uncancelled.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing target file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the file result so that a download stopped by the flag reports CANCELLED
        // rather than DOWNLOADED, whatever download returned.
        if (cancelled) {
        	broadcastCancelled(fromUri, intent);
			return;
        }
        // A null file means download has already broadcast an error.
        if (file != null)
            broadcastDownloaded(fromUri, file, intent);
	}

    /**
     * Replaced by download for each transfer and read by onStartCommand and onDestroy to pass a
     * cancel on to the running transfer.
     */
    ProgressListener listener;

    /**
     * Resolves the target file, then holds a Wi-Fi lock while the helper transfers the data.
     * Returns the file, or null after broadcasting an error for an IOException.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null)
            return null;

        File out = new File(toPath);
        // For a directory, the name comes from the URL; for example, directory music and a URL
        // ending in /a.mp3 give music/a.mp3.
        if (out.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            out = new File(out, filename);
        }
        // An existing file is kept without any network access or DOWNLOADING broadcast, and
        // onHandleIntent then reports it as downloaded.
        if (!overwrite && out.exists())
            return out;

        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (lock != null) {
                // Not reference-counted, so the single release in finally frees the lock. If
                // acquire is unsupported, the error is only logged and the download proceeds
                // without the lock.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String outPath = out.getAbsolutePath();

            Intent downloading = new Intent();
            downloading.setAction(BROADCAST_DOWNLOADING);
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                downloading.putExtras(intent.getExtras());
            downloading.putExtra(EXTRA_FROM_URI, fromUri);
            downloading.putExtra(EXTRA_TO_PATH, outPath);

            localBroadcastManager.sendBroadcast(downloading);

            // The listener gets its own copy of the request intent to use in its progress
            // broadcasts.
            listener = new ProgressListener(fromUri, new Intent(intent));
            // Blocks the worker thread until the helper returns; an IOException from it becomes an
            // ERROR broadcast in the catch below.
            DownloadHelper.download(fromUri, out, acceptHeader, unacceptableMimeTypes, listener);

            return out;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // Runs on every exit path, including exceptions other than IOException.
            if (lock != null && lock.isHeld())
                lock.release();
        }
    }

    /**
     * Callback given to the helper: it stores the total size, says how many bytes to let pass
     * between reports, and on each report broadcasts progress and returns whether to stop.
     */
    private final class ProgressListener implements DownloadHelper.Callback {

        private ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        /**
         * Written on the main thread by onStartCommand and onDestroy; volatile so the worker sees
         * it at the next onProgress.
         */
        volatile boolean cancelled;

        // bytes between progress updates: 5% of the total, but no less than 2 MiB
        @Override
        public final int getProgressInterval() {
            // For example, 100 MB total gives 5 MB, while 10 MB total gives 0.5 MB and so the 2
            // MiB floor; an unknown total of 0 also gives 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel, progress broadcasts stop and true is returned to the helper.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

 	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

    /**
     * The message may be null, because it is taken from IOException.getMessage.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent with the absolute path of the saved file, which can differ from the requested path when
     * that path was a directory.
     */
    private void broadcastDownloaded(String fromUri, File file, Intent originalIntent) {
        String toPath = file.getAbsolutePath();
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
    		intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent with EXTRA_TOTAL_BYTES as last passed to setTotalBytes, or 0 if it was never called.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }
}
