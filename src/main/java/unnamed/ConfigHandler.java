/*
 * Base class for loading and saving a device configuration that is shown in a ViewPager. loadAsync
 * runs the subclass's loadSettings on a new thread, then posts to a Handler on the main looper,
 * where the pager is shown, applySettings fills the pages and the listener hears the outcome;
 * SaveTask reports saveSettings the same way. awaitWriteAccess blocks its calling thread until a
 * storage-access callback answers. setViewPager and listener must be set before a load completes,
 * since the posted code uses both.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import cz.sollaria.mobiusactioncam.config.ConfigurationActivity;
import cz.sollaria.mobiusactioncam.utils.StorageAccessActivity;

import java.io.IOException;

public abstract class ConfigHandler {

	protected Context context;
	protected Handler handler;

	/**
	 * Set from the pager in setViewPager; subclasses read their pages from it in applySettings.
	 */
	protected ConfigurationActivity.PagerAdapter adapter;
	ViewPager pager;

	/**
	 * SaveTask clears this after every save attempt, whether it succeeded or threw.
	 */
	public boolean busy;

	public Listener listener;

	/**
	 * loadAsync and SaveTask call these through handler, so they run on the main thread.
	 */
	public interface Listener {

		void onLoaded();

		void onLoadFailed();

		void onVersionMismatch(String expected, String found);

		void onSaved();

		void onSaveFailed();
	}

	public ConfigHandler(Context context) {
		this.context = context;
		this.handler = new Handler(Looper.getMainLooper());
	}

	protected abstract void loadSettings()
			throws IOException, VersionMismatchException, ConfigException;

	protected abstract void applySettings();

	protected abstract void saveSettings() throws ConfigException;

	// Written by the access callback on another thread and read by the waiting thread.
	volatile boolean accessResolved;
	volatile boolean accessGranted;
	Thread waitingThread;
	AbstractFile accessStorage;

	/**
	 * Asks for write access to storage and blocks the calling thread until the answer. Returns the
	 * storage the answer comes with; accessGranted tells whether access was given.
	 */
	protected final AbstractFile awaitWriteAccess(AbstractFile storage) {
		waitingThread = Thread.currentThread();
		// Cleared first so an answer from an earlier request is not taken for this one.
		accessResolved = accessGranted = false;
		StorageAccessActivity.StorageAccessHelper.deliverResult(context, storage, new StorageAccessActivity.StorageAccessHelper.ResultCallback() {
			@Override
			public void onStorageResult(AbstractFile storage, boolean isGranted) {
				accessStorage = storage;
				accessGranted = isGranted;
				accessResolved = true;

				// Thread.sleep leaves the waiter in TIMED_WAITING, so it is interrupted only once
				// it is actually sleeping.
				if(waitingThread.getState() == Thread.State.TIMED_WAITING)
					waitingThread.interrupt();
			}
		});
		// Wait until the callback interrupts the sleep
		if(!accessResolved) {
			try {
				// Integer.MAX_VALUE milliseconds is about 24.8 days, so this waits for the
				// interrupt; the resulting InterruptedException is swallowed.
				Thread.sleep(Integer.MAX_VALUE);
			} catch (Exception ignored) {
			}
		}
		return accessStorage;
	}

	public final void setViewPager(final ViewPager pager) {
		this.pager = pager;
		this.adapter = (ConfigurationActivity.PagerAdapter) pager.getAdapter();
	}

	public final void loadAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					loadSettings();
					handler.post(new Runnable() {
						@Override
						public void run() {
							pager.setVisibility(View.VISIBLE);
							applySettings();
							listener.onLoaded();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// A version mismatch goes only to the listener; it is not logged as a bug
					// report.
					if (e instanceof VersionMismatchException) {
						final VersionMismatchException mismatch = (VersionMismatchException) e;
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onVersionMismatch(mismatch.expectedVersion,
										mismatch.actualVersion);
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onLoadFailed();
							}
						});
						// A ConfigException carries its own severity, 1 from the one-argument
						// constructor and 0 from the two-argument one; other exceptions are logged
						// with severity 1.
						if (e instanceof ConfigException) {
							Analytics.getInstance().logBugReport(null,
									e.getMessage(), "CONFIGURATION",
									((ConfigException) e).severity);
						} else {
							Analytics.getInstance().logBugReport(e,
									getClass().getName(), "CONFIGURATION", 1);
						}
					}
				}
			}
		}).start();
	}

	public final class ConfigException extends Exception {

		private int severity;

		public ConfigException(String info) {
			super(info);
			this.severity = 1;
		}

		/**
		 * Only the constructor choice matters: the byte's value is not read, and severity becomes
		 * 0.
		 */
		public ConfigException(String info, byte notWorthAReport) {
			super(info);
			this.severity = 0;
		}
	}

	public final class VersionMismatchException extends Exception {

		private String expectedVersion;
		private String actualVersion;

		public VersionMismatchException(String expected, String actual) {
			this.expectedVersion = expected;
			this.actualVersion = actual;
		}
	}
}
