/*
 * Lists the distinct app shortcuts placed on the secret workspaces and lets the user check which
 * ones are hidden. onCreate reads the workspace uids from shared preferences, queries the
 * favorites provider for application items on those workspaces, marks the ones already in the
 * secret component table, and stores that starting state in mCheckedArray. List clicks toggle each
 * item's hidden flag; OK compares the flags with mCheckedArray and broadcasts the component names
 * that were added and removed. The adapter's item order and mCheckedArray must stay aligned, since
 * OK compares them by position.
 */
package com.prinedex.regina;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SecretAppSelector extends ListActivity {

	public static final String ADDED_COMPONENTNAME_LIST = "AddComponentNameList";
	public static final String REMOVED_COMPONENTNAME_LIST = "RemoveComponentNameList";
	
	private SecretAppAdapter mListAdapter;
	private PackageManager mPackageManager;
	private boolean mIsAllSelected = false;
	/**
	 * Hidden state of each list position when the screen opened, so OK can send only what changed.
	 */
	private boolean[] mCheckedArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.secret_application_list);

		// get list of secret workspace
		SharedPreferences sharedPref = getSharedPreferences(
				getString(R.string.regina_pref_name), MODE_PRIVATE);
		// With no stored count this is 0, leaving no uids and no matching shortcuts.
		int secretWorkspaceLength = sharedPref.getInt(
				getString(R.string.rls_key_secret_workspace_count), 0);

		int[] uids = new int[secretWorkspaceLength];
		for (int i = 0; i < secretWorkspaceLength; i++) {
			StringBuilder builder = new StringBuilder();
			builder.append("regina.workspace.uid.");
			builder.append(i).append(".s");
			// Uids are read from keys of the form regina.workspace.uid.<i>.s; a missing key reads
			// as 0.
			uids[i] = sharedPref.getInt(builder.toString(), 0);
		}

		// shortcuts placed in the secret workspaces
		String select = "(0";
		String[] selectArgs = new String[secretWorkspaceLength];
		for (int i = 0; i < secretWorkspaceLength; i++) {
			select += " or uid = ?";
			selectArgs[i] = String.valueOf(uids[i]);
		}
		select += ") and itemType = 0";
		String[] projection = {
			"packageName",
			"className"
		};

		// get cursor
		ContentResolver contentResolver = getContentResolver();
		Uri uri = ReginaSettings.Favorites.CONTENT_URI;
		// Rows come back sorted by title, and that order becomes the list order.
		Cursor cursor = contentResolver.query(uri, projection, select, selectArgs,
				"title" + " asc");

		// get packageName and className list
		ArrayList<SecretAppDataSet> list = new ArrayList<SecretAppDataSet>();
		int columnPackageName = cursor.getColumnIndex("packageName");
		int columnClassName = cursor.getColumnIndex("className");
		// Placeholder with empty names, dropped again after the loop; while present, a row whose
		// package and class names are both empty matches it and is skipped.
		SecretAppDataSet tempHead = new SecretAppDataSet();
		list.add(tempHead);
		while (cursor.moveToNext()) {
			String packageName = cursor.getString(columnPackageName);
			String className = cursor.getString(columnClassName);

			if (packageName != null && className != null) {
				boolean isExist = false;
				// Linear scan for an entry with the same package and class, so a shortcut placed
				// on several secret workspaces is listed once.
				for (int i = 0; i < list.size(); i++) {
					SecretAppDataSet temp = list.get(i);
					if (packageName.equals(temp.getPackageName())
							&& className.equals(temp.getClassName())) {
						isExist = true;
						break;
					}
				}

				if (!isExist) {
					SecretAppDataSet dataSet = new SecretAppDataSet(packageName,
							className);
					list.add(dataSet);
				}
			}
		}
		// SecretAppDataSet does not override equals, so this removes the placeholder object
		// itself.
		list.remove(tempHead);
		cursor.close();

		// get secret apk list
		contentResolver = getContentResolver();
		uri = ReginaSettings.SecretComponentNames.CONTENT_URI;
		cursor = contentResolver.query(uri, null, null, null, null);
		// getColumnIndexOrThrow throws if the secret table lacks either column.
		columnPackageName = cursor.getColumnIndexOrThrow("packageName");
		columnClassName = cursor.getColumnIndexOrThrow("className");

		// get secret component name list
		ArrayList<ComponentName> componentNameList = new ArrayList<ComponentName>();
		while (cursor.moveToNext()) {
			componentNameList.add(new ComponentName(cursor
					.getString(columnPackageName), cursor
					.getString(columnClassName)));

		}
		cursor.close();

		// find selected items
		mCheckedArray = new boolean[list.size()];
		for (int i = 0; i < mCheckedArray.length; i++) {
			mCheckedArray[i] = false;
		}

		for (int i = 0; i < componentNameList.size(); i++) {
			ComponentName componentName = componentNameList.get(i);

			for (int j = 0; j < list.size(); j++) {
				SecretAppDataSet secretAppDataSet = list.get(j);

				// ComponentName equality compares package and class, so a secret component only
				// marks a listed entry with both names the same.
				if (componentName.equals(secretAppDataSet.getComponentName())) {
					secretAppDataSet.setHidden(true);
					mCheckedArray[j] = true;
					break;
				}
			}
		}

		// set listadapter
		mListAdapter = new SecretAppAdapter(this,
				R.layout.secret_application_item, list);
		// Assigned before setListAdapter so getView can rely on it.
		mPackageManager = getPackageManager();
		setListAdapter(mListAdapter);

		Button selectAllButton = (Button) findViewById(R.id.selectAll);
		// The label reflects the starting state; an empty list counts as all selected, because the
		// loop in isAllSelected never finds an unchecked entry.
		if (isAllSelected()) {
			selectAllButton.setText("Deselect All");
		} else {
			selectAllButton.setText("Select All");
		}
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mIsAllSelected = !mIsAllSelected;

				if (mIsAllSelected) {
					((Button) v).setText("Deselect All");
				} else {
					((Button) v).setText("Select All");
				}

				for (int i = 0; i < mListAdapter.getCount(); i++) {
					SecretAppDataSet secretAppDataSet = mListAdapter.getItem(i);
					// Forces every item to the new state, overriding individual toggles made
					// earlier.
					secretAppDataSet.setHidden(mIsAllSelected);
				}
				mListAdapter.notifyDataSetChanged();
			}
		});

		findViewById(R.id.OK).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<ComponentName> add = new ArrayList<ComponentName>();
				ArrayList<ComponentName> remove = new ArrayList<ComponentName>();
				for (int i = 0; i < mListAdapter.getCount(); i++) {
					SecretAppDataSet secretAppDataSet = mListAdapter.getItem(i);
					boolean hidden = secretAppDataSet.isHidden();
					// Only changed entries are sent: an item hidden at start and now unchecked
					// goes to remove, and the reverse goes to add.
					if (hidden != mCheckedArray[i]) {
						if (hidden) {
							add.add(secretAppDataSet.getComponentName());
						} else {
							remove.add(secretAppDataSet.getComponentName());
						}
					}
				}

				// broadcast the changed secret application list
				Intent iSetApp = new Intent("ACTION_SET_SECRET_APPLIST");
				iSetApp.putParcelableArrayListExtra(ADDED_COMPONENTNAME_LIST,
						add);
				iSetApp.putParcelableArrayListExtra(REMOVED_COMPONENTNAME_LIST,
						remove);
				// Sent even when both lists are empty.
				sendBroadcast(iSetApp);

				finish();
			}
		});

		findViewById(R.id.Cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		SecretAppDataSet secretApp = mListAdapter.getItem(position);
		// Each click flips the item's hidden flag; the checkbox catches up when
		// notifyDataSetChanged redraws the row.
		boolean isChecked = !secretApp.isHidden();
		secretApp.setHidden(isChecked);

		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Besides answering, it stores the answer in mIsAllSelected so the first select-all click
	 * toggles from the right state.
	 */
	private boolean isAllSelected() {
		for (int i = 0; i < mCheckedArray.length; i++) {
			if (!mCheckedArray[i]) {
				mIsAllSelected = false;
				return false;
			}
		}
		mIsAllSelected = true;
		return true;
	}

	protected class SecretAppAdapter extends ArrayAdapter<SecretAppDataSet> {
		// 리스트 뷰에 보여줄 아이템들을 저장한다.
		private List<SecretAppDataSet> items;
		/**
		 * The cast requires the adapter to be created with a SecretAppSelector, since getView
		 * reads its system services.
		 */
		private SecretAppSelector context;

		public SecretAppAdapter(Context context, int textViewResourceId,
				List<SecretAppDataSet> items) {
			super(context, textViewResourceId, items);

			this.context = (SecretAppSelector) context;
			this.items = items;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with a null parent, so layout parameters from the item layout's root
				// are not applied.
				v = inflater.inflate(R.layout.secret_application_item, null);
			}
			SecretAppDataSet secretApp = items.get(position);
			ActivityInfo info;
			try {
				// getActivityInfo throws NameNotFoundException when the component is no longer
				// installed; the catch then shows a fallback icon and label but still shows the
				// hidden state.
				info = mPackageManager.getActivityInfo(secretApp
						.getComponentName(), PackageManager.GET_META_DATA);
				ImageView imageView = (ImageView) v
						.findViewById(R.id.applicationIcon);
				imageView.setImageDrawable(info.loadIcon(mPackageManager));
				TextView textView = (TextView) v
						.findViewById(R.id.applicationName);
				textView.setText(info.loadLabel(mPackageManager));
				CheckBox checkBox = (CheckBox) v.findViewById(R.id.isHidden);
				checkBox.setChecked(secretApp.isHidden());
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				ImageView imageView = (ImageView) v
						.findViewById(R.id.applicationIcon);
				imageView.setImageResource(R.drawable.icon);
				TextView textView = (TextView) v
						.findViewById(R.id.applicationName);
				textView.setText("Unkwown");
				((CheckBox) v.findViewById(R.id.isHidden)).setChecked(secretApp.isHidden());
			}

			return v;
		}
	}

	/**
	 * One listed component with its hidden checkbox state; identity is the package and class pair,
	 * and getComponentName builds a new ComponentName on each call.
	 */
	protected class SecretAppDataSet {
		private String packageName;
		private String className;
		private boolean isHidden;

		public SecretAppDataSet() {
			// Empty names serve the list placeholder in onCreate.
			this("", "");
		}

		public SecretAppDataSet(String packageName, String className) {
			this(packageName, className, false);
		}

		public SecretAppDataSet(String packageName, String className,
				boolean isHidden) {
			setPackageName(packageName);
			setClassName(className);
			setHidden(isHidden);
		}

		public String getPackageName() {
			return packageName;
		}

		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}

		public String getClassName() {
			return className;
		}

		public void setClassName(String className) {
			this.className = className;
		}

		public boolean isHidden() {
			return isHidden;
		}

		public void setHidden(boolean isHidden) {
			this.isHidden = isHidden;
		}

		public ComponentName getComponentName() {
			return new ComponentName(packageName, className);
		}
	}
}
