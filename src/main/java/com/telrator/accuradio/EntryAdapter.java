/*
 * Adapts a list of Item objects to rows. Section items become header rows that show only a title
 * and have no click handlers. Entry items get either a name-only row or a row with name,
 * description and an image loaded through ImageLoader.
 */
package com.telrator.accuradio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class EntryAdapter extends ArrayAdapter<Item> {
	/**
	 * Created with R.drawable.no_image_new, and every row's image goes through it.
	 */
	public ImageLoader imageLoader; 

	private Context context;
	private ArrayList<Item> items;
	private LayoutInflater vi;

	public EntryAdapter(Context context, ArrayList<Item> items) {
		super(context, 0, items);
		
		imageLoader=new ImageLoader(context,R.drawable.no_image_new);


		this.context = context;
		this.items = items;
		vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh layout is inflated for each non-null item, so convertView is returned only for a
		// null item.
		View v = convertView;

		final Item i = items.get(position);
		if (i != null) {
			if(i.isSection()){
				SectionItem si = (SectionItem)i;
				v = vi.inflate(R.layout.list_item_section, null);

				// Clearing the listeners and the long-click flag keeps section headers from
				// reacting to taps.
				v.setOnClickListener(null);
				v.setOnLongClickListener(null);
				v.setLongClickable(false);

				final TextView sectionView = (TextView) v.findViewById(R.id.list_item_section_text);
				sectionView.setText(si.getTitle());



			} else {
				EntryItem ei = (EntryItem)i;

                TextView name = null;
                TextView description = null;
                ImageView image = null;

                // Entries whose description, image and copyNeeded are all, compared by reference,
                // the "" literal show as a name-only settings row; any other entry uses the
                // channel layout.
                if(ei.description == "" && ei.image == "" && ei.copyNeeded == ""){
                    v = vi.inflate(R.layout.settings_list, null);
                    name = (TextView) v.findViewById(R.id.settings_name);
                } else {


                    // new view
                    v = vi.inflate(R.layout.channel_images, null);

                    name = (TextView) v.findViewById(R.id.channel_name);
                    description = (TextView) v.findViewById(R.id.channel_description);
                    image = (ImageView) v.findViewById(R.id.list_image);





                }
                // The null checks matter for the settings row, which sets only name.
                if (name != null)
                    name.setText(ei.name);

                if (description != null)
                    description.setText(ei.description);

                if (image != null)
                   imageLoader.DisplayImageGlide(ei.image, image);
            }
		}
		return v;
	}
}
