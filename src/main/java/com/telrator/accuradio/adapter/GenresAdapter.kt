/*
 * Shows brands as plain rows holding only the name, using the genres_simple layout, and passes the
 * tapped item to listener. addItems replaces and removeItems empties the caller's list in place,
 * each followed by a full redraw because no item-level change is tracked.
 */
package com.telrator.accuradio.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telrator.accuradio.R
import com.telrator.accuradio.model.BrandsItem

class GenresAdapter(
    private val list: ArrayList<BrandsItem>,
    private val listener: (BrandsItem) -> Unit
) : RecyclerView.Adapter<GenresAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.genres_simple, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position], position, listener)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(data: BrandsItem, position: Int, listener: (BrandsItem) -> Unit) {
            itemView.findViewById<TextView>(R.id.genre_name).text = data.name
            // The click handler is set again on each bind, so a recycled row reports the item it
            // now shows.
            itemView.setOnClickListener {
                listener(data)
            }
        }
    }

    fun removeItems() {
        list.clear()
        notifyDataSetChanged()
    }

    fun addItems(items: ArrayList<BrandsItem>) {
        // Replaces the rows rather than appending to them.
        list.clear()
        list.addAll(items)
        notifyDataSetChanged()
    }
}
