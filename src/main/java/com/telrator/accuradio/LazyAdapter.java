/*
 * Uses the list it is given directly, without copying it, so later changes to it show after
 * notifyDataSetChanged. Each row is the map found at its position.
 */
package com.telrator.accuradio;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Channel rows of the older screens: each map's "name" and "description" in the row layout, and
 * its "image" loaded into list_image with the given placeholder.
 */
public class LazyAdapter extends BaseAdapter {
	private final List<HashMap<String, String>> data;
	private final LayoutInflater inflater;
	private final int layout;
	private final ImageLoader imageLoader;

	public LazyAdapter(Activity activity, List<HashMap<String, String>> data, int layout, int stubId) {
		this.data = data;
		this.layout = layout;
		inflater = LayoutInflater.from(activity);
		imageLoader = new ImageLoader(activity, stubId);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		// Positions double as ids, so an id changes when rows are inserted or removed above it.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row has every field set again, so nothing from its earlier item stays on
		// screen.
		View v = convertView != null ? convertView : inflater.inflate(layout, parent, false);
		HashMap<String, String> item = data.get(position);
		((TextView) v.findViewById(R.id.channel_name)).setText(item.get("name"));
		((TextView) v.findViewById(R.id.channel_description)).setText(item.get("description"));
		// A row without an "image" key passes null, and ImageLoader then shows the stub instead of
		// a picture.
		imageLoader.DisplayImageGlide(item.get("image"), (ImageView) v.findViewById(R.id.list_image));
		return v;
	}
}
