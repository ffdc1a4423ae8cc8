// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.util;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A bounded, ordered key-to-bitmap cache, used from two threads. When full, victim style 0 evicts
 * the first entry and appends new ones; style 1 evicts the last entry and prepends new ones.
 * Evicted bitmaps are not recycled.
 */
public class TFCache {
	private final int mCapacity;
	private final ArrayList<String> mKeys = new ArrayList<String>();
	private final HashMap<String, Bitmap> mMap = new HashMap<String, Bitmap>();
	private int mVictimStyle;

	public TFCache(int capacity) {
		mCapacity = capacity;
	}

	public synchronized void setVictimStyle(int style) {
		mVictimStyle = style;
	}

	public synchronized int getCachedCount() {
		return mKeys.size();
	}

	public synchronized Bitmap get(String key) {
		return mMap.get(key);
	}

	public synchronized void put(String key, Bitmap bitmap) {
		if (mMap.containsKey(key))
			mMap.put(key, bitmap);
		else
			add(mVictimStyle == 1 ? 0 : mKeys.size(), key, bitmap);
	}

	public synchronized void remove(String key) {
		mKeys.remove(key);
		mMap.remove(key);
	}

	public synchronized int indexOf(String key) {
		return mKeys.indexOf(key);
	}

	public synchronized void add(int index, String key, Bitmap bitmap) {
		int old = mKeys.indexOf(key);
		if (old >= 0) {
			mKeys.remove(old);
			if (old < index)
				index--;
		}
		mKeys.add(Math.max(0, Math.min(index, mKeys.size())), key);
		mMap.put(key, bitmap);
		while (mKeys.size() > mCapacity) {
			int victim = mVictimStyle == 1 ? mKeys.size() - 1 : 0;
			if (mKeys.get(victim).equals(key))
				victim = mKeys.size() - 1 - victim;
			mMap.remove(mKeys.remove(victim));
		}
	}

	public synchronized void clear() {
		mKeys.clear();
		mMap.clear();
	}
}
