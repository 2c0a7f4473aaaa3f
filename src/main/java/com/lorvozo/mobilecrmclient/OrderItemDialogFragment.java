/*
 * Asks for the quantity of one item to put in the current order; the item id comes from the
 * fragment arguments. The field starts at the quantity already ordered, or 1 when none is ordered.
 * On OK the text is parsed and passed to the app state's addItemToOrder. When that succeeds, local
 * broadcasts announce that the order, the items and the coupons changed, and a toast appears for a
 * positive quantity. The dialog closes on OK whether or not the entry was accepted.
 */
package com.lorvozo.mobilecrmclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class OrderItemDialogFragment extends DialogFragment
{
    /**
     * The creator must store an int under this key; if none is stored, getInt returns 0.
     */
    public static final String ITEM_ID = "com.lorvozo.mobilecrmplatform.argument.ITEM_ID";
    /**
     * Tag under which callers show this fragment.
     */
    public static final String ID = "com.lorvozo.mobilecrmclient.OrderItemDialogFragmentTag";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final int itemId = getArguments().getInt(ITEM_ID);
        final int currQuant = AppUtils._currAppState.getOrderedQuantity(itemId);
        // Example: an item not yet ordered (0) starts at 1; an item already ordered 3 times starts
        // at 3.
        int valueToSet = currQuant == 0 ? 1 : currQuant;
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(AppUtils.getRes("layout", "fragment_dialog_order_item"), null);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Add title, view and action buttons
        builder.setTitle(AppUtils.getRes("string", "item_quantity_title"));
        builder.setView(dialogView);
        // No listener here; the handler is attached to the button in onShow, which replaces the
        // default click behaviour, so the handler dismisses the dialog itself.
        builder.setPositiveButton(AppUtils.getRes("string", "ok"), null);
        builder.setNegativeButton(AppUtils.getRes("string", "cancel"), null);

        final EditText editText = (EditText) dialogView.findViewById(AppUtils.getRes("id","item_quantity_editText"));
        editText.setText(Integer.toString(valueToSet));

        // Create the AlertDialog object and return it
        final AlertDialog dialog = builder.create();
        // The dialog's buttons exist only after it is shown, so the click handler is attached
        // here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        AppState appState = AppUtils._currAppState;
                        String textVal = (editText.getText()).toString();
                        Integer num = null;

                        try
                        {
                            // Empty or non-numeric text such as "2a" leaves num null and nothing
                            // is added; "-1" parses, and addItemToOrder decides whether to accept
                            // it.
                            num = Integer.parseInt(textVal);
                        }
                        catch(NumberFormatException ignored) {}

                        // If addItemToOrder returns false, no broadcast is sent and no toast is
                        // shown.
                        if(num != null && appState.addItemToOrder(itemId, num))
                        {
                            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());

                            // Notify that the orders changed
                            Bundle bundle = new Bundle();
                            // Carries the current order's date under the same key OrderActivity
                            // reads, so receivers can tell which order changed.
                            bundle.putLong(ItemUtils.ORDER_BUNDLE, AppUtils._currAppState.getCurrentOrder()._date);

                            Intent ordersChangedIntent = new Intent();
                            ordersChangedIntent.setAction(ItemUtils.ORDERS_CHANGED_ACTION);
                            ordersChangedIntent.putExtras(bundle);

                            broadcastManager.sendBroadcast(ordersChangedIntent);

                            // Notify that the items changed
                            Intent itemsChangedIntent = new Intent();
                            itemsChangedIntent.setAction(ItemUtils.ITEMS_CHANGED);
                            broadcastManager.sendBroadcast(itemsChangedIntent);

                            // Notify that the coupons changed
                            Intent couponsChangedIntent = new Intent();
                            couponsChangedIntent.setAction(CouponsFragment.COUPONS_CHANGED);
                            broadcastManager.sendBroadcast(couponsChangedIntent);

                            // A quantity of 0 can still be accepted and broadcast, but it gets no
                            // "added" toast.
                            if(num > 0)
                            {
                                String itemName = appState.getItem(itemId)._name;
                                itemName += " - " + OrderItemDialogFragment.this.getString(AppUtils.getRes("string", "added_to_order"));

                                AppUtils.showToast(getActivity(), itemName);
                            }
                        }

                        // Dismiss the dialog
                        dialog.dismiss();
                    }
                });
            }
        });

        return dialog;
    }
}
