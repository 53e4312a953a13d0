/*
 * Lists the user's channels with a name, a description and a tile image whose URL is built from
 * the item's uoldid. A tap passes the item to listener and a long press passes it to
 * longPressListener. addItems and removeItems replace or empty the caller's list in place.
 */
package com.telrator.accuradio.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telrator.accuradio.R
import com.telrator.accuradio.model.UserChannelsItem
import com.telrator.accuradio.utils.GlideModule

class ChannelAdapter(
    private val list: ArrayList<UserChannelsItem>,
    private val listener: (UserChannelsItem) -> Unit,
    private val longPressListener: (UserChannelsItem) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.channel_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position], position, listener, longPressListener)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(
            data: UserChannelsItem,
            position: Int,
            listener: (UserChannelsItem) -> Unit,
            longPressListener: (UserChannelsItem) -> Unit
        ) {

            itemView.findViewById<TextView>(R.id.channel_name).text = data.name
            itemView.findViewById<TextView>(R.id.channel_description).text = data.description
            val imageView = itemView.findViewById<ImageView>(R.id.channel_image)
            // For example, uoldid 42 gives a tile path ending in /default/42.jpg.
            val url = "https://cdn.example/tiles/default/" + data.uoldid + ".jpg"
            GlideModule.loadImage(itemView, url, imageView)
            itemView.setOnClickListener {
                listener(data)
            }
            // Returning true consumes the long press, so the tap listener does not also fire for
            // it.
            itemView.setOnLongClickListener {
                longPressListener(data)
                true
            }
        }
    }

    fun removeItems() {
        // Empties the same list instance the caller passed in.
        list.clear()
        notifyDataSetChanged()
    }

    /**
     * The list is cleared before adding, so the new items replace the current rows.
     */
    fun addItems(items: ArrayList<UserChannelsItem>) {
        list.clear()
        list.addAll(items)
        notifyDataSetChanged()
    }
}
