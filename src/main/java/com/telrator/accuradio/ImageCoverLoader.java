package com.telrator.accuradio;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.telrator.accuradio.utils.HostSetting;

/**
 * Covers of the older player: the picture at up to the screen's height, and behind it, where a
 * background view is given, the same picture blurred by loading it a few pixels wide.
 */
public class ImageCoverLoader {
	private static final int BLURRED_SIZE = 16;
	private final Context context;
	private final int stubId;
	private final int size;

	public ImageCoverLoader(Context context, int stubId, int screenHeight) {
		this.context = context;
		this.stubId = stubId;
		this.size = screenHeight;
	}

	/** Fetches the cover ahead, so that showing it later comes from the cache. */
	public void LoadBlurredImage(String url) {
		Glide.with(context).load(HostSetting.INSTANCE.resolve(url)).override(size).preload();
	}

	public void DisplayBlurredImage(String url, ImageView view, ImageView background) {
		String resolved = HostSetting.INSTANCE.resolve(url);
		Glide.with(context).load(resolved).override(size).placeholder(stubId).error(stubId).into(view);
		if (background != null) {
			Glide.with(context).load(resolved).override(BLURRED_SIZE).into(background);
		}
	}
}
