package com.dalravel.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Comparator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

public class BitmapCache {
	private static final String TAG = "BitmapCache";
	/**
	 * Counted in pixels (width times height), not bytes; the default is 480000.
	 */
	private static long mSizeThreshold = 800 * 600;
	private static long mSize = 0;
	/**
	 * Logical clock bumped on every cache read; entries are stamped with it, so the lowest stamp
	 * marks the least recently used entry.
	 */
	private static long mCounter = 0;
	/**
	 * Sequence number handed to each ViewFiller and stored as the target view's tag.
	 */
	private static int mMark = 0;
	private static Semaphore mWlanLock = new Semaphore(1, true);

	private static Map<String, BitmapEntry> mCache = new TreeMap<String, BitmapEntry>();
	/**
	 * Single-entry memo for uncached loads: the last URL and its bitmap.
	 */
	private static String mKey1 = "";
	private static Bitmap mBm1 = null;

	public static void clear() {
		synchronized (mCache) {
			mCache.clear();
			mSize = 0;
		}
		mMark = 0;
		mKey1 = "";
		mBm1 = null;
	}

	public static Bitmap getImageBitmap(String url, boolean cache) {
		Bitmap bm = null;

		// An empty URL returns null without any lookup or load.
		if (!url.equals("")) {
			if (cache) {
				bm = get(url);

				if (bm != null)
					return bm;
			} else if (url.equals(mKey1))
				return mBm1;

			bm = getBitmap(url);

			if (cache)
				put(url, bm);
			else if (bm != null) {
				mKey1 = url;
				mBm1 = bm;
			}
		}

		return bm;
	}

	static Bitmap getHeightScaledBitmap(String url, String key, int h) {
		Bitmap bm = getBitmap(url);

		if (bm != null && bm.getWidth() > 0 && bm.getHeight() > 0) {
			// Keeps the aspect ratio: an 800x600 bitmap asked for at h=300 gets w=800*300/600=400.
			int w = (int) (bm.getWidth() * h / bm.getHeight() + 0.5);

			Bitmap bms;
			try {
				// Catching Throwable also covers errors such as OutOfMemoryError while scaling.
				bms = Bitmap.createScaledBitmap(bm, w, h, true);
			} catch (Throwable e) {

				bms = null;
			}

			if (bms == null)
				return null;
			else if (bms != null && bms.getWidth() > 0 && bms.getHeight() > 0) {
				// Only the scaled copy is cached, under the url-plus-height key; the unscaled
				// bitmap is not stored.
				put(key, bms);

				return bms;
			} else {
				Log.e(TAG, key);
				Log.e(TAG, bms != null ? "bms: w=" + bms.getWidth() + " h="
						+ bms.getHeight() : "bms=null");
			}
		} else {
			Log.e(TAG, key);
			Log.e(TAG, bm != null ? "bm: w=" + bm.getWidth() + " h="
					+ bm.getHeight() : "bm=null");
		}

		return null;
	}

	public static Bitmap getImageBitmapWithHeight(String url, int h) {
		// The height is part of the key, so the same image requested at two heights is cached
		// twice.
		String key = url + "?h=" + h;
		Bitmap bms = get(key);

		if (bms == null) {
			// Tries the permit without blocking first, then waits; each branch re-reads the cache
			// because another thread may have stored the image while this one waited.
			if (mWlanLock.tryAcquire()) {
				bms = get(key);
				if (bms == null)
					bms = getHeightScaledBitmap(url, key, h);
			} else {
				try {
					mWlanLock.acquire();
					bms = get(key);
					if (bms == null)
						bms = getHeightScaledBitmap(url, key, h);

				} catch (Exception e) {
					Log.e(TAG, "interrupted");
				}
			}

			mWlanLock.release();
		}

		return bms;
	}

	public static void setSizeThreshold(long threshold) {
		mSizeThreshold = threshold;
	}

	public static void fillView(Activity app, ImageView view, String bitmapUri,
			Drawable dflt, boolean cache, Map<String, Integer> map) {
		// Handles three cases: an empty URI shows the default, "@name" looks the whole string up
		// in the map, and anything else after "@" is parsed as a resource id (0 if not numeric).
		if (bitmapUri.equals(""))
			view.setImageDrawable(dflt);
		else if (bitmapUri.startsWith("@")) {
			if (map != null) {
				Integer id = map.get(bitmapUri);
				if (id != null) {
					view.setImageResource(id);
					return;
				}
			}
			int id = Util.toInt(bitmapUri.substring(1).trim());
			view.setImageResource(id);
		} else {
			ViewFiller mViewFiller = new ViewFiller(app, view, bitmapUri, dflt,
					cache);
			mViewFiller.setPriority(Thread.MIN_PRIORITY);
			mViewFiller.start();
		}
	}

	/**
	 * Runs inside put's lock. It puts every entry in a min-heap by stamp and evicts the oldest
	 * until the size is at most 70% of the threshold; with the default 480000 that means down to
	 * 336000 pixels.
	 */
	private static void reduce() {
		Log.v(TAG, "reduce cache: " + mSize + " entries: "
				+ mCache.size());
		PriorityQueue<PrioQueueEntry> pq = new PriorityQueue<PrioQueueEntry>(
				100, new PrioQueueComparator());

		try {
			for (Map.Entry<String, BitmapEntry> entry : mCache.entrySet())
				pq.add(new PrioQueueEntry(entry.getValue().counter, entry
						.getKey()));
		} catch (Exception e) {
			// If building the heap fails, nothing is evicted this time.
			Log.e(TAG, "exception ", e);
			return;
		}

		while (mSize > 0.7 * mSizeThreshold) {
			PrioQueueEntry pe = pq.poll();
			Log.v(TAG, "remove " + pe.counter + ": " + pe.key);
			Bitmap bm = mCache.get(pe.key).bitmap;
			mSize -= bm.getWidth() * bm.getHeight();
			mCache.remove(pe.key);
		}

		Log.v(TAG, "cache reduced: " + mSize + " entries: "
				+ mCache.size());
	}

