/*
 * Shows a mixed list of section headers and channel rows in a RecyclerView, choosing a layout per
 * item from its isSection flag. getItemViewType picks the type, onCreateViewHolder inflates the
 * matching layout, and a single view holder class binds either kind by testing the same flag
 * again. Only channel rows load a tile image and pass taps to the listener. addItems and
 * removeItems change the backing list in place and then redraw every row.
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

class HomeAdapter(
    private val list: ArrayList<ChannelsItem>,
    private val listener: (ChannelsItem) -> Unit
) :
    RecyclerView.Adapter<HomeAdapter.ChannelViewHolder>() {

    // View type 0 is a section header, 1 is a channel row
    override fun getItemViewType(position: Int): Int {
        // A null isSection counts as a channel row, because only an explicit true gives type 0.
        return if (list[position].isSection == true) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        // Any type other than 0 falls through to the channel layout.
        val view = when (viewType) {
            0 -> LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_section, parent, false)
            else -> LayoutInflater.from(parent.context)
                .inflate(R.layout.channel_item, parent, false)
        }
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        holder.bind(list[position], listener)
    }

    override fun getItemCount(): Int = list.size

    fun removeItems() {
        // The adapter holds the caller's ArrayList itself, so clearing here also empties the
        // caller's list.
        list.clear()
        notifyDataSetChanged()
    }

    fun addItems(items: ArrayList<ChannelsItem>) {
        // Clearing first means the list ends up holding exactly the contents of items.
        // notifyDataSetChanged redraws every row because no per-item change is tracked.
        list.clear()
        list.addAll(items)
        notifyDataSetChanged()
    }

    class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(data: ChannelsItem, listener: (ChannelsItem) -> Unit) {
            // This test must match getItemViewType, since each branch looks up view ids from the
            // layout inflated for that type.
            if (data.isSection == true) {
                itemView.findViewById<TextView>(R.id.list_item_section_text).text = data.name
            } else {
                itemView.findViewById<TextView>(R.id.channel_name).text = data.name
                itemView.findViewById<TextView>(R.id.channel_description).text =
                    data.description
                val imageView = itemView.findViewById<ImageView>(R.id.channel_image)
                // The image name uses uoldid when it is non-null and falls back to oldid
                // otherwise. If both are null, string concatenation inserts the text "null".
                val url =
                    "https://c2.radio.example/tiles/default/" + (data.uoldid ?: data.oldid) + ".jpg"
                GlideModule.loadImage(
                    this.itemView,
                    url,
                    imageView
                )
                // Section rows get no click listener, so only channel rows report taps.
                itemView.setOnClickListener {
                    listener(data)
                }
            }
        }
    }
}
