/*
 * Shows the app's preference screen, hides the full-version link in the paid build, and displays
 * the app version as a summary. It also saves a computer to favorites when a launched activity
 * returns.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

public class EditPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
		// A cancelled result adds nothing; any other result code stores add_computer as a
		// favorite.
		if (resultCode == RESULT_CANCELED) return;
		 
		// add to favorites
		FavoritesDB db = new FavoritesDB(this);
		db.open();
		db.createFavorite(add_computer.getName(),add_computer.getAddress(), "0", "" );
		db.close();
	
    }
    
    

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The link is removed only when both the help category and the preference exist.
        if (main.isPaidVersion())
        {
	        PreferenceCategory cc = (PreferenceCategory) findPreference( "helpCategory");
	        if (cc != null)
	        {
	        	Preference pp = getPreferenceScreen().findPreference("LaunchGetFullVersion");
	        	if (pp != null) 
	        	{
	        		cc.removePreference(pp);
	        	}
	        }
        }
        // get currently defined app version and use to set as a summary of this field
    	Preference pp = getPreferenceScreen().findPreference("appVersion");
    	pp.setSummary(Utility.getAppVersion(this.getApplicationContext()));
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
	}
}
