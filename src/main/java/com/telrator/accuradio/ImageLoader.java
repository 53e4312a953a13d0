package com.telrator.accuradio;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.telrator.accuradio.utils.HostSetting;

/**
 * Loads list images with Glide, showing the given placeholder until, or instead of, the picture.
 */
public class ImageLoader {
	private final Context context;
	private final int stubId;

	public ImageLoader(Context context, int stubId) {
		this.context = context;
		this.stubId = stubId;
	}

	public void DisplayImageGlide(String url, ImageView imageView) {
		Glide.with(context).load(url == null ? null : HostSetting.INSTANCE.resolve(url))
				.placeholder(stubId).error(stubId).into(imageView);
	}
}
