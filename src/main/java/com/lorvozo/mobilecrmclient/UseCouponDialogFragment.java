/*
 * Asks for a verification code before a coupon is used. The coupon id comes from the fragment
 * arguments under USE_COUPON_ID, and the typed code is compared with the store code in the shared
 * app state. Only a match calls BLUtils.useCoupon and closes the dialog; a mismatch shows an error
 * toast and leaves the dialog open.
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
import android.widget.Button;
import android.widget.EditText;

public class UseCouponDialogFragment extends DialogFragment {

	public static final String ID = "com.lorvozo.mobilecrmclient.UseCouponDialogFragmentTag";
	public static final String USE_COUPON_ID = "com.lorvozo.mobilecrmplatform.argument.USE_COUPON_ID";
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	       		
		 // getArguments must return a Bundle, otherwise getInt throws. If the Bundle lacks
		 // USE_COUPON_ID, getInt yields 0.
		 Bundle args = getArguments();
	     final int couponId = args.getInt(USE_COUPON_ID);
		
		  // Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    
	    // Inflate and set the layout for the dialog
	    // Pass null as the parent view because its going in the dialog layout
	    final View view = inflater.inflate(AppUtils.getRes("layout", "fragment_dialog_use_coupon"), null);
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(AppUtils.getRes("string", "use_coupon_title"));
		builder.setView(view);
		   
	    // Add action buttons
	    builder.setPositiveButton(AppUtils.getRes("string","send"), null);
			 
		builder.setNegativeButton(AppUtils.getRes("string", "cancel"), null);
	        
		final EditText editText = (EditText)view.findViewById(AppUtils.getRes("id", "use_coupon_code_editText"));
				
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

	        @Override
	        public void onShow(DialogInterface dialog) {

	            Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
	            button.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                	
	                	String couponCode = editText.getText().toString();
	                	// The stored code is an int rendered as decimal text, so the match is
	                	// exact string equality. For example, a stored 42 matches "42" but not
	                	// "042" or " 42".
	                	String storeCouponCode = Integer.toString(AppUtils._currAppState._genInfo._useCouponCode);
	                	
	                	if(couponCode.compareTo(storeCouponCode) == 0){
	                		// The Handler is created inside onClick, which runs on the UI thread,
	                		// so it is bound to that thread's looper.
	                		Handler handler = new Handler();
		        			BLUtils.useCoupon(handler, couponId);
		        			dialog.dismiss();
	                	}else{
	                		AppUtils.showToast(getActivity(), getString(AppUtils.getRes("string","coupon_ver_code_err")) );
	                	}
	                		
	                }
	            });
	        }
	    });
	    	        
		
	    return dialog;
	}
}
