/*
 * Shows a dialog where the user types a message and sends it through BLUtils.sendMessage. The text
 * can be prefilled through the BUNDLE_MESSAGE argument, which onCreate reads before onCreateDialog
 * builds the view. The title names the business once general info has loaded. The fragment
 * dismisses itself with a toast when no current model has id 3.
 */
package com.lorvozo.mobilecrmclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.lorvozo.mobilecrmclient.bussinessobjects.GeneralInfo;
import com.lorvozo.mobilecrmclient.bussinessobjects.Model;

public class SendMessageDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	public static final String ID = "com.lorvozo.mobilecrmclient.SendMessagefragmentTag";
	
	public static final String BUNDLE_MESSAGE = "com.lorvozo.mobilecrmclient.message";
	
	private String _message;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Dismissing here, before the dialog is shown, stops a send when messaging is not among
		// the loaded models.
		if(!MessagesActive()) {
			String msg = getString(AppUtils.getRes("string","not_active"));
			
			AppUtils.showToast(getActivity(), msg);
			
			dismiss();
		} else {
			Bundle args = getArguments();
			
			if(args != null) {
				_message = args.getString(BUNDLE_MESSAGE);
			}			
		}
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        GeneralInfo info = AppUtils._currAppState._genInfo;
        
        if(info != null) {
        	builder.setTitle(   			
        		getString(AppUtils.getRes("string","send_message")) + " " + 
        		getString(AppUtils.getRes("string","to")) + " " + 
        		info._businessName
        	);
        } else {
        	builder.setTitle(getString(AppUtils.getRes("string","send_message")));
        }
       
        builder.setPositiveButton(getString(AppUtils.getRes("string","send")), this);
        builder.setNegativeButton(getString(AppUtils.getRes("string","cancel")), this);
        
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dView = inflater.inflate(AppUtils.getRes("layout","fragment_dialog_send_message"), null);
        
        EditText msgEdit = (EditText)dView.findViewById(AppUtils.getRes("id","send_new_message_editText"));
        
        // The argument only prefills the field; the user can still edit it before sending.
        if(_message != null) msgEdit.setText(_message);
        
        builder.setView(dView);        
        
        return builder.create();
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which)
        {
	        case DialogInterface.BUTTON_POSITIVE:
	        	Dialog dialogObj = (Dialog) dialog;
	        	// The edit text is looked up on the dialog rather than kept in a field, since the
	        	// view was inflated into the dialog in onCreateDialog.
	        	EditText msgEdit = (EditText)dialogObj.findViewById(AppUtils.getRes("id","send_new_message_editText"));
	        	String msg = msgEdit.getText().toString();
	        	
	        	// An empty message is dropped without notice; the negative button matches no case
	        	// and only closes the dialog.
	        	if(msg.length() != 0) {
	        		
	        		// A new Handler on the calling thread is passed along with the text; the toast
	        		// only says sending has started, not that it succeeded.
	        		BLUtils.sendMessage(new Handler(), msg);
	        		
	        		msg = getString(AppUtils.getRes("string","sending_message"));
	        		
	        		AppUtils.showToast(getActivity(), msg);
	        	}
	        break;
        } 		
	}
	
	public boolean MessagesActive() 
	{
		// Returns false when no models have loaded yet.
		Model[] models = AppUtils._currAppState._models;
		if(models != null) {
			for(int i=0;i<models.length;i++) {
				if(models[i]._id == 3 /* Messages */) {
					return true;
				}
			}			
		}
		
		return false;			 
	} 

}
