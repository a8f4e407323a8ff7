/*
 * Feeds a list view from a list of ListModel rows, turning each into an inflated row that shows
 * its image, header and detail. The activity passed in supplies the inflater and also receives
 * taps, so it must be a MainPage.
 */
package com.welsaza.demo.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsaza.demo.MainPage;
import com.welsaza.demo.R;

import java.util.ArrayList;

/**
 * Rows of ListModel (image, header, detail) in the dem_main_list layout. A tap on a row hands its
 * position to MainPage.onItemClick.
 */
public class CustomAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<ListModel> data;
	private LayoutInflater inflater;

	public CustomAdapter(Activity a, ArrayList<ListModel> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		// The id is the position itself, so it changes when the list is reordered.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A recycled row is reused, and all three fields are set again below so it never keeps an
		// earlier row's content.
		if (vi == null)
			vi = inflater.inflate(R.layout.dem_main_list, parent, false);
		ListModel model = data.get(position);
		((ImageView) vi.findViewById(R.id.img_view)).setImageResource(model.getImage());
		((TextView) vi.findViewById(R.id.txt_header)).setText(model.getHeader());
		((TextView) vi.findViewById(R.id.txt_detail)).setText(model.getDetail());
		// A new listener is set on each bind, so a recycled view reports the position it shows
		// now, not the one it was first made for.
		vi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((MainPage) activity).onItemClick(position);
			}
		});
		return vi;
	}
}
