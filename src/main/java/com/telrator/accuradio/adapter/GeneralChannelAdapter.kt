/*
 * Binds general channel items to the same channel_item row layout used for the user channel list,
 * showing a name, a description and a tile image built from oldid. Only a tap is handled, and it
 * passes the item to listener. addItems swaps in a new set of items and removeItems empties the
 * list; both work on the caller's list in place and are followed by a full refresh.
 */
package com.telrator.accuradio.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telrator.accuradio.R
import com.telrator.accuradio.model.ChannelsItem
import com.telrator.accuradio.utils.GlideModule

class GeneralChannelAdapter(
    private val list: ArrayList<ChannelsItem>,
    private val listener: (ChannelsItem) -> Unit
) : RecyclerView.Adapter<GeneralChannelAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.channel_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position], position, listener)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(data: ChannelsItem, position: Int, listener: (ChannelsItem) -> Unit) {

            itemView.findViewById<TextView>(R.id.channel_name).text = data.name
            itemView.findViewById<TextView>(R.id.channel_description).text = data.description
            val imageView = itemView.findViewById<ImageView>(R.id.channel_image)
            // Built from oldid, unlike the user channel list, which uses uoldid.
            val url = "https://cdn.example/tiles/default/" + data.oldid + ".jpg"
            GlideModule.loadImage(itemView, url, imageView)
            itemView.setOnClickListener {
                listener(data)
            }
        }
    }

    fun removeItems() {
        list.clear()
        notifyDataSetChanged()
    }

    fun addItems(items: ArrayList<ChannelsItem>) {
        // Clearing first makes this a replacement, not an append.
        list.clear()
        list.addAll(items)
        notifyDataSetChanged()
    }
}
