package com.prinedex.regina.announcement;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the app's notes off the UI thread, then, on the UI thread, shows them in the list of
 * AnnouncementListActivity (the ListView @android:id/list of R.layout.announcement_list) and makes
 * the activity the list's item-click listener.
 */
public class AnnouncementLoader implements Runnable {

	private static final String TAG = "AnnouncementLoader";

	/** How many of the newest notes the list shows. */
	private static final int NOTE_LIMIT = 25;

	private final AnnouncementListActivity mActivity;

	public AnnouncementLoader(AnnouncementListActivity activity) {
		mActivity = activity;
	}

	@Override
	public void run() {
		final List<AnnouncementItem> items = new ArrayList<AnnouncementItem>();
		try {
			String path = mActivity.appId + "/notes" + "?limit=" + NOTE_LIMIT + FacebookConfig.getQuerySuffix(mActivity);
			JSONArray data = new JSONObject(mActivity.facebook.request(path)).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject note = data.getJSONObject(i);
				items.add(new AnnouncementItem(note.getString("id"), note.optString("message", "")));
			}
		} catch (IOException e) {
			Log.w(TAG, "Could not load the notes", e);
		} catch (JSONException e) {
			Log.w(TAG, "Could not read the notes", e);
		}

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mActivity.isFinishing()) {
					return;
				}
				ListView list = (ListView) mActivity.findViewById(android.R.id.list);
				list.setAdapter(new AnnouncementAdapter(items));
				list.setOnItemClickListener(mActivity);
			}
		});
	}

	/**
	 * One row per note showing its message; getItem gives the AnnouncementItem.
	 */
	private class AnnouncementAdapter extends BaseAdapter {

		private final List<AnnouncementItem> mItems;

		AnnouncementAdapter(List<AnnouncementItem> items) {
			mItems = items;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public AnnouncementItem getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView row = (TextView) convertView;
			if (row == null) {
				row = (TextView) LayoutInflater.from(mActivity).inflate(android.R.layout.simple_list_item_1, parent, false);
			}
			row.setText(getItem(position).getMessage());
			return row;
		}
	}
}
