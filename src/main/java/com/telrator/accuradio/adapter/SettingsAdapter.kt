/*
 * Lists settings entries as plain text rows and passes the tapped entry to the listener.
 */
package com.telrator.accuradio.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telrator.accuradio.R
import com.telrator.accuradio.model.SettingsItem

class SettingsAdapter(
    private val list: ArrayList<SettingsItem>,
    private val listener: (SettingsItem) -> Unit
) :
    RecyclerView.Adapter<SettingsAdapter.SettingsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.settings_item, parent, false)
        return SettingsViewHolder(view)
    }

    override fun onBindViewHolder(holder: SettingsViewHolder, position: Int) {
        holder.bind(list[position], position, listener)
    }

    override fun getItemCount(): Int = list.size

    class SettingsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The row's root view is cast to TextView, so inflating a settings_item whose root is
         * another view type would throw ClassCastException here.
         */
        fun bind(data: SettingsItem, position: Int, listener: (SettingsItem) -> Unit) {
            (itemView as TextView).text = data.name
            // Rebinding a recycled holder replaces this listener, so a tap always reports the item
            // that is currently bound.
            itemView.setOnClickListener {
                listener(data)
            }
        }
    }
}
