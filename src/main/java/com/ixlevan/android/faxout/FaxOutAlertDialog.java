/*
 * Static helpers that show the fax-related alert dialogs. Most load a title and message from
 * string resources and pass them to showRCAlertDialog, which builds a one-button exclamation alert
 * whose OK only dismisses it. A few messages take a format argument, either a caller value or the
 * fixed value 20. The last two helpers build two-button confirmations instead, where Cancel just
 * dismisses and the positive button runs the caller's listener. Every method needs a Context whose
 * resources hold these strings and which can host a dialog, and the dialog is shown at once.
 */
package com.ixlevan.android.faxout;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.ixlevan.android.contacts.RcAlertDialog;
import com.ringcentralapp.android.R;

public class FaxOutAlertDialog {
	public static void showInvalidRecipientAlertDialog(Context context) {
		Resources res = context.getResources();
        showRCAlertDialog(context, res.getString(R.string.fax_out_alert_dialog_title), res.getString(R.string.fax_out_alert_dialog_message));
	}
	public static void showNotAllowedFaxOutAlertDialog(Context context) {
		Resources res = context.getResources();
        showRCAlertDialog(context, res.getString(R.string.faxout_not_allowed_dailog_title), res.getString(R.string.faxout_not_allowed_dailog_message));
	}
	public static void showNoPermissionToImportingFileDialog(Context context) {
		Resources res = context.getResources();
        showRCAlertDialog(context, res.getString(R.string.importing_error_title), res.getString(R.string.importing_file_not_support_failed));
	}
	public static void showNotLoginToImportAttachmentDialog(Context context) {
		Resources res = context.getResources();
        showRCAlertDialog(context, res.getString(R.string.importing_error_title), res.getString(R.string.importing_file_not_login_failed));
	}
	public static void showTooMuchSameNameToImportAttachmentDialog(Context context) {
		Resources res = context.getResources();
        showRCAlertDialog(context, res.getString(R.string.importing_error_title), res.getString(R.string.importing_file_not_more_same_name_failed));
	}
	public static void showNoAttachmentToFaxOutDialog(Context context) {
		Resources res = context.getResources();
        showRCAlertDialog(context, res.getString(R.string.faxout_send_fax_no_document_title), res.getString(R.string.faxout_send_fax_no_document_message));
	}
	public static void showIndivalidAttachmentToFaxOutDialog(Context context) {
		Resources res = context.getResources();
        // The message is formatted with the fixed integer 20, so its string resource must accept
        // one integer argument.
        showRCAlertDialog(context, res.getString(R.string.faxout_send_fax_individual_attachment_title), res.getString(R.string.faxout_send_fax_individual_attachment_message, Integer.valueOf(20)));
	}
	//faxout check file size
	public static void showCheckFileSizeToFaxOutDialog(Context context, int number_of_documents) {
		// number_of_documents is formatted into the message, so the text shows the caller's count;
		// the resource must take one integer argument.
		Resources res = context.getResources();
        showRCAlertDialog(context, res.getString(R.string.faxout_send_fax_check_file_size_title), res.getString(R.string.faxout_send_fax_check_file_size_message, Integer.valueOf(number_of_documents)));
	}
	public static void showDeleteOutboxFailedDialog(Context context){
		Resources res = context.getResources();
        showRCAlertDialog(context, res.getString(R.string.delete_fax_failed), res.getString(R.string.delete_fax_failed_message));
	}
	public static void showDeleteOutboxFailedSendingDialog(Context context){
		Resources res = context.getResources();
        showRCAlertDialog(context, res.getString(R.string.delete_fax_failed), res.getString(R.string.delete_fax_failed_sending_message));
	}
	public static void showImportFileCheckFileSizeDialog(Context context) {
		Resources res = context.getResources();
        // Uses the same title as the send-time size check but a different message, formatted with
        // the fixed value 20.
        showRCAlertDialog(context, res.getString(R.string.faxout_send_fax_check_file_size_title), res.getString(R.string.importing_file_exceed_max_size, Integer.valueOf(20)));
	}
	public static void showSDCardNotAvailableDialog(Context context) {
		Resources res = context.getResources();
        showRCAlertDialog(context, res.getString(R.string.check_sd_card), res.getString(R.string.sd_card_not_available));
	}
	public static void showSDCardNotAvailableImportFileDialog(Context context) {
		Resources res = context.getResources();
        showRCAlertDialog(context, res.getString(R.string.check_sd_card), res.getString(R.string.sd_card_not_available_import_file));
	}
	
    public static void showUnsupportedFileImportAlertDialog(Context context, String extensionName) {
		Resources res = context.getResources();
        // extensionName is inserted as a string format argument, so the message names the rejected
        // extension.
        showRCAlertDialog(context, res.getString(R.string.unsupport_file_dialog_title), res.getString(R.string.unsupport_file_dialog_message, extensionName));        
    }
    
    /**
     * Shared builder for the one-button alerts: title and message arrive already resolved, the
     * icon is fixed, and create() then show() displays it immediately; nothing is returned, so
     * callers cannot dismiss it themselves.
     */
    private static void showRCAlertDialog(Context context, String title, String msg) {
    	RcAlertDialog.getBuilder(context)
    		.setTitle(title)
	        .setIcon(R.drawable.symbol_exclamation)
	        .setMessage(msg)
	        .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			})
			.create().show();
    }
    public static void showImportingFailedInVoipAlertDialog(Context context) {
		Resources res = context.getResources();
        showRCAlertDialog(context, res.getString(R.string.importing_error_title), res.getString(R.string.importing_failed_in_voip_call));  
	}
    /**
     * Retry prompt built from resource IDs directly; Cancel only dismisses, while Retry hands the
     * click to retry_listener, so all retry work lives in the caller.
     */
    public static void showFaxWithMultipleRecipientsResendDialog(Context context, DialogInterface.OnClickListener retry_listener) {
    	RcAlertDialog.Builder builder = RcAlertDialog.getBuilder(context);
    	
    	builder.setTitle(R.string.outbox_retry_sending_title)
    		   .setMessage(R.string.outbox_retry_sending_content)
    		   .setIcon(R.drawable.symbol_exclamation)
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      				
      				@Override
      				public void onClick(DialogInterface dialog, int which) {
      					dialog.dismiss();
      				}
      			})   		   
    		   .setPositiveButton(R.string.dialog_btn_retry, retry_listener).show();
    			
    }
    
    /**
     * Same two-button shape as the retry prompt: Cancel only dismisses and Send passes the click
     * to sendListener, so the caller decides what happens once the user confirms sending without a
     * cover page note.
     */
    public static void showNoCoverPageNoteAlertDialog(Context ctx, DialogInterface.OnClickListener sendListener) {
    	RcAlertDialog.Builder builder = RcAlertDialog.getBuilder(ctx);
    	builder.setTitle(R.string.faxout_no_cover_page_note_title)
    		   .setMessage(R.string.faxout_no_cover_page_note_message)
    		   .setIcon(R.drawable.symbol_exclamation)
    		   .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
       				@Override
       				public void onClick(DialogInterface dialog, int which) {
       					dialog.dismiss();
       				}
       			})   		   
    		   .setPositiveButton(R.string.dialog_btn_send, sendListener).show();
    }

}
