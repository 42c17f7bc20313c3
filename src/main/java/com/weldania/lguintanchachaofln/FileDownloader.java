/*
 * A queued background service that downloads one URI per start request into a file and reports
 * each stage through local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED), each
 * carrying the request's extras. onStartCommand runs on the main thread and handles cancel
 * requests at once. Download intents go on to onHandleIntent on the worker thread, which calls
 * downloadFile, and that in turn calls HttpDownloader with a progress listener. The volatile
 * fields cancelled, fromUri, timestamp and progressListener are shared between the two threads,
 * which is how a cancel reaches a running download.
 */
package com.weldania.lguintanchachaofln;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;
	LocalBroadcastManager broadcastManager;
	volatile DownloadProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the written file, or the existing file when overwrite is off, or null after an ERROR
	 * broadcast when an IOException occurs; if no file name can be guessed for a directory target,
	 * it throws instead.
	 */
	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		File toFile = new File(toPath);
		// When the target is a directory, the file name comes from the URI; for example,
		// downloading .../song.mp3 into /sdcard/Music gives /sdcard/Music/song.mp3.
		if (toFile.isDirectory()) {
			final String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, fileName);
		}

		// Here an existing file is returned without any DOWNLOADING broadcast, so the caller goes
		// straight to DOWNLOADED.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}

		final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				// Without reference counting, one release frees the lock however often it was
				// acquired, which keeps the finally block simple.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException ex) {
					ex.printStackTrace();
				}
			}
			final String toAbsolutePath = toFile.getAbsolutePath();

			final Intent notifyIntent = new Intent();
			notifyIntent.setAction("com.acmeapps.lguintanchachaofln.FileDownloader.broadcast.DOWNLOADING");
			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The caller's extras are copied first so receivers can match the broadcast to their
			// request, and FROM_URI and TO_PATH are then written over them, with TO_PATH now the
			// resolved absolute path.
			if (intent != null) {
				final Bundle extras = intent.getExtras();
				if (extras != null) {
					notifyIntent.putExtras(extras);
				}
			}
			notifyIntent.putExtra("com.acmeapps.lguintanchachaofln.extra.FROM_URI", fromUri);
			notifyIntent.putExtra("com.acmeapps.lguintanchachaofln.extra.TO_PATH", toAbsolutePath);
			broadcastManager.sendBroadcast(notifyIntent);

			// The listener is stored in the field so that onStartCommand and onDestroy can flag it
			// while HttpDownloader is still running on this thread.
			progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
			HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
			return toFile;
		} catch (IOException ex) {
			ex.printStackTrace();
			broadcastError(fromUri, ex.getMessage(), intent);
		} finally {
			if (wifiLock != null) {
				if (wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		return null;
	}

	private void broadcastCancelled(final String fromUri, final Intent intent) {
		final Intent notifyIntent = new Intent();
		notifyIntent.setAction("com.acmeapps.lguintanchachaofln.FileDownloader.broadcast.CANCELLED");
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				notifyIntent.putExtras(extras);
			}
		}
		notifyIntent.putExtra("com.acmeapps.lguintanchachaofln.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(notifyIntent);
	}

	private void broadcastError(final String fromUri, final String errorMessage, final Intent intent) {
		final Intent notifyIntent = new Intent();
		notifyIntent.setAction("com.acmeapps.lguintanchachaofln.FileDownloader.broadcast.ERROR");
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				notifyIntent.putExtras(extras);
			}
		}
		notifyIntent.putExtra("com.acmeapps.lguintanchachaofln.extra.FROM_URI", fromUri);
		notifyIntent.putExtra("com.acmeapps.lguintanchachaofln.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(notifyIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast relies on this manager, and it is set here before any start request
		// reaches onStartCommand or onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Both flags are set, so a download still in progress stops sending PROGRESS and reports
		// cancellation to HttpDownloader.
		this.cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A cancel request was handled in onStartCommand; it is no download.
		if ("com.acmeapps.lguintanchachaofln.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		this.fromUri = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.FROM_URI");
		// A missing timestamp reads as 0, which the cancel check in onStartCommand treats as
		// matching any request.
		this.timestamp = intent.getLongExtra("com.acmeapps.lguintanchachaofln.extra.TIMESTAMP", 0L);

		final String toPath = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.ACCEPT_HEADER");

		final ArrayList<String> preUnacceptableMimeTypes = intent.getStringArrayListExtra("com.acmeapps.lguintanchachaofln.extra.UNACCEPTABLE_MIME_TYPES");
		final boolean overwrite = intent.getBooleanExtra("com.acmeapps.lguintanchachaofln.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		final File toFile = downloadFile(fromUri, toPath, acceptHeader, preUnacceptableMimeTypes, overwrite, intent);
		// The flag is checked only after the download returns, so a cancel received mid-transfer
		// yields CANCELLED instead of DOWNLOADED, whatever the file's state.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}

		if (toFile != null) {
			final String toAbsolutePath = toFile.getAbsolutePath();

			final Intent notifyIntent = new Intent();
			notifyIntent.setAction("com.acmeapps.lguintanchachaofln.FileDownloader.broadcast.DOWNLOADED");
			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				final Bundle extras = intent.getExtras();
				if (extras != null) {
					notifyIntent.putExtras(extras);
				}
			}
			notifyIntent.putExtra("com.acmeapps.lguintanchachaofln.extra.FROM_URI", fromUri);
			notifyIntent.putExtra("com.acmeapps.lguintanchachaofln.extra.TO_PATH", toAbsolutePath);
			broadcastManager.sendBroadcast(notifyIntent);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.acmeapps.lguintanchachaofln.FileDownloader.action.CANCEL")) {
					final String fromUri = intent.getStringExtra("com.acmeapps.lguintanchachaofln.extra.FROM_URI");
					final long timestamp = intent.getLongExtra("com.acmeapps.lguintanchachaofln.extra.TIMESTAMP", 0L);
					// a cancel request older than the running download is ignored
					final boolean sameTimestamp = timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp;
					// A null URI cancels whatever is running, an empty one never matches, and any
					// other URI must equal the current download's.
					if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && sameTimestamp)) {
						this.cancelled = true;
						if (progressListener != null) {
							progressListener.cancelled = true;
						}
						// The broadcast carries the running download's URI, not the request's, so
						// a null-URI cancel still names what was stopped.
						broadcastCancelled(this.fromUri, intent);
						stopSelf();
					}
				}
			}
		}
		// The cancel intent is still passed on and queued here, which is why onHandleIntent drops
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sends a PROGRESS broadcast on each callback and passes the shared cancel flag back to
	 * HttpDownloader; totalBytes stays 0 until setTotalBytes is called.
	 */
	final class DownloadProgressListener implements HttpDownloader.ProgressListener {
		private long totalBytes;
		private String fromUri;
		private Intent intent;
		volatile boolean cancelled;

		DownloadProgressListener(final String fromUri, Intent intent) {
			super();
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final int getUpdateThreshold() {
			// The threshold is the larger of 5% of the total and 2 MiB: for 100,000,000 bytes it
			// is 5,000,000, for 10,000,000 it is 2,097,152, and with an unknown total of 0 it is
			// also 2,097,152.
			return Math.max((int) (((double) this.totalBytes) * .05), 2097152);
		}

		@Override
		public final boolean onProgress(final long progressBytes) {
			if (!cancelled) {
				final Intent notifyIntent = new Intent();
				notifyIntent.setAction("com.acmeapps.lguintanchachaofln.FileDownloader.broadcast.PROGRESS");
				notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					final Bundle extras = intent.getExtras();
					if (extras != null) {
						notifyIntent.putExtras(extras);
					}
				}
				notifyIntent.putExtra("com.acmeapps.lguintanchachaofln.extra.FROM_URI", fromUri);
				notifyIntent.putExtra("com.acmeapps.lguintanchachaofln.extra.PROGRESS_BYTES", progressBytes);
				notifyIntent.putExtra("com.acmeapps.lguintanchachaofln.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(notifyIntent);
			}
			// Once cancelled, no further broadcasts are sent, and this returns true on every call.
			return this.cancelled;
		}

		@Override
		public final void setTotalBytes(final long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}
