/*
 * Supplies rows for a list of XMLRecord entries. Each row shows the app name, the installed
 * version and the server version, colored by whether an update is available. Rows without a newer
 * server version are disabled. The context must be a ReginaCheckForUpdate, whose strings and
 * resources fill the rows.
 */
package com.prinedex.regina;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class XMLRecordAdapter extends ArrayAdapter<XMLRecord> {
    private ArrayList<XMLRecord> items;
    private ReginaCheckForUpdate context;


    XMLRecordAdapter(Context context, int textViewResourceId, ArrayList<XMLRecord> items) {
	        super(context, textViewResourceId, items);
	        this.items = items;
	        // The cast throws ClassCastException for any other kind of context.
	        this.context = (ReginaCheckForUpdate)context;
	}
	
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused as is; a new one is inflated only when none is passed in.
		if (view == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.record, null);
		}
		
		XMLRecord record = items.get(position);
		// For a null entry the row is returned unchanged, so a recycled row keeps its previous
		// text.
		if (record != null) {
			// set nameplate text to each item
			TextView name = (TextView) view.findViewById(R.id.nameplatetext);
			name.setText(record.getAppName());
			
			// set device text/server text
			TextView current = (TextView) view.findViewById(R.id.devicetext);
			// The NOT_INSTALLED_YET code shows a message in place of a version.
			switch (record.getCurrentVersionCode())	{
				case ReginaCheckForUpdate.NOT_INSTALLED_YET:
					current.setText(context.getString(R.string.ru_current_not_installed_yet));
					break;
				default:
					current.setText(String.format(context.getString(R.string.ru_current_version), record.getCurrentVersionName()));
					break;
			}
			
			TextView server = (TextView) view.findViewById(R.id.servertext);
			server.setText(String.format(context.getString(R.string.ru_latest_version), record.getServerVersionName()));

			// Starts from the update-available color and switches to the other color when the
			// server version is not newer.
			int color = context.getResources().getColor(R.color.ru_available_updated);
			if (!record.canUpdated()) {
				color = context.getResources().getColor(R.color.ru_no_available_updated);
			}
			name.setTextColor(color);
			current.setTextColor(color);
			server.setTextColor(color);
		}
		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows whose record has no newer server version cannot be selected.
		return getItem(position).canUpdated();
	}
}
