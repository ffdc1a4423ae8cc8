/*
 * Lists the activities that answer the com.prinedex.regina.THEME action in the default category,
 * showing each by its label with a preview drawable read from its own package's resources. A tap
 * opens ReginaWallpaperSelector for that theme. onCreate fills a list of labels and a
 * label-to-package map through prepareThemes before the adapter is set. The adapter and the click
 * handler both find the package by looking up the row's label in that map. The map is static and
 * rebuilt in each onCreate, so every instance shares the one most recently filled.
 */
package com.prinedex.regina;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReginaThemeSelector extends ListActivity {
	private static final String TAG = "ReginaThemeSelector";
	private static boolean LOG_FLAG = false;

	/**
	 * Keyed by label, so when two themes share a label the later put overwrites the earlier and
	 * both rows resolve to the last package.
	 */
	private static HashMap<String, String> mThemePackageMap;
	private ArrayList<String> mThemeArrayList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_list);

		mThemeArrayList = new ArrayList<String>();
		mThemePackageMap = new HashMap<String, String>();

		// Must run before the adapter is set, because getCount reads the size of mThemeArrayList.
		prepareThemes();
		setListAdapter(new ThemeAdapter(this));
	}

	private void prepareThemes() {
		Intent intent = new Intent("com.prinedex.regina.THEME");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		PackageManager pm = getPackageManager();
		// One ResolveInfo per matching activity, so a package with two matching activities adds
		// its label twice.
		List<ResolveInfo> themeInfoList = pm.queryIntentActivities(intent, 0);

		for (int i = 0; i < themeInfoList.size(); ++i) {
			String appPackageName = themeInfoList.get(i).activityInfo.packageName.toString();
			String themeName = themeInfoList.get(i).loadLabel(pm).toString();

			mThemeArrayList.add(themeName);
			mThemePackageMap.put(themeName, appPackageName);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String themeName = mThemeArrayList.get(position);
		String themePackage = mThemePackageMap.get(themeName);

		Intent intent = new Intent().setClass(this, ReginaWallpaperSelector.class);
		// The extra's key is the theme label itself and its value the package name.
		intent.putExtra(themeName, themePackage);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(intent);
		super.onListItemClick(l, v, position, id);
	}

	private class ThemeAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		public ThemeAdapter(Context context) {
			mContext = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mThemeArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are resolved by position in getView and onListItemClick, so getItem and
			// getItemId are not used for lookup here.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup itemLayout = null;
			if (convertView == null) {
				itemLayout = (ViewGroup) mInflater
						.inflate(R.layout.theme_list_item, parent, false);
			} else {
				itemLayout = (ViewGroup) convertView;
			}

			String themeName = mThemeArrayList.get(position);
			String themePackage = mThemePackageMap.get(themeName);

			ImageView imgView = (ImageView) itemLayout.findViewById(R.id.theme_icon);
			TextView textView = (TextView) itemLayout.findViewById(R.id.theme_name);

			Resources themeRes = null;

			// If the package is gone, themeRes stays null and the row gets no preview icon.
			try {
				themeRes = getPackageManager().getResourcesForApplication(themePackage);
			} catch (PackageManager.NameNotFoundException e) {
				// theme package no longer installed; no preview icon
			}

			int resId = 0;
			if (themeRes != null) {
				// The resource name is the tag string plus "0s" and the type comes from another
				// string; getIdentifier returns 0 when nothing matches.
				resId = themeRes.getIdentifier(
						mContext.getString(R.string.theme_wallpaper_name_tag) + "0s",
						mContext.getString(R.string.theme_wallpaper_type), themePackage);
			}

			if (resId != 0) {
				imgView.setImageDrawable(themeRes.getDrawable(resId));
			} else {
				// Clears any image left on a recycled row from an earlier position.
				imgView.setImageDrawable(null);
			}
			textView.setText(themeName);

			return itemLayout;
		}

	}

}
