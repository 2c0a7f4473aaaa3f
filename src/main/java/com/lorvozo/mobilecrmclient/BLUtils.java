/*
 * Runs the app's server-backed actions and tells the UI about the results through local broadcasts
 * and toasts. It also answers permission and model lookups from the shared AppUtils._currAppState.
 * updateMessages, sendMessage, useCoupon, updateCoupons and updateOrders each start a new Thread,
 * so callers return at once and any UI work is posted to the given Handler. updateCoupons fetches
 * categories, items, sales and coupons in that order, and when an earlier fetch returns data it
 * makes the later fetches reload everything. It passes the four arrays to saveToState, which
 * applies them to the shared state on the handler's thread and then broadcasts what changed.
 * getModels and getOverFlowModels split the same model array at the grid size, so the two results
 * together cover every model.
 */
package com.lorvozo.mobilecrmclient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvozo.mobilecrmclient.bussinessobjects.Category;
import com.lorvozo.mobilecrmclient.bussinessobjects.Coupon;
import com.lorvozo.mobilecrmclient.bussinessobjects.Item;
import com.lorvozo.mobilecrmclient.bussinessobjects.Model;
import com.lorvozo.mobilecrmclient.bussinessobjects.Order;
import com.lorvozo.mobilecrmclient.bussinessobjects.Permission;
import com.lorvozo.mobilecrmclient.bussinessobjects.Sale;
import com.lorvozo.mobilecrmclient.soap.SoapRequest;
import com.lorvozo.mobilecrmclient.soap.SoapResponse;
import com.lorvozo.mobilecrmclient.soap.SoapUtils;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.ksoap2.serialization.SoapObject;

public class BLUtils {
	
	/**
	 * Held for the whole run of an updateCoupons thread; because it is taken with tryLock, a
	 * second request made meanwhile gives up at once rather than queueing a duplicate fetch.
	 */
	private static final ReentrantLock _updateCouponLock = new ReentrantLock();
	
	/**
	 * A model with no Permission entry counts as allowed; otherwise the entry's _marked flag
	 * decides, so an unknown modelId returns true.
	 */
	public static boolean hasPermission(int modelId) {
		Permission permission = AppUtils._currAppState.getPermission(modelId);						
		if (permission == null)
			return true;
		else return permission._marked;
	}

	/**
	 * Two empty maps are equal; otherwise the sizes must match and each key must map to entries
	 * with the same _marked value. For example, {1: marked} against {2: marked} has equal sizes,
	 * but key 1 is missing from the second map, so the result is false.
	 */
	public static boolean comparePermissions(HashMap<Integer, Permission> permissionsOne, HashMap<Integer, Permission> permissionsTwo) {
		boolean sameValue = true;
		if (permissionsOne.size() != 0 || permissionsTwo.size() != 0){
			if (permissionsOne.size() != permissionsTwo.size())
				sameValue = false;
			else {
				if (!compareHashMapValues(permissionsOne, permissionsTwo))
					sameValue = false;
				if (!compareHashMapValues(permissionsTwo, permissionsOne))
					sameValue = false;
			}
		}
		return sameValue;
	}
	
	/**
	 * Looks only at keys of the first map and stops at the first key that is missing from the
	 * second map or has a different _marked value; keys found only in the second map are seen here
	 * only when the arguments are swapped.
	 */
	private static boolean compareHashMapValues(HashMap<Integer, Permission> permissionsOne, HashMap<Integer, Permission> permissionsTwo){
		boolean sameValue = true;	
		Set<Integer> keys = permissionsOne.keySet();
		for (Integer id : keys){
			Permission permission2 = permissionsTwo.get(id);
			if (permission2 == null)
				{sameValue = false; break;}
			Permission permission1 = permissionsOne.get(id);
			if (permission1._marked != permission2._marked)
				{sameValue = false; break;}				
		}
		return sameValue;
	}
	
