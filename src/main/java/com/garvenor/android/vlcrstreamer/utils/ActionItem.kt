package com.garvenor.android.vlcrstreamer.utils

/**
 * Action Item. Simple list item.
 */
class ActionItem (var text: String, var isSeparator: Boolean = false, var action: Int = -1) {}
