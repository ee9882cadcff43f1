/*
 * Models one movie from a remote list: its name, a status string, a JSON params object and a local
 * path. GetStatus maps the status text to the HS_ constants, and ImageToDisplay picks the row icon
 * from that result. ReadyToPlay decides playability from the status, and GetDetails turns the
 * status into a localized display line. A "not processed" status counts as still starting for two
 * minutes after the params date and as failed after that, using the time that dateSeconds parses
 * and caches.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.Context;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class sMoviesListEntry implements Comparable<sMoviesListEntry>
{
	/**
	 * Codes returned by GetStatus; shave also compares type against HS_MovieStatusUnsupported.
	 */
	static final int HS_MovieStatusQueued = 1,
	HS_MovieStatusUnzipping = 2,
	HS_MovieStatusInitialising = 3,
	HS_MovieStatusProcessing = 4,
	HS_MovieStatusComplete = 5,
	HS_MovieStatusFailed = 6,
	HS_MovieStatusUnsupported = 7,
	HS_MovieStatusDownloading = 8,
	HS_MovieStatusWaitingConvert = 9;
	int type;
	long rowId;
	String name, displayName, ip, status, localPath;
	JSONObject params;
	private long dateSeconds = 0;
	Date lastError;
	boolean error = false, detailsAreImportant = false;
	public sMoviesListEntry()
	{
		
	}

	@Override
	public int compareTo(sMoviesListEntry otherItem)
	{
		// Sorts by name ignoring case; among equal names, the later date comes first.
		int nStrCompare = name.compareToIgnoreCase(otherItem.name);
		if(nStrCompare == 0)
		{
			long secs1 = dateSeconds();
			long secs2 = otherItem.dateSeconds();
			if(secs1 > secs2) return -1;
			if(secs1 < secs2) return 1;
		}
		return nStrCompare;
	}

	public boolean FailedToCreate()
	{
		if(status.equalsIgnoreCase("not processed"))
		{
			long secs = dateSeconds();
			long secsSince = new Date().getTime() - secs; 
			// dateSeconds holds epoch milliseconds, so 120000 here is two minutes; a date that
			// failed to parse gives 0, which makes the entry old enough to count as failed.
			if(secsSince >= (60 * 2 * 1000)) // 2 minute error
			{
				return true;
			}
		}
		return false;
	}
	public String getPath() { return this.localPath + "/" + this.name; }
    /**
     * Returns true when name and status match ignoring case and type matches; when type equals
     * HS_MovieStatusUnsupported, row ID and local path must match as well.
     */
    public boolean shave(sMoviesListEntry otherItem)
	{
		if(!this.name.equalsIgnoreCase(otherItem.name)) return false;
		if(this.type != otherItem.type) return false;
		if(!this.status.equalsIgnoreCase(otherItem.status)) return false;
		if(this.type == sMoviesListEntry.HS_MovieStatusUnsupported)
		{
			if(this.rowId != otherItem.rowId) return false;
			if(!this.localPath.equalsIgnoreCase(otherItem.localPath)) return false;
		}
		return true;
	}
	public boolean ReadyToPlay()
	{
		if(status.equalsIgnoreCase("complete"))
		{
			return true;
		}
		// A "segments-N" status means some segments exist, so play is allowed before conversion
		// completes.
		if(status.startsWith("segments-"))
		{
			return true;
		}
		return false;
	}
	public String GetStringFromDict(JSONObject initDict, String strKey)
	{
		try
		{
			return initDict.getString(strKey);
		}
		catch (Exception je){ }
		return null;
	}
	public int GetStatus()
	{
		// Checks run in order and the first match wins; any status not listed, including
		// "segments-" ones, falls through to HS_MovieStatusProcessing.
		if(status.equalsIgnoreCase("complete"))
		{
			return HS_MovieStatusComplete;
		}
		if(status.equalsIgnoreCase("queued"))
		{
			return HS_MovieStatusQueued;
		}
		if(status.startsWith("downloading"))
		{
			return HS_MovieStatusDownloading;
		}
		if(status.startsWith("waiting"))
		{
			return HS_MovieStatusWaitingConvert;
		}
		if(status.equalsIgnoreCase("not processed"))
		{
			long secs = dateSeconds();
			long secsSince = new Date().getTime() - secs; 
			if(secsSince < (60 * 2 * 1000))
			{
				return HS_MovieStatusInitialising;
			}
			else
			{		
				return HS_MovieStatusFailed;
			}
		}
		return HS_MovieStatusProcessing;
	}
	public int ImageToDisplay()
	{
		int status = GetStatus(); 
		if((status == HS_MovieStatusInitialising)||
				(status == HS_MovieStatusProcessing))
		{
			return R.drawable.xml_rotate_white;
		}
		if(status == HS_MovieStatusQueued)
		{
			return R.drawable.browse_queue;
		}
		if(status == HS_MovieStatusWaitingConvert)
		{
			return R.drawable.browse_queue;
		}
		if(status == HS_MovieStatusDownloading)
		{
			return R.drawable.browse_download;
		}
		if(status == HS_MovieStatusFailed)
		{
			return R.drawable.browse_alert;
		}
		return R.drawable.browse_movie;
	}

	private String timeStringFromSecs(int secs)
	{
		String szSec, szMin, szHours;
		int sec = secs % 60;
		int min = (secs % 3600) / 60;
		int hours = secs / 3600;
		// Each part is padded to two digits, and hours appear only when nonzero, e.g. 300 gives
		// "05:00" and 3725 gives "01:02:05".
		szSec = sec < 10 ? String.format("0%d", sec) : String.format("%d", sec);
		szMin = min < 10 ? String.format("0%d", min) : String.format("%d", min);
		szHours = hours < 10 ? String.format("0%d", hours) : String.format("%d", hours);
		
		if(hours > 0)
			return String.format("%s:%s:%s", szHours, szMin, szSec);
		else
			return String.format("%s:%s", szMin, szSec);
	}
    public String GetDetails(Context mContext)
	{
    	// Starts true and is cleared only for a complete status; a live type returns early and
    	// leaves it true.
    	detailsAreImportant = true;
    	String szDetails;
    	String szType = GetStringFromDict(params, "type");
    	
    	if((szType != null) && szType.equalsIgnoreCase("live"))
    	{
    		return mContext.getString(R.string.live_stream);
    	}
    	else if(status.equalsIgnoreCase("complete"))
		{
			szDetails = GetStringFromDict(params, "set");
			detailsAreImportant = false;
		}
		else if(status.equalsIgnoreCase("queued"))
		{
			szDetails = mContext.getString(R.string.queued);
		}
    	else if(status.startsWith("downloading"))
		{
			szDetails = mContext.getString(R.string.downloading);
			// Keeps any text from " - " onward, e.g. "downloading - 40%" shows the localized word
			// followed by " - 40%".
			int subpos = status.indexOf(" - ");
			if(subpos != -1)
			{
				szDetails = mContext.getString(R.string.downloading) + status.substring(subpos);
			}
		}
		else if(status.startsWith("waiting"))
		{
			szDetails = mContext.getString(R.string.waiting_conversion);
			int subpos = status.indexOf(" - ");
			if(subpos != -1)
			{
				szDetails = mContext.getString(R.string.waiting_conversion) + status.substring(subpos);
			}
		}
		else if(status.equalsIgnoreCase("not processed"))
		{
			szDetails = mContext.getString(R.string.vlc_could_not_process);
			long secs = dateSeconds();
			long secsSince = new Date().getTime() - secs; 
			if(secsSince < (60 * 2 * 1000))
			{
				szDetails = mContext.getString(R.string.processing);
			}
		}
		else if(status.startsWith("segments-"))
		{
			// The count follows the nine-character "segments-" prefix, and the segment length
			// comes from the params "seglen" with a default of 10, e.g. "segments-30" with no
			// seglen gives 300 seconds, shown as 05:00.
			int nNumSegments = Integer.valueOf(status.substring(9));
			String szSegLen = GetStringFromDict(params, "seglen");
			int nSegLen = 0;
			if(szSegLen != null)
				nSegLen = Integer.valueOf(szSegLen);
			if(nSegLen == 0) nSegLen = 10;
			int nTimeSecs = nSegLen * nNumSegments;
			
			if(nTimeSecs < 10)
			{
				szDetails = mContext.getString(R.string.processing);
			}
			else
			{
				String szReadyToPlay = mContext.getString(R.string.ready_to_play);	
				String szTime = timeStringFromSecs(nTimeSecs);
				szDetails = String.format("%s %s)", szReadyToPlay, szTime);
			}
		}
		else
		{
			szDetails = status;
		}
    	// The error flag overrides every computed detail except the live-stream text, which has
    	// already returned.
    	if(error) szDetails = mContext.getString(R.string.error_downloading);
		return szDetails;
	}

	public long dateSeconds()
	{
		// A nonzero value is cached; 0 means no parse has succeeded yet, so a missing or malformed
		// date is parsed again on each call.
		if(dateSeconds != 0)
			return dateSeconds; 
		dateSeconds = 0;
		Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		try
		{
			// A missing date gives null, which parseObject rejects with an exception caught below,
			// leaving the value at 0.
			String szDate = GetStringFromDict(params, "date");
    		Date theDate = (Date)formatter.parseObject(szDate); 
    		dateSeconds = theDate.getTime(); 
		}
		catch (ParseException pe){} 
		catch(NullPointerException npe){}
		return dateSeconds;
	}

	public void Copy(sMoviesListEntry other)
	{
		this.type = other.type;
		this.name = other.name;
		this.status = other.status;
		try
		{
			// params is copied through its JSON text, so the two entries do not share one object;
			// a parse failure leaves null.
			this.params = other.params == null ? null : new JSONObject(other.params.toString());
		} catch (JSONException je){ this.params = null; }
		this.rowId = other.rowId;
		// Only these six fields are copied; displayName, ip, the cached date and the flags keep
		// this entry's own values.
		this.localPath = other.localPath;
	}	
}
