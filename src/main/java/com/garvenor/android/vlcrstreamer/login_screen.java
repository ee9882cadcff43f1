/*
 * Asks for the password of one remote address. The caller sets the address with InitValues before
 * launching, and onCreate prefills the field with the password Command returns for that address.
 * Send rejects an empty field with an alert; otherwise it saves the password through main for that
 * address and finishes with result 1.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

public class login_screen extends Activity {
	public static Context mainContext;
	private static String g_szAddress = "";

	/**
	 * Must run before the activity starts, since onCreate and the Send handler both use
	 * g_szAddress.
	 */
	public static void InitValues(Context mainContext, String szAddress){  
		login_screen.mainContext = mainContext;
		g_szAddress = szAddress;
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
        setContentView(R.layout.login_screen);
        ImageButton button = (ImageButton)findViewById(R.id.btnSend);
        button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		EditText et = (EditText)findViewById(R.id.EditPassword); 
                String szPassword = et.getText().toString();
                // Only an empty string is rejected; input made only of spaces is saved.
                if (szPassword.length() == 0) {
                    MyAlert(getString(R.string.login_please_enter_password), getString(R.string.app_name));
                	return;
                }
                main.SavePassword(login_screen.this, g_szAddress, szPassword);
                setResult(1);
                finish();
            }
        });

        Button lostPasswordButton = (Button)findViewById(R.id.btnLostPassword);
        // This button only shows a tip and neither sets a result nor closes the screen.
        lostPasswordButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
       			MyAlert(getString(R.string.lost_password_tip), getString(R.string.app_name));
            }
        });

        EditText edit = (EditText)findViewById(R.id.EditPassword);
        // Prefills the field with the password Command returns for the address so it can be resent
        // or edited.
        String szOldPassword = Command.GetPassword(this, g_szAddress);
        edit.setText(szOldPassword);

    }
}
