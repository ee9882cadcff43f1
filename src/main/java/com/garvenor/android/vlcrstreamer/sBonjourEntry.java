/*
 * Holds an IP, a command string and a query-sent flag.
 */
package com.garvenor.android.vlcrstreamer;

class sBonjourEntry
{
	String ip;
	String command;
	boolean bQuerySent;
}
