/*
 * Shows removed content items as rows with a title, an optional description, an optional image and
 * an unban button that hands the item to the listener. The adapter edits the caller's list in
 * place: addItems replaces its contents, removeItems empties it, and deleteItem drops one item
 * matched by id.
 */
package com.telrator.accuradio.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telrator.accuradio.R
import com.telrator.accuradio.model.RemovedContent
import com.telrator.accuradio.utils.GlideModule

class BannedContentAdapter(
    private val list: ArrayList<RemovedContent>,
    private val listener: (RemovedContent) -> Unit
) : RecyclerView.Adapter<BannedContentAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.banned_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position], listener)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(data: RemovedContent, listener: (RemovedContent) -> Unit) {
            itemView.findViewById<TextView>(R.id.banned_item_title).text = data.title
            // Rows are recycled, so visibility is set in both branches to keep a previous item's
            // description from showing.
            if (data.description != null) {
                itemView.findViewById<TextView>(R.id.banned_item_song).text =
                    data.description
                itemView.findViewById<TextView>(R.id.banned_item_song).visibility = View.VISIBLE
            } else
                itemView.findViewById<TextView>(R.id.banned_item_song).visibility = View.GONE
            val img = itemView.findViewById<ImageView>(R.id.banned_image)
            if (data.image_url != null) {
                img.visibility = View.VISIBLE
                GlideModule.loadImage(itemView, data.image_url, img)
            } else
                img.visibility = View.GONE
            // The listener receives the bound item, not its position.
            itemView.findViewById<ImageView>(R.id.button_unban).setOnClickListener {
                listener(data)
            }
        }
    }

    fun removeItems() {
        list.clear()
        notifyDataSetChanged()
    }

    fun addItems(items: ArrayList<RemovedContent>) {
        // Clearing first makes this a replacement, not an append.
        list.clear()
        list.addAll(items)
        notifyDataSetChanged()
    }

    fun deleteItem(itemId: String) {
        // index advances before the check, so it ends on the matched item's position; a match in
        // the second item gives 1.
        var index = -1
        var found = false
        for (item in list) {
            index++
            if (item.id?.oid == itemId) {
                found = true
                break
            }
        }
        // With no match nothing changes, and only the first match is removed.
        if (found && index >= 0) {
            list.removeAt(index)
            notifyItemRemoved(index)
            // Asks the rows from the removed position onward to rebind.
            notifyItemRangeChanged(index, itemCount)
        }
    }
}
