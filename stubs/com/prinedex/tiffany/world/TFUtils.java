// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.world;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class TFUtils {
	public static int getStatusBarHeight(Context context) {
		return 0;
	}

	/** World units per pixel at the given distance from the camera. */
	public static float calcRealWorldFactor(TFWorld world, int viewWidth, int viewHeight, float distance) {
		return viewWidth > 0 ? distance / (TFWorld.DEFAULT_CAMERA_Z * viewWidth) : 0;
	}

	/** Degrees between the view axis and a point at height y, distance away. */
	public static int calcOrthoDeviationAngle(float distance, float y) {
		return (int) Math.toDegrees(Math.atan2(y, distance));
	}

	public static void saveBitmapToFile(String path, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		if (bitmap == null || bitmap.isRecycled())
			return;
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(format, quality, out);
		} catch (IOException e) {
			Log.w("TFUtils", "saveBitmapToFile " + path, e);
		}
	}

	public static void dumpFreeMemory(String tag) {
		Runtime r = Runtime.getRuntime();
		Log.d("TFUtils", tag + ": free " + r.freeMemory() + " of " + r.totalMemory());
	}
}
