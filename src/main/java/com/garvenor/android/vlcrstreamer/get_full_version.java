/*
 * Screen offering the full version. onCreate splits a string resource into three paragraphs for
 * three text views. It wires one button that closes the screen and two that open the purchase URL
 * from main with an ACTION_VIEW intent.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class get_full_version extends Activity {
	/**
	 * If no installed app can handle the view intent, the exception is swallowed and the screen
	 * stays as it is.
	 */
	private void DoPurchaseFullApp() {
		try {
			Uri uriUrl = Uri.parse(main.UrlForBuyFullVersion());
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
			startActivity(launchBrowser);			    		
		}
		catch( ActivityNotFoundException ex ) {
			//nothing to do if no browser is found...
		}
	}

	/**
	 * bBlue picks the press feedback. When true, the button starts on the drawable set here,
	 * switches to a second drawable on press and switches back on release. When false, a halo
	 * shows on press and clears on release. Returning false lets the click listener run in both
	 * cases.
	 */
	private void InitImageButton(int id, final boolean bBlue) {
		ImageButton button = (ImageButton)findViewById(id); 
        if (bBlue) {
            button.setBackgroundResource(R.drawable.geton_google_play_pressed);
        }
        // make the button blink when clicked
 		button.setOnTouchListener(new View.OnTouchListener() {
 			public boolean onTouch(View v, MotionEvent event) {
 	            if (bBlue) {
 	 	        	if(event.getAction() == MotionEvent.ACTION_DOWN) { 
 	 	                v.setBackgroundResource(R.drawable.geton_google_play_pressedd);
 	 	            }
 	 	            if(event.getAction() == MotionEvent.ACTION_UP) {
 	 	                v.setBackgroundResource(R.drawable.geton_google_play_pressed);
 	 	            }
 	 	        }
 	            else {
 	             	if(event.getAction() == MotionEvent.ACTION_DOWN) { 
 	             		v.setBackgroundResource(R.drawable.button_halo);
 	             	}
 	             	if(event.getAction() == MotionEvent.ACTION_UP) {
 	             		v.setBackgroundResource(0);
 	             	}
                }
 				return false;
 			}
 		});
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_full_version);
        
        String szDesc = this.getString(R.string.full_version_advantages);
        // Paragraphs are separated by blank lines, and the views are filled only when there are
        // exactly three parts. For example, "A\n\nB" splits into two parts, so the layout's own
        // text stays.
        String[] strings = szDesc.split("\n\n");
        if(strings.length == 3) {
        	TextView theTextView = (TextView) findViewById(R.id.TextViewLine1);
        	theTextView.setText(strings[0]);
        	theTextView = (TextView) findViewById(R.id.TextViewLine2);
        	theTextView.setText(strings[1]);
        	theTextView = (TextView) findViewById(R.id.TextViewLine3);
        	theTextView.setText(strings[2]);
        }
        


        ImageButton button = (ImageButton)findViewById(R.id.btnLater);
        InitImageButton(R.id.btnLater, false);        
        button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
                finish();
            }
        });
        
        // Both purchase buttons run the same action and differ only in their press feedback.
        button = (ImageButton)findViewById(R.id.btnGetFullVersion);
        InitImageButton(R.id.btnGetFullVersion, false);
        button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
                DoPurchaseFullApp();
            }
        });

        button = (ImageButton)findViewById(R.id.btnGetFullVersion1);
        InitImageButton(R.id.btnGetFullVersion1, true);
        button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
                DoPurchaseFullApp();
            }
        });
    }

}
