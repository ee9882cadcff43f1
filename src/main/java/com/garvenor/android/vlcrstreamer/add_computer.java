/*
 * Form for adding or editing a computer's name and address. Data moves through static fields: the
 * caller sets them with InitValues before launching, then reads getName, getAddress and
 * getTextRecord after the activity finishes. Save returns result 1 only once the address passes
 * validation, a confirmed delete returns 2, and cancel returns RESULT_CANCELED. Addresses are
 * filtered to allowed characters and shown as a full http URL with the default port, while the
 * stored value keeps neither the scheme nor the added port.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class add_computer extends Activity {
	/**
	 * These static fields carry values between the caller and this activity and persist across
	 * launches until InitValues overwrites them.
	 */
	private static String g_szName = "";
	private static String g_szAddress = "";
	/**
	 * InitValues and getTextRecord pass this through unchanged; nothing in this activity reads or
	 * edits it.
	 */
	private static Map<String, String> g_szTxtRecord = new HashMap<String, String>();
	private static boolean g_AllowDelete = false;
	
    /**
     * Only a Yes answer ends the activity, with result 2; No leaves the form open.
     */
    private void AskAboutDeletingComputer() {
	 	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	 	builder.setTitle(this.getString(R.string.are_you_sure));
	 	builder.setIcon(R.drawable.delete);
	 	builder.setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {
	 		public void onClick(DialogInterface dialog, int whichButton) {
	 			setResult(2);
	 			finish();
	 		}
	 	});
	 	builder.setNegativeButton(this.getString(R.string.no), new DialogInterface.OnClickListener() {
	 		public void onClick(DialogInterface dialog, int whichButton) {
	 			// nothing to do
	 		}
	 	});
	 	
	 	builder.create();
	 	builder.show();    	
    }
 	
	/**
	 * Must be called before the activity starts, because onCreate reads these fields to fill the
	 * form and to decide whether to show the delete row.
	 */
	public static void InitValues(String szName, String szAddress, boolean allowDelete, Map<String, String> txtRecord){  
		g_szName = szName;
		g_szAddress = szAddress;
		g_AllowDelete = allowDelete;
		g_szTxtRecord = txtRecord;
	}

	private String UpdateAddressDisplayAndParameter(String szAddressInput, boolean bShowError, boolean bUpdateControl) {
		String szAddress = ValidateAddressFormat(szAddressInput);
		if ((szAddress == null) || (szAddress.length()==0)) {
			if (bShowError) {
				MyAlert(this.getString(R.string.error_in_address), this.getString(R.string.app_name));
			}
			return null;
		}

		String szBase = null; 
		if (szAddress.startsWith("http")) {
			if (!szAddress.startsWith("http://")) {
				if (bShowError) {
					MyAlert(this.getString(R.string.error_in_address), this.getString(R.string.app_name));
				}
				return null;
			}
			szBase = szAddress;
			// The scheme is cut off before the colon test below; otherwise the colon in "http:"
			// would always look like a port.
			szAddress = szAddress.substring(7);
		}
		else {
			szBase = "http://" + szAddress;			
		}
		if (szAddress.indexOf(":")==-1) {
			szBase = szBase + ":" + WebServer.LOCAL_SERVER_PORT;
		}
		EditText edit=(EditText)findViewById(R.id.EditAddress);
		// The TextWatcher passes false because setText would fire afterTextChanged again and reset
		// the caret while the user types.
		if (bUpdateControl) {
			edit.setText(szBase);
		}
		TextView remote_address_title=(TextView)findViewById(R.id.remote_address_title);
		String disp = String.format("%s (%s)", this.getString(R.string.remote_address), szBase);
		remote_address_title.setText(disp);
		return szAddress;	
	}
	
	/**
	 * Empty input is replaced by the default name string, which is written back to the field and
	 * returned.
	 */
	private String UpdateNameDisplayAndParameter(String szNameInput) {
		String szName = szNameInput;
		if ((szName == null) || (szName.length()==0)) {
			szName = this.getString(R.string.add_computer_name_default);
		}
		EditText edit=(EditText)findViewById(R.id.EditName);
		edit.setText(szName);
		return szName;	
	}

	private static String ValidateAddressFormat(String szValidate) {
		int i;
		String szResult = "";
		if (szValidate==null) return "";
		int nLen = szValidate.length();
		for(i=0; i<nLen; i++) {
			char c = szValidate.charAt(i);
			if ( ((c>='0') && (c<='9')) 
				|| ((c>='a') && (c<='z')) 
				|| ((c>='A') && (c<='Z')) 
				|| (c=='.') 
				|| (c==':') 
				|| (c=='-') 
				|| (c=='/')) {
				String szChar = String.format("%c", c);
				szResult += szChar;
			}
		}
		return szResult;
	}

	/**
	 * Filters the stored value again; after a failed save the field holds null, and this returns
	 * an empty string.
	 */
	public static String getAddress() {
		return ValidateAddressFormat(g_szAddress);
	}
	
	public static String getName() {
		return g_szName;
	}

	public static Map<String, String> getTextRecord() {
		return g_szTxtRecord;
	}

	/**
	 * Shows a halo background on press and clears it on release; returning false leaves the event
	 * unconsumed, so the click listener still runs.
	 */
	public void InitHugeImageButton(int iId) {
		ImageButton button = (ImageButton)findViewById(iId);
		// make the button blink when clicked
		button.setOnTouchListener(new View.OnTouchListener() {
 			public boolean onTouch(View v, MotionEvent event) {
 				if(event.getAction() == MotionEvent.ACTION_DOWN) { 
 					v.setBackgroundResource(R.drawable.button_halo);
 				}
 				if(event.getAction() == MotionEvent.ACTION_UP) {
 					v.setBackgroundResource(0);
 				}
 				return false;
 			}
 		});
	}

	public void MyAlert(String text, String title) {
	   MyRealAlert(this, text, title);
	}
	
	/**
	 * Android throws BadTokenException when the window's activity is no longer running; catching
	 * it drops the alert instead of crashing.
	 */
	public void MyRealAlert(Context context, String text, String title) {
		Dialog dlg = new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(text)
		.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).create();
		try {
			dlg.show();
		}
		catch (WindowManager.BadTokenException  ex) {
			
		}
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_computer);
        ImageButton button = (ImageButton)findViewById(R.id.btnSave);
        button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		EditText et = (EditText)findViewById(R.id.EditName); 
                String szName = et.getText().toString();
                // The name is stored even when the address check below fails and the activity
                // stays open.
                g_szName = UpdateNameDisplayAndParameter(szName);
                et = (EditText)findViewById(R.id.EditAddress); 
                String szEnteredAddress = et.getText().toString();
                // A bad address shows an error and stores null; the early returns below then keep
                // the form open.
                g_szAddress = UpdateAddressDisplayAndParameter(szEnteredAddress, true, true);
                
                if (g_szAddress == null) {
                	return;
                }
                if (g_szAddress.length() == 0) {
                	return;
                }
                

                setResult(1);
                finish();
            }
        });
        InitHugeImageButton(R.id.btnSave);

        button = (ImageButton)findViewById(R.id.btnCancel);
        button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        InitHugeImageButton(R.id.btnCancel);

        button = (ImageButton)findViewById(R.id.btnDelete);
		// INVISIBLE hides the delete row but keeps its space in the layout.
		if (g_AllowDelete) {
			View layout = findViewById(R.id.deleteLayout);
			layout.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AskAboutDeletingComputer();
            	}
        	});
			InitHugeImageButton(R.id.btnDelete);
		}
		else {
			View layout = findViewById(R.id.deleteLayout);
			layout.setVisibility(View.INVISIBLE);
			
		}
        button = (ImageButton)findViewById(R.id.btnHelp);
        InitHugeImageButton(R.id.btnHelp);
        final Context ctx = this;
        button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
	    		main.OpenURLInternally(ctx, "https://docs.example/MobileHelp/VLCStreamer_Site/helpManualEntry.htm");
        	}
        });

        
        // push the name to the text field
        EditText et = (EditText)findViewById(R.id.EditName);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		            public void onFocusChange(View v, boolean hasFocus) {
		                if(!hasFocus) { // onFocusLost
		                    EditText et = (EditText)findViewById(R.id.EditName);
		                    String szName = et.getText().toString();
		                    UpdateNameDisplayAndParameter(szName);
		                }
		            }
		        });
        // The name is shown as stored; it is replaced by the default only on focus loss or save.
        et.setText(g_szName);
        
        // push the address to the text field
        et = (EditText)findViewById(R.id.EditAddress);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		            public void onFocusChange(View v, boolean hasFocus) {
		                if(!hasFocus) { // onFocusLost
		                    EditText et = (EditText)findViewById(R.id.EditAddress);
		                    String szAddress = et.getText().toString();
		                    UpdateAddressDisplayAndParameter(szAddress, false, true);
		                }
		            }
		        });
        // While the user types, only the title line is refreshed; the field itself is rewritten on
        // focus loss.
        et.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                EditText et = (EditText)findViewById(R.id.EditAddress);
                String szAddress = et.getText().toString();
                UpdateAddressDisplayAndParameter(szAddress, false, false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }

            });

        // Runs after the watcher is attached, so the setText here also fires afterTextChanged,
        // which calls back with both flags false and does not loop.
        UpdateAddressDisplayAndParameter(g_szAddress, false, true);
    }

}
