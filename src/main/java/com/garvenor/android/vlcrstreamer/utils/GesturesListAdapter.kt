/*
 * Backs a list of gesture rows: getView inflates or reuses a row view, keeps its child views in a
 * ViewHolder on the row's tag, and fills them from the GesturesListItem at that position. items is
 * the caller's list held by reference, so both update methods change it in place and then call
 * notifyDataSetChanged to redraw.
 */
package com.garvenor.android.vlcrstreamer.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.garvenor.android.vlcrstreamer.R

class GesturesListAdapter(val context: Context, var items: ArrayList<GesturesListItem>) : BaseAdapter() {
	val inflater = LayoutInflater.from(context)
	
	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
		val view: View
		val holder: ViewHolder
		// With no row to recycle, one is inflated and its holder is put in the tag that the else
		// branch reads back.
		if (convertView == null) {
			view = inflater.inflate(R.layout.item_gesture, parent, false)
			holder = ViewHolder(view)
			view.tag = holder
		} else {
			view = convertView
			holder = convertView.tag as ViewHolder
		}
		val item = getItem(position)
		holder.primaryText.text = Gesture.parseName(context, item.gesture)
		holder.secondaryText.text = GestureAction.parseName(context, item.action, true)
		holder.icon.setImageResource(item.icon)
		return view
	}
	
	override fun getItem(position: Int): GesturesListItem = items[position]
	
	override fun getItemId(position: Int) = position.toLong()
	
	override fun getCount() = items.size
	
	fun update(gesture: Int, action: Int) {
		val item = items.find { it.gesture == gesture }
		item?.let {
			val index = items.indexOf(it)
			if (index >= 0) {
				// The first item with that gesture is replaced by a new item at the same index,
				// which keeps the old icon.
				items.removeAt(index)
				items.add(index, GesturesListItem(gesture, action, it.icon))
				notifyDataSetChanged()
			}
		} ?: return
	}
	
	fun updateGestureAction(gesture: Int, action: Int) {
		val item = items.find { it.gesture == gesture }
		item?.let {
			it.action = action
		}
		notifyDataSetChanged()
	}
}
