/*
 * An IntentService downloads one URI per queued intent on its worker thread, to a named file or
 * into a directory. It reports the outcome through local broadcasts: DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the request's extras plus the URI. Cancel
 * intents are matched in onStartCommand on the main thread. A match sets the volatile cancelled
 * flags on the service and on the current ProgressBroadcaster, and onHandleIntent later skips the
 * cancel intent. downloadFile holds a Wi-Fi lock while HttpDownloader opens the connection and
 * saves the body, reporting progress through ProgressBroadcaster.
 */
package com.ixlerel.dev5495.app60969;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	
	public static final String BROADCAST_PREFIX = "com.ixlerel.dev5495.app60969.FileDownloader.broadcast.";
	
	public static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
	public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
	public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static final String ACTION_PREFIX = "com.ixlerel.dev5495.app60969.FileDownloader.action.";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	private static final String EXTRA_PREFIX = "com.ixlerel.dev5495.app60969.extra.";
	
	/**
	 * Read from request and cancel intents and written into every broadcast; in a cancel intent a
	 * null value cancels whatever download is running.
	 */
	public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
	
	public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
	
	private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
	
	private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
	private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
	
	private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
	
	public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
	
	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread
	 * after the download, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Describe the download in progress so that onStartCommand can tell whether a cancel intent
	 * refers to it.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	
	LocalBroadcastManager broadcastManager;
	
	/**
	 * Kept in a field, not only as a local, so a cancel arriving on the main thread can flag the
	 * listener the saver is calling.
	 */
	volatile ProgressBroadcaster progressListener;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	/**
	 * Called by the system when the service is first created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Flags any running download so the worker thread sees a cancellation when the service is
		// torn down.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_CANCEL)) {
					final String uri = intent.getStringExtra(EXTRA_FROM_URI);
					
					long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
					// A zero on either side skips the check; otherwise a current download stamped
					// 1000 is cancelled by a request stamped 1000 or 1200, but not by one stamped
					// 900.
					boolean timestampOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
					
					// A null URI cancels unconditionally, while an empty URI never matches.
					if (uri == null || (uri.length() > 0 && uri.equals(this.fromUri) && timestampOk)) {
						cancelled = true;
						if (progressListener != null)
							progressListener.cancelled = true;
						
						// Reports the URI of the running download, not the one named in the cancel
						// intent.
						broadcastCancelled(this.fromUri, intent);
						
						stopSelf();
					}
				}
			}
		}
		
		// The superclass also queues cancel intents for the worker thread, which is why
		// onHandleIntent returns early for them.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) return; // a cancel was handled in onStartCommand
		// Set before downloading so a cancel that arrives during this download can match it.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Without the extra, an existing destination file is replaced.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		
		// A null result means an IOException was already reported as ERROR, so neither broadcast
		// below is sent. An IllegalArgumentException from filename guessing is not caught here.
		File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		
		// notify we've been cancelled
		if (cancelled)
			broadcastCancelled(fromUri, intent);
		
		// notify successful download
		else if (toFile != null)
			broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
	}
	
	/**
	 * Returns the destination file, the existing file when not overwriting, or null after an
	 * IOException.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (fromUri != null && toPath != null) {
			File toFile = new File(toPath);
			
			// check if we're saving to a folder
			if (toFile.isDirectory()) {
				// guess file name
				String filename = URLUtil.guessFileName(fromUri, null, null);
				// When toPath is a directory, the name comes from the URI; for example, a URI
				// ending in /b.pdf saved into /sdcard/x gives /sdcard/x/b.pdf.
				if (filename == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				
				toFile = new File(toFile, filename);
			}
			
			// if we're not overwriting and destination file exists then just return
			if (!overwrite && toFile.exists())
				return toFile;
			
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			try {
				if (wifiLock != null) {
					// Without reference counting, one release frees the lock however often it was
					// acquired; the finally block releases it only if it is held, so a failed
					// acquire is harmless.
					wifiLock.setReferenceCounted(false);
					// this might not work on all devices
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException uoe) {
						uoe.printStackTrace();
					}
				}
				
				// notify download start
				broadcastDownloading(fromUri, toFile.getAbsolutePath(), originalIntent);
				
				// The listener gets its own copy of the request intent to read extras from for
				// each progress broadcast.
				progressListener = new ProgressBroadcaster(fromUri, new Intent(originalIntent));
				ProgressBroadcaster listener = progressListener;
				if (fromUri == null)
					throw new IllegalArgumentException("spec cannot be null");
				
				HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
				if (connection != null) {
					// A rejected content type is raised as a FileNotFoundException, an
					// IOException, so it takes the same ERROR broadcast path as network failures.
					if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes))
						throw new FileNotFoundException("Unacceptable content-type.");
					
					HttpDownloader.saveToFile(connection, toFile, listener);
				}
				
				return toFile;
			} catch (IOException e) {
				e.printStackTrace();
				
				// The exception's message becomes EXTRA_ERROR_MESSAGE and may be null.
				broadcastError(fromUri, e.getMessage(), originalIntent);
			} finally {
				if (wifiLock != null && wifiLock.isHeld())
					wifiLock.release();
			}
		}
		
		return null;
	}
	
	final class ProgressBroadcaster implements HttpDownloader.DownloadCallback {
		
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;
		
		volatile boolean cancelled;
		
		ProgressBroadcaster(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}
		
		@Override
		public final int getBufferSize() {
			// The buffer is 5% of the total with a 2 MiB floor. For example, 100,000,000 bytes
			// gives 5,000,000, while 10,000,000 bytes gives 500,000 and so 2,097,152. Any total
			// under 41,943,040 bytes, or a total not yet set (zero), uses 2 MiB.
			return Math.max((int) (0.05 * totalBytes), 2048 * 1024);
		}
		
		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
		
		@Override
		public final boolean onProgress(long progressBytes) {
			// Progress broadcasts stop once cancelled; returning the flag lets
			// HttpDownloader.saveToFile learn of the cancellation.
			if (!cancelled)
				broadcastProgress(fromUri, totalBytes, progressBytes, originalIntent);
			
			return cancelled;
		}
	}
	
	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The request extras go in first so the URI, path, byte counts and error message put
		// afterwards replace any same-named request values.
		if (originalIntent != null && originalIntent.getExtras() != null)
			broadcast.putExtras(originalIntent.getExtras());
		
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastProgress(String fromUri, long totalBytes, long progressBytes, Intent originalIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PROGRESS);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (originalIntent != null)
			broadcast.putExtras(originalIntent.getExtras());
		
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (originalIntent != null)
			broadcast.putExtras(originalIntent.getExtras());
		
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (originalIntent != null)
			broadcast.putExtras(originalIntent.getExtras());
		
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (originalIntent != null)
			broadcast.putExtras(originalIntent.getExtras());
		
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		
		broadcastManager.sendBroadcast(broadcast);
	}
}
