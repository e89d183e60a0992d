/*
 * Shows a non-cancelable 911 terms dialog and stores the user's choice through
 * GeneralSettings.setTos911Accepted. Every constructor calls init, which sets the text and both
 * buttons; onCreate then takes over the decline button so that declining stores false and shows a
 * follow-up VoIP calling notice, and this dialog closes only when that notice's OK is pressed.
 * Accept stores true and closes through the standard AlertDialog button handling.
 */
package com.ixlevan.android.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ringcentralapp.android.R;

public class ToS911Dialog extends AlertDialog {
    public ToS911Dialog(Context context){
        super(context, AlertDialog.THEME_HOLO_LIGHT);
        init(context);
    }
    /**
     * init's setCancelable(false) runs after the super constructor, so the cancelable argument
     * does not stay in effect; the cancel listener is still attached.
     */
    public ToS911Dialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }
    public ToS911Dialog(Context context, int theme) {
        super(context, theme);
        init(context);
    }
    private void init(final Context context){
        setTitle(R.string.tos911_title);
        // The message resource is parsed as HTML, so its markup renders as formatting.
        setMessage(Html.fromHtml(context.getString(R.string.tos911_text)));
        setIcon(R.drawable.symbol_exclamation);
        setCancelable(false);
        
        setButton(BUTTON_POSITIVE, context.getString(R.string.tos911_accept_button_title),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                MktLog.d("[RC]ToS911Dialog", "911 disclaimer dialog, user : Accept");

                GeneralSettings settings = GeneralSettings.getSettings();
                settings.setTos911Accepted(true);
            }
        });
        // This listener is superseded in onCreate, where the button's own click listener is
        // replaced.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.tos911_decline_button_title),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                MktLog.d("[RC]ToS911Dialog", "911 disclaimer dialog, user : Decline");

                GeneralSettings settings = GeneralSettings.getSettings();
                settings.setTos911Accepted(false);
            }
        });
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // button2 is the standard AlertDialog negative button, available once super.onCreate has
        // installed the layout; setting its View listener replaces the dialog's built-in handler,
        // so the init listener is not called and the dialog is not dismissed automatically.
        Button btnNegative = (Button) findViewById(android.R.id.button2);
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MktLog.d("[RC]ToS911Dialog", "911 disclaimer dialog, user : Decline");

                GeneralSettings settings = GeneralSettings.getSettings();
                settings.setTos911Accepted(false);
                
                RcAlertDialog.getBuilder(getContext()).
                    setTitle(R.string.tos911_dlg_voip_calling_title).
                    setMessage(R.string.tos911_dlg_voip_calling_message).
                    setIcon(R.drawable.symbol_exclamation).
                    setCancelable(false).
                    setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EngLog.v("[RC]ToS911Dialog", "911 disclaimer VoIP calling dialog, user : Decline");
                            // Closes the 911 dialog only after the notice is acknowledged.
                            ToS911Dialog.this.dismiss();
                        }
                    }).create().show();
            }
          });
    }
    
    /**
     * Creates a dialog through the holo light theme constructor; the caller is responsible for
     * showing it.
     */
    public static Dialog getDialog(final Context context) {
        MktLog.d("[RC]ToS911Dialog", "Launching dialog...");
        AlertDialog dialog = new ToS911Dialog(context);
        return dialog;
    }
    
}
