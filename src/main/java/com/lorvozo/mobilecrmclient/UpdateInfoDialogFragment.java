/*
 * Builds a dialog for editing the name, phone and email held in the shared
 * AppUtils._currAppState._customer, with each field prefilled from that object. When the positive
 * button is pressed, it validates the phone and email and writes all three values back to the
 * shared Customer. It then passes them to UpdateInfoIntentService, which reports the outcome by
 * local broadcast. A validation failure leaves the dialog open, and the dialog closes only after
 * the service has been started.
 */
package com.lorvozo.mobilecrmclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorvozo.mobilecrmclient.bussinessobjects.Customer;

public class UpdateInfoDialogFragment extends DialogFragment {

	public static final String UPDATE_INFO_FRAG_TAG = "com.lorvozo.mobilecrmclient.updateInfofragmentTag";
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// A missing Customer is created and stored in the shared app state, so the prefill below
		// never reads from null and later readers see this same instance.
		if(AppUtils._currAppState._customer == null)
			AppUtils._currAppState._customer = new Customer();
		
		  // Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    
	    // Inflate and set the layout for the dialog
	    // Pass null as the parent view because its going in the dialog layout
	    final View view = inflater.inflate(AppUtils.getRes("layout", "fragment_dialog_update_info"), null);
	    
	    Customer customer = AppUtils._currAppState._customer;
	    
	    // One EditText variable is reused for all three fields. Each id must exist in the
	    // fragment_dialog_update_info layout, because a missing id makes findViewById return null
	    // and setText throw.
	    EditText editText = (EditText)view.findViewById(AppUtils.getRes("id", "name_editText"));
	    editText.setText(customer._name);
	    
	    editText = (EditText)view.findViewById(AppUtils.getRes("id", "telNum_editText"));
		editText.setText(customer._phone);
		
		editText = (EditText)view.findViewById(AppUtils.getRes("id", "email_editText"));
		editText.setText(customer._email);
				    
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(AppUtils.getRes("string", "update_info"));
		builder.setView(view);
		   
	    // Add action buttons
	    builder.setPositiveButton(AppUtils.getRes("string","update"), null);
			 
		builder.setNegativeButton(AppUtils.getRes("string", "cancel"), null);
	        
		final AlertDialog dialog = builder.create();
		// getButton is called inside onShow because the dialog's buttons are only set up once it
		// is shown.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

	        @Override
	        public void onShow(DialogInterface dialogInterface) {

	            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	            button.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                	
	                	// The fields are read at click time, so they hold the user's edits rather
	                	// than the prefilled text.
	                	EditText nameET = (EditText)dialog.findViewById(AppUtils.getRes("id", "name_editText"));
	                	String name = nameET.getText().toString();           
	                    EditText telNumET = (EditText)dialog.findViewById(AppUtils.getRes("id", "telNum_editText"));
	                    String phone = telNumET.getText().toString();
	                    EditText emailET = (EditText)dialog.findViewById(AppUtils.getRes("id", "email_editText"));
	                	String email = emailET.getText().toString();
	                	
	                	//Validate phone and email
	                	if(!AppUtils.checkPhone(phone)){
	                		AppUtils.showToast(getActivity(), getString(AppUtils.getRes("string", "phone_num_err_msg")));
	                		return;
	                	}
	                	
	                	// The phone is checked first, so when both values are invalid only the
	                	// phone error toast appears. Each failure returns before the customer is
	                	// changed or the dialog is closed.
	                	if(!AppUtils.checkEmail(email)){
	                		AppUtils.showToast(getActivity(), getString(AppUtils.getRes("string","email_err_msg")));
	                		return;
	                	}
	                	
	                	// The shared Customer is updated before the emptiness check. If all three
	                	// fields are empty, the stored values still become empty strings, but no
	                	// service starts and the dialog stays open.
	                	Customer customer = AppUtils._currAppState._customer;
	                	customer._name = name;
	                	customer._phone = phone;
	                	customer._email = email;
	                	
	                	// At least one non-empty field is enough. For example, an empty name and
	                	// email with a filled phone still start the service, and all three extras
	                	// are sent, including the empty ones.
	                	if(name.length() != 0 || phone.length() != 0 || email.length() != 0){
	                		
	                		Intent intent = new Intent(getActivity(), UpdateInfoIntentService.class);
	                		intent.putExtra(UpdateInfoIntentService.NAME_EXTRA, name);
	                		intent.putExtra(UpdateInfoIntentService.PHONE_EXTRA, phone);
	                		intent.putExtra(UpdateInfoIntentService.EMAIL_EXTRA, email);	                		
	                		getActivity().startService(intent);
	                		
	                		// This toast only announces that the update has started. The result
	                		// arrives later through the ACTION_UPDATE_INFO_SUCCESS broadcast.
	                		AppUtils.showToast(getActivity(), getString(AppUtils.getRes("string","updating_info")));
	                		
	                	    dialog.dismiss();
	                	}
	                		
	                }
	            });
	        }
	    });
	    	        
	    return dialog;
	}				
}
