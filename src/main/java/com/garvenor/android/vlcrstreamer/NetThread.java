/*
 * Thread subclass that adds no members, so it behaves exactly like Thread.
 */
package com.garvenor.android.vlcrstreamer;

public class NetThread extends Thread {
}
