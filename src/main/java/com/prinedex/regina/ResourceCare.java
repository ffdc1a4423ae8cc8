/*
 * Process-wide singleton that wraps the application's Resources for dimension, color, string and
 * drawable lookups. The first getResourceCare call builds the instance from that context's
 * application context, and later calls return the same instance and ignore their argument.
 */
package com.prinedex.regina;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.Locale;

public class ResourceCare {
    private static final String TAG = "ResourceCare";
    private static ResourceCare mResourceCare = null;

    private Resources mRes;
    private Context mContext;

    public static final int LS_TODAY = 0;
    public static final int LS_TOMORROW = 1;
    public static final int LS_AM = 2;
    public static final int LS_PM = 3;

    public static ResourceCare getResourceCare(Context context) {
        if (mResourceCare == null) {
            // Keeps the application context so the instance in the static field holds no reference
            // to an activity.
            mResourceCare = new ResourceCare(context.getApplicationContext());
        }
        return mResourceCare;
    }

    private ResourceCare(Context context) {
        mContext = context;
        mRes = context.getResources();
    }


    public int getWCBHeight() {
        // Goes through the static instance, which is this same object once getResourceCare has
        // run.
        return mResourceCare.getDimensionI(R.dimen.band_bottombg_trash_height);
    }

    public int getDimensionI(int resource_id) {
        // Adding 0.5 before the cast rounds positive sizes to the nearest pixel, so 47.6 gives 48
        // and 47.4 gives 47.
        return (int) (mRes.getDimension(resource_id) + 0.5f);
    }

    public float getDimensionF(int resource_id) {
        return mRes.getDimension(resource_id);
    }

    public float getDimensionD(int resource_id) {
        // Scales the stored dimension down by 1000, so a dimension of 1500 reads as 1.5.
        return mRes.getDimension(resource_id) / 1000.0f;
    }

    public int getColor(int resource_id) {
        return mRes.getColor(resource_id);
    }

    public String getString(int resource_id) {
        return mRes.getString(resource_id);
    }

    public Drawable getDrawable(int resource_id) {
        return mRes.getDrawable(resource_id);
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    public static String getLocalizedString(int stringID) {
        return null;
    }

}
