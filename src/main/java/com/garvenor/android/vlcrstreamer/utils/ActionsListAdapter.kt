/*
 * Supplies a list of action items to a list view, inflating one row layout and styling each row so
 * separators look different from actions. Rows are reused: the holder stored in the view's tag
 * keeps the text view, so getView inflates only when no old row is passed in.
 */
package com.garvenor.android.vlcrstreamer.utils

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.garvenor.android.vlcrstreamer.R

class ActionsListAdapter(val context: Context, var items: ArrayList<ActionItem>) :
        BaseAdapter() {
    val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): ActionItem {
        return items[position]
    }

    /**
     * Ids are just positions, so an item's id changes when items is replaced or reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, itemView: View?, parent: ViewGroup?): View {
        var view: View? = itemView
        val holder: ActionViewHolder
        if (view == null) {
            view = inflater.inflate(R.layout.item_action, parent, false)
            holder = ActionViewHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as ActionViewHolder
        }
        val item = getItem(position)
        holder.text.text = item.text
        // Size, colour and padding are set on every call, in both branches, because a reused row
        // may still carry the other kind's styling.
        holder.text.textSize = if (item.isSeparator) 15.0f else 18.0f
        holder.text.setTextColor(if (item.isSeparator) appColor() else Color.WHITE)
        val padding = if (item.isSeparator) 10 else 30
        holder.text.setPadding(padding, padding, padding, padding)
        return view!!
    }
}
