/*
 * Mutable pairing of a gesture, its action and an icon resource.
 */
package com.garvenor.android.vlcrstreamer.utils

class GesturesListItem(var gesture: Int, var action: Int, var icon: Int)
