/*
 * Shows a setup dialog page that asks for the user's email address and a send-updates choice,
 * pre-filled from stored prefs or else from the first Google account. The page checks the address
 * and saves both values. It then sends them with the wlan0 MAC as query parameters on a background
 * task, behind a progress dialog. When the request finishes, an alert reports the outcome, and its
 * OK button closes both this page and parentDialog. Skip closes both at once. On tablets, onStart
 * sizes the window in dp.
 */
package com.garvenor.android.vlcrstreamer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

public class SetupInstructionsFragmentPage2 extends DialogFragment  {

	/**
	 * Closed together with this page on skip or after the request's alert. It may be null, so
	 * every use checks it first.
	 */
	public SetupInstructionsFragment parentDialog;
	
	/**
	 * Created in StartDoHttpPost and dismissed in onPostExecute, so the task must be started only
	 * through StartDoHttpPost.
	 */
	ProgressDialog progress;
	
	TextView emailText;
	AutoResizeCheckBox sendUpdatesCheckBox;
	
	/**
	 * Scales by densityDpi / 160. For example, 450 dp at 320 dpi gives 450 * 2.0 = 900 px.
	 */
	static public float convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}
	
	/**
	 * Takes the first entry AccountManager returns for the "com.google" type, or null when there
	 * is none.
	 */
	private static Account getAccount(AccountManager manager) {
		  Account[] accounts = manager.getAccountsByType("com.google");
		  if (accounts.length > 0) {
		    return accounts[0];
		  }
		  return null;
		}

	/**
	 * Returns that account's name, or null when no such account exists.
	 */
	static String getEmail(Context context) {
	  AccountManager accountManager = AccountManager.get(context);
	  Account account = getAccount(accountManager);

	  if (account == null) {
	    return null;
	  } else {
	    return account.name;
	  }
	}	

	/**
	 * When closeAll is true, OK also closes this page and parentDialog. When it is false,
	 * only the alert closes, so the user can correct the input.
	 */
	public void MyRealAlert ( String details, String title, final boolean closeAll) {

		final AlertDialog  alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setTitle( title );
		alertDialog.setMessage( details );
		// With closeAll false the listener does nothing, and the alert simply closes because a
		// button was pressed.
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString ( R . string . ok ), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if ( closeAll ) {
					if ( parentDialog != null )
						parentDialog . dismiss ();
					dismiss ();
				}	
			}
		});
		// BadTokenException is swallowed, so if the activity's window is already gone the alert is
		// silently skipped.
		try {
			alertDialog . show ();		
		} catch (android.view.WindowManager.BadTokenException e) {
			
		}

	}
	
    
    /**
     * The progress dialog cannot be cancelled, so the user stays on it until onPostExecute
     * dismisses it.
     */
    public void StartDoHttpPost ( String TheURL ) {
    	
    	progress = new ProgressDialog(getActivity());
        progress . setIndeterminate ( true );
        progress . setCancelable ( false );
        progress . setMessage(getActivity().getString(R.string.processing));
        progress.show();

    	DoHttpPostTask t = new DoHttpPostTask (  );
    	t.execute( TheURL );    	
    }

    /**
     * Produces "ok" when the server answered HTTP 200, and null for any other status or any
     * exception.
     */
    private class DoHttpPostTask extends AsyncTask<String, Void, String> {    
		
		private String DoHTTPPost( String urlstr ) {

	        String result = null;
	        
	        try {
	        
				URL url = new URL ( urlstr ); 
						
				// Reading the response code sends the request. No method or body is set, so
				// HttpURLConnection issues its default GET. Both timeouts are 20 s. Only 200
				// counts, so for example 201 or 404 leave result null.
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(20000);
				urlConnection.setReadTimeout(20000);
				int resp = urlConnection.getResponseCode();
				urlConnection.disconnect();
				
				if ( resp == HttpURLConnection.HTTP_OK ) {
					result = "ok";	
				}
	        
	        } catch (Exception e) {
			}
	        
	        return result;

		}
		
		
		protected String doInBackground(String... args) {

			return DoHTTPPost ( args[0] );
		}

		protected void onPostExecute(String result) {
			// The UI is touched only while the task is live and the activity is still running.
			// Otherwise the progress dialog is left as it is.
			if (!isCancelled() &&
					getActivity() != null &&
					!getActivity().isFinishing() ) {	
				// An IllegalStateException from dismissing the progress or building the alert is
				// ignored.
				try {
					progress.dismiss();
					
					// Both outcomes pass closeAll true, so the whole setup flow closes after
					// either message.
					if ( result != null ) {
						MyRealAlert( getString(R.string.setup_details), 
									getString ( R.string.request_sent),
									true );
					} else {
						MyRealAlert( getString(R.string.setup_details_not_sent), 
								getString ( R.string.request_error),
								true );
					}
					
					
					
				} catch ( IllegalStateException e ) {
				}
				super.onPostExecute(result);
			}
		}

	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only phones get the MY_DIALOG style. Tablets keep the default and are sized in onStart
        // instead.
        if (!UIUtils.isTabletDevice(getActivity())) {
            setStyle(STYLE_NORMAL, R.style.MY_DIALOG );
        }
     }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {

        super.onCreate ( savedInstanceState );

        View rootView = inflater.inflate( R . layout . setup_instructions1, container, false);

        // The title must be removed before the dialog's content is attached. DialogFragment
        // attaches the returned view after onCreateView, so this cannot move to onStart.
        getDialog ().getWindow ().requestFeature(Window . FEATURE_NO_TITLE);
 
        emailText = ( TextView ) rootView.findViewById( R.id.EditEmail);
        sendUpdatesCheckBox = ( AutoResizeCheckBox ) rootView.findViewById( R.id.CheckBoxSendInfoAndUpdates);
        
        View skipButton = rootView.findViewById ( R.id.btnSkip );
        skipButton . setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	onSkipClick ();
            }
        });	
        
        View sendButton = rootView.findViewById ( R.id.btnSend );
        sendButton . setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	onSendClick ();
            }
        });	

        // A stored "email" pref always wins. The account name is used only as the default, and
        // without an account the default is "".
        String myEmail = getEmail ( getActivity() );

        if ( myEmail != null ) {
        	myEmail = Prefs.getStringPref(getActivity(), "email", myEmail);
        	emailText.setText(myEmail);
        } else {
        	myEmail = Prefs.getStringPref(getActivity(), "email", "");
        	emailText.setText(myEmail);
        }
        
        boolean bVal = Prefs.getBooleanPref( getActivity(), "sendUpdates", false );
        sendUpdatesCheckBox.setChecked(bVal);
        
        return rootView;

    }
    
    
    public void onSendClick ()  {
		String emailString = emailText.getText().toString();
		
		if ( emailString == null ||
			 emailString.length() == 0 ) {
			MyRealAlert( getString(R.string.it_looks_like1), 
	                getString ( R.string.please_check_email ),
	                false );			

			return;
		}

		if ( emailString.length() < 8 ||
			 emailString.indexOf("@") == -1 ||
			 emailString.indexOf(".") == -1 ) {
				MyRealAlert( getString(R.string.it_doesnt), 
						getString ( R.string.please_check_email ),
						false );			
				return;
		}
		
		if ( emailString.indexOf("+") != -1 ) {
			MyRealAlert( getString(R.string.annoyingly), 
					getString ( R.string.please_check_email ),
					false );			
			return;
		}
		
		// Prefs are written only after every check passes, so invalid input never replaces a
		// stored address.
		Prefs.setStringPref(getActivity(), "email", emailText.getText().toString());
		Prefs.setBooleanPref(getActivity(), "sendUpdates", sendUpdatesCheckBox.isChecked());			

		// Used as-is in the query without encoding. If no wlan0 MAC is found it is null, and
		// String.format inserts the text "null".
		String idString = Utility.getAdressMacByInterface();
		
		// Only the application name and email go through Uri.encode, so for example '@' becomes
		// %40. subscribe is 1 when the box is checked, else 0.
		String strURL = String.format("https://setuphelp.vendor.example/setup_request/create?" +
	               "application=%s&udid=%s&email=%s&subscribe=%d", 
	               Uri.encode("vlcstream-android-free"),                                               
	               idString, 
	               Uri.encode(emailString),
	               sendUpdatesCheckBox.isChecked() ? 1 : 0 );
		
		// Set before the request starts, so the flag is recorded whether or not the send succeeds.
		Prefs.setBooleanPref(getActivity(), "skipFirstPage", true);		
		StartDoHttpPost ( strURL );	


    }
    
    /**
     * Marks the first page as skipped without saving the email or checkbox, and closes this page
     * and its parent.
     */
    public void onSkipClick () {
    	Prefs.setBooleanPref(getActivity(), "skipFirstPage", true);
        if ( parentDialog != null )
        		parentDialog . dismiss ();
    	dismiss ();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        getDialog ().getWindow ().setWindowAnimations(android.R.style.Animation_Dialog);               
    	
        // Tablets get 450 dp width, and a height of 500 dp capped at the display's smaller side.
        // At 320 dpi that is 900 x 1000 px. On an 800 x 1280 display the height becomes 800.
        if (UIUtils.isTabletDevice(getActivity())) {
        	
            float myHeight;            
            
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        	Display display = wm.getDefaultDisplay();
            float myWidth = convertDpToPixel ( 450, getActivity() );
            	
            myHeight = convertDpToPixel ( 500, getActivity() ); // max size 
            myHeight = Math. min ( myHeight, Math.min(display.getWidth(), display.getHeight()));  // no bigger than smallest dimen

            getDialog ().getWindow ().setLayout(( int ) myWidth, ( int ) myHeight );   
        }
    }
}
