/*
 * Binds a mutable list of SettingsListItem rows to a list view, inflating item_settings rows and
 * reusing them through a ViewHolder kept in the view tag. Separator rows get a blue title, no
 * padding and a separator background. On checkbox rows only the checkbox triggers the item's
 * onClick. When isPaid is false, construction inserts an extra row into the caller's list.
 */
package com.garvenor.android.vlcrstreamer.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.garvenor.android.vlcrstreamer.R
import com.garvenor.android.vlcrstreamer.get_full_version
import com.garvenor.android.vlcrstreamer.utils.isPaid

class SettingsListAdapter(
              val context: Context,
              val items: ArrayList<SettingsListItem>) : BaseAdapter() {

    val inflater: LayoutInflater = LayoutInflater.from(context)

    init {
        // This changes the caller's list in place, so the list needs at least three items or add
        // throws IndexOutOfBoundsException. A second adapter over the same list inserts the row
        // again. The click cast requires the context to be an Activity.
        if (!isPaid) {
            items.add(3, SettingsListItem(context.getString(R.string.read_about_the_full_version),
                onClick = {
                    (context as Activity).startActivity(Intent(context, get_full_version::class.java))
                }))
        }
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): SettingsListItem {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {

        var resultView = convertView


        val holder: ViewHolder?
        if (convertView == null) {
            resultView = inflater.inflate(R.layout.item_settings, parent, false)
            holder = ViewHolder(resultView)
            resultView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        val item = getItem(position)

        holder.primaryText.text = item.primaryText
        holder.primaryText.setTextColor(
            when (item.isSeparator) {
                true -> Color.parseColor("#ff53aed9")
                else -> Color.WHITE
            }
        )

        val padding = if (item.isSeparator) 0 else 10
        holder.primaryText.setPadding(padding, padding, padding, padding)


        val background = if (item.isSeparator) R.drawable.bg_separator else R.drawable.main_list_background
        resultView?.setBackgroundResource(background)

        holder.secondaryText.text = item.secondaryText
        // Null or empty secondary text hides the line with GONE, so the row shrinks.
        holder.secondaryText.visibility = if (!item.secondaryText.isNullOrEmpty()) View.VISIBLE else View.GONE
        holder.checkBox.visibility = if (item.isCheckBox) View.VISIBLE else View.GONE

        holder.checkBox.isChecked = item.isChecked

        // Listeners are set again on every bind because rows are recycled. Otherwise a reused view
        // would run the previous item's onClick.
        holder.checkBox.setOnClickListener {
            item.onClick?.invoke()
        }

        // For checkbox rows only the checkbox itself reacts to clicks
        if (item.isCheckBox) {
            // An empty listener replaces any listener a recycled non-checkbox row still holds, so
            // tapping the row body does nothing.
            resultView?.setOnClickListener {
            }
        } else {
            resultView?.setOnClickListener {
                item.onClick?.invoke()
            }
        }

        return resultView
    }

}
