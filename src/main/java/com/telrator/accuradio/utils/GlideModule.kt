/*
 * Loads an image from a URL into an ImageView with Glide, through two overloads that build the
 * same request. While the request loads, the no_image drawable is shown; the result is
 * center-cropped; errorImage is shown if the load fails. A non-null URL is first passed through
 * HostSetting.resolve, while a null URL is handed to Glide unchanged.
 */
package com.telrator.accuradio.utils

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.telrator.accuradio.R

class GlideModule {

    companion object{

        fun loadImage(context: Context, url: String?, intoImageView: ImageView, errorImage: Int = R.drawable.emptyart) {
            val options: RequestOptions = RequestOptions()
                .placeholder(R.drawable.no_image)
            Glide
                .with(context)
                .load(url?.let { HostSetting.resolve(it) })
                .centerCrop()
                .apply(options)
                .error(errorImage)
                .into(intoImageView)
        }

        /**
         * Scoping the request with a View ties it to the lifecycle of that view's fragment or
         * activity rather than the Context's.
         */
        fun loadImage(view: View, url: String?, intoImageView: ImageView, errorImage: Int = R.drawable.emptyart) {
            val options: RequestOptions = RequestOptions()
                .placeholder(R.drawable.no_image)
            Glide
                .with(view)
                .load(url?.let { HostSetting.resolve(it) })
                .centerCrop()
                .apply(options)
                .error(errorImage)
                .into(intoImageView)
        }

    }

}
