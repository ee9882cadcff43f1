/*
 * Describes one computer by name, confirmed address, all known IPs and a text record map, along
 * with flags and a database row ID. Entries sort by name, and by confirmed address when the names
 * tie or either name is missing. toString renders the name followed by the computer's IPs.
 */
package com.garvenor.android.vlcrstreamer;

import java.util.ArrayList;
import java.util.Map;

class sComputerEntry implements Comparable<sComputerEntry>
{
	String 				name;
	String 				confirmedAddress;
	ArrayList<String> 	allIPs;
	boolean 			bOldHelper = false, bUseAsDefault;
	long 				rowId;  	// used to store the database RowID
	
	private Map<String, String> txtRecord;

	public int compareTo(sComputerEntry otherItem)
	{
		int nCompare = 0;
		// A null name on either side leaves nCompare at 0, so the ordering falls through to the
		// confirmed address.
		if(((name != null) && (otherItem != null) && (otherItem.name != null)))
			nCompare = name.compareTo(otherItem.name);
		
		if(nCompare == 0)
		{
			if((confirmedAddress != null) && (otherItem != null) && (otherItem.confirmedAddress != null))
				return confirmedAddress.compareTo(otherItem.confirmedAddress);
		}
		return nCompare;
	}

	public Map<String, String> getTxtRecord()
	{
		return txtRecord;
	}

	public void setTxtRecord(Map<String, String> txtRecord)
	{
		this.txtRecord = txtRecord;
	}

	@Override
	public String toString() 
	{
		String str = "[" + name + "] on", szSep = " ";
		if((allIPs != null) && (allIPs.size() != 0)) 
		{
			for (String s : allIPs) 
			{
				// Example: IPs [a, b] with confirmed address b give "[name] on a/{b}"; with no IP
				// list, only the confirmed address follows.
				if(s.equalsIgnoreCase(confirmedAddress))
				{
					str += szSep + "{" + s + "}";
				}
				else
				{
					str += szSep + s;
				}
				szSep = "/";
			}
		}
		else
		{
			str += " " + confirmedAddress;
		}
		return str;
	}
}