	/**
	 * Every call advances the clock, hit or miss, and only a hit is restamped.
	 */
	private static Bitmap get(String key) {
		synchronized (mCache) {
			++mCounter;

			if (mCache.containsKey(key)) {
				BitmapEntry bme = mCache.get(key);
				bme.counter = mCounter;

				return bme.bitmap;
			}
		}

		return null;
	}

	/**
	 * A new entry takes the current clock without advancing it. A duplicate key keeps the existing
	 * bitmap and leaves the size unchanged.
	 */
	private static void put(String key, Bitmap bm) {
		if (bm != null) {
			synchronized (mCache) {
				if (!mCache.containsKey(key)) {
					BitmapEntry bme = new BitmapEntry(mCounter, bm);
					mCache.put(key, bme);
					mSize += bm.getWidth() * bm.getHeight();

					if (mSize > mSizeThreshold) {
						Log.v(TAG, "reduce cache");
						reduce();
					}

				}
			}
		}
	}

	public static Bitmap getImageBitmap(String url) {
		return getImageBitmap(url, false);
	}

	public static BitmapFactory.Options getBitmapOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		// A sample size of 2 decodes at half width and half height, a quarter of the pixels.
		options.inSampleSize = 2;
		return options;
	}

	public static Bitmap getBitmap(String url) {
		Bitmap bm = null;
		InputStream is = null;

		if (!url.startsWith("file://")) {

			for (int i = 0; i < 3; ++i) {
				HttpURLConnection conn = null;

				try {
					URL rurl = new URL(url);
					conn = (HttpURLConnection) rurl.openConnection();
					conn.setRequestMethod("GET");
					conn.setUseCaches(false);
					conn.setDoInput(true);
					conn.setDoOutput(false);
					conn.setConnectTimeout(10000);
					is = conn.getInputStream();
					bm = BitmapFactory.decodeStream(is, null,
							getBitmapOptions());
					is.close();
					// A null decode counts as a failed attempt, so the loop tries again.
					if (bm != null) {
						return bm;
					}
				} catch (IOException e) {
					Log.e(TAG, "io exception: ", e);
				} catch (Exception e) {
					Log.e(TAG, "exception: ", e);
				} catch (Throwable e) {
					Log.e(TAG, "throwable: ", e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}

		} else {
			try {
				String s = url.substring(7);
				File file = new File(s);
				InputStream fis = new FileInputStream(file);
				try {
					bm = BitmapFactory.decodeStream(fis, null, getBitmapOptions());
				} finally {
					fis.close();
				}
				if (bm != null) {
					return bm;
				}
			} catch (IOException e) {
				Log.e(TAG, "io exception: ", e);
			} catch (Throwable e) {
				Log.e(TAG, "exception: ", e);
			}
		}

		return null;
	}

	private static class BitmapEntry {
		public long counter;
		public Bitmap bitmap;

		BitmapEntry(long cnt, Bitmap bm) {
			counter = cnt;
			bitmap = bm;
		}
	}

	private static class PrioQueueEntry {
		public long counter;
		public String key;

		PrioQueueEntry(long cnt, String ky) {
			counter = cnt;
			key = ky;
		}
	}

	private static class PrioQueueComparator implements
			Comparator<PrioQueueEntry> {

		@Override
		public int compare(PrioQueueEntry x, PrioQueueEntry y) {
			// Ascending by stamp, so poll returns the least recently used entry.
			return x.counter < y.counter ? -1 : x.counter > y.counter ? 1 : 0;
		}
	}

	static class ViewFiller extends Thread {
		Bitmap mBm = null;
		ImageView mView;
		int mLMark;
		Drawable mDefault;
		private String mBmUri;
		private boolean mCache;
		private Activity mApp;

		ViewFiller(Activity app, ImageView view, String bmUri, Drawable dflt,
				boolean cache) {
			mView = view;
			mBmUri = bmUri;
			mCache = cache;
			mApp = app;
			mDefault = dflt;

			// A later filler on the same view overwrites this tag, so the check in the posted
			// runnable discards this result.
			mLMark = mMark++;
			view.setTag(new Integer(mLMark));
		}

		@Override
		public void run() {
			if (mCache) {
				int i = 0;
				// The cached path needs a laid-out height; it waits up to five times 100 ms for
				// the view to get one.
				while (mView.getHeight() == 0 && i++ < 5) {
					Log.v(TAG, "invalid mView for " + mBmUri);
					SystemClock.sleep(100);
				}

				try {
					mBm = getImageBitmapWithHeight(mBmUri, mView.getHeight());
				} catch (Exception e) {
				}
			} else
				mBm = getImageBitmap(mBmUri, mCache);

			// The view is changed only on the UI thread.
			mApp.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mLMark == ((Integer) mView.getTag()).intValue()) {
						if (mBm != null)
							mView.setImageBitmap(mBm);
						else
							mView.setImageDrawable(mDefault);
					}
				}
			});
		}
	}
}
