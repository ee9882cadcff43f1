/*
 * Shows the setup instructions as a dialog with Skip and Send buttons. Skip stores
 * KEY_SKIP_FIRST_PAGE as true and dismisses the dialog. Send opens SetupInstructionsFragmentPage2
 * and gives it this dialog through parentDialog. On non-tablets, onCreate applies the MY_DIALOG
 * style; on tablets, onStart sizes the window to 450 by 500 dp, with the height capped at the
 * display's shorter side.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

public class SetupInstructionsFragment extends DialogFragment {
	
	/**
	 * Scales by densityDpi/160; for example, 450 dp at 320 dpi gives 900 px.
	 */
	public static float convertDpToPixel(float dp,Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Only non-tablets get the MY_DIALOG style.
	    if (!UIUtils.isTabletDevice(getActivity())) {
	    	setStyle(STYLE_NORMAL, R.style.MY_DIALOG);
	    }
	}   		

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.setup_instructions, container, false);
        
    	// Window features must be requested before the dialog's content is set, which
    	// DialogFragment does after onCreateView returns.
    	getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);    	
    	
    	youCanDownloadText = (TextView)v.findViewById(R.id.TextView05);
    	
    	// The text comes from a freshly inflated view each time, so the colon is added only once
    	// per view.
    	youCanDownloadText.setText(youCanDownloadText.getText() + ":");
        
        btnSkip = (ImageButton)v.findViewById(R.id.btnSkip); 
        
        btnSkip.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		onSkipClick();
        	}
        }); 
        
        v.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		onSendClick();
        	}
        }); 
        
    	return v;
    }

    ImageButton btnSkip;    
    TextView youCanDownloadText;
    
	public void onSendClick() {
        DialogFragment dfs = new SetupInstructionsFragmentPage2();
        
		try {
			// show() throws IllegalStateException after the activity has saved its state; it is
			// caught, so the second page simply does not appear and parentDialog is not set.
			dfs.show(getFragmentManager(), "SetupInstructionsFragmentPage2");
			
			((SetupInstructionsFragmentPage2)dfs).parentDialog = this;
		} catch (java.lang.IllegalStateException ise) {}
	}
		
	public void onSkipClick() {
		Prefs.setBooleanPref(getActivity(), Prefs.KEY_SKIP_FIRST_PAGE, true);
		
		dismiss();
	}

	@Override
	public void onStart() {
	    super.onStart();

	    getDialog().getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
	    
	    if (UIUtils.isTabletDevice(getActivity())) {
	        WindowManager w = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE));
	        Display d = w.getDefaultDisplay();
	        
	        float fDesiredw = convertDpToPixel(450, getActivity());
	        float fDesiredh = convertDpToPixel(500, getActivity());
	        
	        // Display size is in pixels. For example, at 240 dpi the desired height is 750 px, and
	        // on a 1280x720 display it is capped to 720; the width is not capped.
	        float realmin = Math.min(d.getWidth(), d.getHeight());
	        
	        fDesiredh = Math.min(fDesiredh, realmin);
	        
	        getDialog().getWindow().setLayout((int) fDesiredw, (int) fDesiredh);
	    }
	}
	
}