	/**
	 * The broadcast goes out whenever updateMessages reports a change. The toast and notification
	 * sound are added only while MessagesFragment._isPaused is true.
	 */
	public static void updateMessages(final Handler handler){
	     Thread thread = new Thread(new Runnable(){
             @Override
             public void run() {
            	if (AppUtils._currAppState.updateMessages() == true){
            		final Context context = MyApplication.getAppContext();
            		Intent localIntent = new Intent();
                    localIntent.setAction("com.lorvozo.mobilecrmclient.GcmIntentService.NewMessage");
                    LocalBroadcastManager bc = LocalBroadcastManager.getInstance(context);
                    bc.sendBroadcast(localIntent);
                    if (MessagesFragment._isPaused == true){
	            		// Toast and sound are posted to handler so they run on its looper rather
	            		// than on this worker thread.
	            		handler.post(new Runnable() {
	            			public void run() {
	            				String message = context.getString(AppUtils.getRes("string", "new_message"));
	            				AppUtils.showToast(context, message);
	            				AppUtils.playNotification();
	            			}					
	            		});
                    }
            	}            	
             }
		});
		thread.start();
	}

	/**
	 * Success needs four things in order: a known customer id, no SOAP error, a primitive response
	 * whose string value equals "true" exactly, and a successful updateMessages refresh. Only then
	 * is the NewMessage broadcast sent. A failure always shows the error toast, while success
	 * shows a toast only when the messages fragment is paused; for example, a server reply of
	 * "false" leaves result false and shows send_msg_err_msg.
	 */
	public static void sendMessage(final Handler handler, final String message){	
		Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
            	boolean result = false;
            	final Context context = MyApplication.getAppContext();
            	final String customerId = AppUtils._currAppState.getCustomerId();
            	if (customerId != null){
            		SoapRequest request = SoapUtils.BuildSendMessageSoapRequest(customerId, message);
            		SoapResponse resp = SoapUtils.SoapCall(request);
            		if (resp._errMsg == null){
            			if (resp._responsePrimitive != null && ((String)resp._responsePrimitive.getValue()).equals("true"))         			
            				if (AppUtils._currAppState.updateMessages() == true){
                        		Intent localIntent = new Intent();
                                localIntent.setAction("com.lorvozo.mobilecrmclient.GcmIntentService.NewMessage");
                                LocalBroadcastManager bc = LocalBroadcastManager.getInstance(context);
                                bc.sendBroadcast(localIntent);
            					result = true;
            				}
            		}
            	}
            	if (MessagesFragment._isPaused == true || result == false){
            		String message = "";
            		if (result == false)
            			message = context.getString(AppUtils.getRes("string", "send_msg_err_msg"));
            		else message = context.getString(AppUtils.getRes("string", "message_sent"));
            		AppUtils.showToast(context, handler, message);
            	}
            }
		});
		thread.start();
	}
	
	/**
	 * When the shared state accepts the coupon, sends COUPONS_CHANGED and then ITEMS_CHANGED on
	 * the same LocalBroadcastManager and toasts through handler; a refusal gives only the error
	 * toast.
	 */
	public static void useCoupon(final Handler handler, final int couponId) {
		Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
            	final Context context = MyApplication.getAppContext();
            	if (AppUtils._currAppState.useCoupon(couponId) == true){
            		Intent mintent = new Intent();
            		mintent.setAction(CouponsFragment.COUPONS_CHANGED);
                    LocalBroadcastManager bc = LocalBroadcastManager.getInstance(context);
                    bc.sendBroadcast(mintent);
                    
                    Intent itemsIntent = new Intent();
                    itemsIntent.setAction(ItemUtils.ITEMS_CHANGED);                                                                        	
                    bc.sendBroadcast(itemsIntent);
                    
                    String msg = context.getString(AppUtils.getRes("string", "coupon_used"));
                    AppUtils.showToast(context, handler, msg);
            	}
            	else {
            		String msg = context.getString(AppUtils.getRes("string", "use_coupons_err_msg"));
            		AppUtils.showToast(context, handler, msg);
            	}
            }
		});
		thread.start();
	}
	
	/**
	 * Each fetch passes a last-update timestamp so the server can return only what changed.
	 * Progress is reported as 10, 30, 60, 95 and finally 100 as the steps finish. Whatever loaded
	 * is saved even if some fetches failed.
	 */
	public static void updateCoupons(final Handler handler){
		Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {            	
            	// The return comes before the try block, so a thread that did not get the lock
            	// never reaches the unlock in finally.
            	if (_updateCouponLock.tryLock() == false)
            		return;
            	try {
	            	SoapRequest request;
	            	SoapResponse resp;
	            	final String customerId = AppUtils._currAppState.getCustomerId();
	            	// With no customer id nothing is fetched; progress is still pushed to 100 so a
	            	// progress display finishes.
	            	if (customerId == null) {
	            		Context context = MyApplication.getAppContext();
	            		String msg = context.getString(AppUtils.getRes("string", "coupons_err_msg"));
	            		AppUtils.showToast(context, handler, msg);
	            		AppUtils.sendProgressUpdate(100);
	            	}
	            	else {
	                    // A one-element array can be set by the coupon parser and still be read by
	                    // the final captures in saveToState's runnable.
	                    final boolean[] loadErr = new boolean[]{false};      
	                    
	                    Category[] categories = null;
	            		Item[] items = null;
	            		Coupon[] coupons = null;
	            		Sale[] sales = null;	                    		                                                
	                    
						// Local copies, so resetting them to 0 below affects only the requests of
						// this run and writes nothing to the shared state here.
						long lastItemUpdate = AppUtils._currAppState._lastItemsUpdate;
						long lastSalesUpdate = AppUtils._currAppState._lastSalesUpdate;
						long lastCouponsUpdate = AppUtils._currAppState._lastCouponsUpdate;
	                    AppUtils.sendProgressUpdate(10);
	                    
	                    request = SoapUtils.BuildCategorySoapRequest(AppUtils._currAppState._lastCategoriesUpdate);
	            		resp = SoapUtils.SoapCall(request);
	            		// A failed call marks loadErr and leaves that array null, but the later
	            		// fetches still run.
	            		if (resp._errMsg != null)
	            			loadErr[0] = true;
	            		else {
	            			// A null or empty response leaves categories null, which saveToState
	            			// treats as nothing to broadcast for categories.
	            			if (resp._responseObject != null && resp._responseObject.getPropertyCount() > 0){
	            				SoapObject arrObject = resp._responseObject;                            				
				                categories = new Category[arrObject.getPropertyCount()];                            				
				                for (int i = 0; i < categories.length; i++) {
				                	categories[i] = Category.instantiateFromSoapObject((SoapObject)arrObject.getProperty(i));
				                }
				                // we reload everything since we got new categories. (so we can know to remove items in categories that were removed)
				                lastItemUpdate = 0; lastSalesUpdate = 0; lastCouponsUpdate = 0;
	            			}
	            		}	
	            		AppUtils.sendProgressUpdate(30);
	            		
	            		// If categories came back, lastItemUpdate is 0 here and the full item list
	            		// is requested. For example, 3 new categories means that items, sales and
	            		// coupons are all requested with timestamp 0.
	            		request = SoapUtils.BuildItemsSoapRequest(null, lastItemUpdate);
	            		resp = SoapUtils.SoapCall(request);
	            		if (resp._errMsg != null)
	            			loadErr[0] = true;
	            		else {
	            			if (resp._responseObject != null && resp._responseObject.getPropertyCount() > 0){
	            				SoapObject arrObject = resp._responseObject;                            				
				                items = new Item[arrObject.getPropertyCount()];                            				
				                for (int i = 0; i < items.length; i++) {
				                	items[i] = Item.instantiateFromSoapObject((SoapObject)arrObject.getProperty(i));
				                }
				                // we reload everything since we got new items (so we can know to remove location and items that were removed)
				                lastSalesUpdate = 0; lastCouponsUpdate = 0;
	            			}
	            		}
	            		AppUtils.sendProgressUpdate(60);
	            		
	                    // Unlike categories and items, a non-empty sales result resets no
	                    // timestamp, so the coupons request keeps whatever timestamp it had.
	                    request = SoapUtils.BuildSalesSoapRequest(lastSalesUpdate);
	            		resp = SoapUtils.SoapCall(request);
	            		if (resp._errMsg != null)
	            			loadErr[0] = true;
	            		else {
	            			if (resp._responseObject != null && resp._responseObject.getPropertyCount() > 0){
	            				SoapObject arrObject = resp._responseObject;                            				
				                sales = new Sale[arrObject.getPropertyCount()];                            				
				                for (int i = 0; i < sales.length; i++) {
				                	sales[i] = Sale.instantiateFromSoapObject((SoapObject)arrObject.getProperty(i));
				                }
	            			}
	            		}
	                    AppUtils.sendProgressUpdate(95);
	            		
	                    request = SoapUtils.BuildGetCouponsRequest(customerId, lastCouponsUpdate);
	                    resp = SoapUtils.SoapCall(request);
	                    if (resp._errMsg != null)
	            			loadErr[0] = true;
	                    else {
		                    if (resp._responseObject != null && resp._responseObject.getPropertyCount() > 0){
		                    	SoapObject arrObject = resp._responseObject;                            				
		                        coupons = new Coupon[arrObject.getPropertyCount()];                                                        
		                        for (int i = 0; i < coupons.length; i++) {
		                        	// Only the coupon parser is also handed loadErr.
		                        	coupons[i] = Coupon.instantiateFromSoapObject((SoapObject)arrObject.getProperty(i), loadErr);
		                        }
							}	                    	
	                    }
	                    // saveToState only posts its work, so the state may be applied after this
	                    // thread sends 100 and releases the lock.
	                    saveToState(handler, loadErr, categories, items, coupons, sales);
	                    AppUtils.sendProgressUpdate(100); // just for safety send this now too.
	            	}            	                    	           
            	}
            	finally{
            		// Unlocking in finally keeps an exception during a fetch or parse from leaving
            		// the lock held, which would make every later update return at once.
            		BLUtils._updateCouponLock.unlock();
            	}
            }
		});
		thread.start();
	}

	/**
	 * Arrays are only created when a response had entries, so non-null here means non-empty.
	 * Categories send CATEGORIES_CHANGED; otherwise items send ITEMS_CHANGED. Coupons and sales
	 * each send their own action plus ITEMS_CHANGED only if no items-level broadcast went out yet,
	 * so ITEMS_CHANGED fires at most once. For example, sales alone produce SALES_CHANGED and
	 * ITEMS_CHANGED.
	 */
	private static void saveToState(final Handler handler, final boolean[] loadErr, final Category[] categories, final Item[] items, final Coupon[] coupons, final Sale[] sales) {
    	// state update and broadcasts run on the handler's thread
    	handler.post(new Runnable() {
			public void run() {
				final Context context = MyApplication.getAppContext();
				final LocalBroadcastManager bc = LocalBroadcastManager.getInstance(context);
				boolean itemsChanged = false;
				// Called even when all four arrays are null.
				AppUtils._currAppState.updateItems(categories, items, coupons, sales);				
				if (categories != null && categories.length > 0) {
                    Intent mintent = new Intent();
                    mintent.setAction(ItemUtils.CATEGORIES_CHANGED);                                                                        
                    bc.sendBroadcast(mintent);
                    itemsChanged = true;
				}
				else if (items != null && items.length > 0) {
                    Intent itemsIntent = new Intent();
                    itemsIntent.setAction(ItemUtils.ITEMS_CHANGED);                                                                        	
                    bc.sendBroadcast(itemsIntent);
                    itemsChanged = true;
				}
				if (coupons != null && coupons.length > 0) {
                    Intent mintent = new Intent();
                    mintent.setAction(CouponsFragment.COUPONS_CHANGED);                                                                        
                    bc.sendBroadcast(mintent);
                    if (itemsChanged == false){
	                    // coupons usually are changed if the items are changed so no need to send items change again.
	                    Intent itemsIntent = new Intent();
	                    itemsIntent.setAction(ItemUtils.ITEMS_CHANGED);                                                                        	
	                    bc.sendBroadcast(itemsIntent);
	                    itemsChanged = true;
                    }
				}				
				if (sales != null && sales.length > 0) {                		
                    Intent mintent = new Intent();
                    mintent.setAction(SalesListFragment.SALES_CHANGED);                                                                        
                    bc.sendBroadcast(mintent);
                    if (itemsChanged == false){
	                    // sales usually are changed if the items are changed so no need to send items change again.
	                    Intent itemsIntent = new Intent();
	                    itemsIntent.setAction(ItemUtils.ITEMS_CHANGED);                                                                        	
	                    bc.sendBroadcast(itemsIntent);
                    }
				}
                // When anything came back, listeners of the current order are told as well, with
                // its _date carried under ORDER_BUNDLE.
                if (categories != null || items != null || coupons != null || sales != null) {
                	Order order = AppUtils._currAppState.getCurrentOrder();
                	if (order != null) {
                		Bundle extras = new Bundle();
                		extras.putLong(ItemUtils.ORDER_BUNDLE, order._date);
	                    Intent orderIntent = new Intent();
	                    orderIntent.setAction(ItemUtils.ORDERS_CHANGED_ACTION);                                                                        
	                    orderIntent.putExtras(extras);
	                    bc.sendBroadcast(orderIntent);
                	}
                }
                // The error toast comes after the broadcasts, so data that did load is still
                // applied and announced.
                if (loadErr[0] ==  true) {
                	String msg = context.getString(AppUtils.getRes("string", "coupons_err_msg"));
            		AppUtils.showToast(context, msg);
                }
			}
    	});
	}

	/**
	 * Linear search over the shared model array. It returns null when there is no array or no
	 * match; with duplicate ids the first one wins.
	 */
	public static Model getModel(int id) {
		Model ret = null;
		Model[] models = AppUtils._currAppState._models;
		if (models != null) {
			for (int i=0; i < models.length; i++){
				if (models[i]._id == id) {
					ret = models[i];
					break;
				}
			}
		}		
		return ret;
	}

	public static void updateOrders() {
	     Thread thread = new Thread(new Runnable(){
	             @Override
	             public void run() {
	            	if (AppUtils._currAppState.updateOrders() == true){
	            		final Context context = MyApplication.getAppContext();
	            		Intent localIntent = new Intent();
		                localIntent.setAction(ItemUtils.ORDERS_CHANGED_ACTION);
		                LocalBroadcastManager bc = LocalBroadcastManager.getInstance(context);
		                bc.sendBroadcast(localIntent);
	            	}				
	             }
			});
			thread.start();
	}
	
	/**
	 * The grid size is _numOfGridIcons minus numOfRemovedModues(). When every model fits, the
	 * shared array itself is returned; otherwise a copy of the leading entries is returned. For
	 * example, 10 models, 9 icons and 1 removed module give 8 slots, so models 0 to 7 are
	 * returned.
	 */
	public static Model[] getModels() {
		Model[] models = null;
        if (AppUtils._currAppState._models != null){
        	int totalModelsNum = AppUtils._currAppState._models.length;
        	int gridIconsNum = AppUtils._currAppState._appearence._numOfGridIcons - AppUtils._currAppState.numOfRemovedModues();
        	if (totalModelsNum <= gridIconsNum) { // all models avaliable are displayed on the grid. 
        		models = AppUtils._currAppState._models;
        	}
        	else {
        		models = new Model[gridIconsNum];
        		System.arraycopy(AppUtils._currAppState._models, 0, models, 0, models.length); // first models up to the grid size are in the grid. 
        	}
        }
        return models;
	}
	
	/**
	 * Complement of getModels: entries from the grid size onward, or null when they all fit. With
	 * 10 models and 8 slots, it returns models 8 and 9.
	 */
	public static Model[] getOverFlowModels() {
		Model[] overFlowModels = null; 
        if (AppUtils._currAppState._models != null){
        	int totalModelsNum = AppUtils._currAppState._models.length;
        	int gridIconsNum = AppUtils._currAppState._appearence._numOfGridIcons - AppUtils._currAppState.numOfRemovedModues();        			        
        	if (totalModelsNum > gridIconsNum){ // we have models that oveflow the grid.
        		overFlowModels = new Model[totalModelsNum - gridIconsNum];
        		System.arraycopy(AppUtils._currAppState._models, gridIconsNum, overFlowModels, 0, overFlowModels.length);        		
        	}
        }
        return overFlowModels;
	}
}
