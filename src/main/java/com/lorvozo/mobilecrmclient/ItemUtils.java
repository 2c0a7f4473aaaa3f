/*
 * Static helpers that price items, walk the category tree and open an order, all reading the
 * shared AppUtils._currAppState. An item's price uses a coupon first and looks for a sale only
 * when no coupon applies. Both lookups try the item's own id, then its category's, then the
 * nearest ancestor category's. A coupon already used by a line of the current order counts as
 * absent, so prices shift as the order fills. openOrder changes state on a worker thread and
 * reports progress and changes through local broadcasts, such as ITEMS_CHANGED, which
 * ItemsFragment listens for.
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
import com.lorvozo.mobilecrmclient.bussinessobjects.Order;
import com.lorvozo.mobilecrmclient.bussinessobjects.OrderedItem;
import com.lorvozo.mobilecrmclient.bussinessobjects.Sale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

public class ItemUtils {
	
	/**
	 * Extra holding an int progress value from sendOpenOrderProgressUpdate; openOrder sends 50,
	 * 70, 90 and finally 100, and also 100 straight after 50 on failure.
	 */
	public static final String OPEN_ORD_PROGRESS_EXTRA = "com.lorvozo.mobilecrmplatform.extra.OPEN_ORD_PROGRESS_EXTRA";
	public static final String OPEN_ORD_PROGRESS_ACTION = "com.lorvozo.mobilecrmplatform.action.OPEN_ORD_PROGRESS_ACTION";
	
	public static final String ORDERS_CHANGED_ACTION = "com.lorvozo.mobilecrmplatform.action.ORDERS_CHANGED_ACTION";
	
	public static final String ITEMS_CHANGED = "com.lorvozo.mobilecrmplatform.action.ITEMS_CHANGED";
	
	public static final String CATEGORIES_CHANGED = "com.lorvozo.mobilecrmplatform.action.CATEGORIES_CHANGED";
	
	/**
	 * Key for the long order date put in the ORDERS_CHANGED_ACTION broadcast.
	 */
	public static final String ORDER_BUNDLE = "com.lorvozo.mobilecrmplatform.bundle.ORDER_BUNDLE";
	
	/**
	 * Key under which ItemsFragment puts a tapped Item, as a Serializable, into the ItemActivity
	 * intent.
	 */
	public static final String ITEM_EXTRA = "com.lorvozo.mobilecrmplatform.extra.ITEM_EXTRA";
	public static final String CATEGORY_EXTRA = "com.lorvozo.mobilecrmplatform.extra.CATEGORY_EXTRA";
	
	
	/**
	 * Uses the application context rather than a fragment or activity, so openOrder's worker
	 * thread can call it.
	 */
	public static void sendOpenOrderProgressUpdate(int prog){
		Intent intent = new Intent(OPEN_ORD_PROGRESS_ACTION);
		intent.putExtra(OPEN_ORD_PROGRESS_EXTRA,prog);

		LocalBroadcastManager broadcastMan = LocalBroadcastManager.getInstance(MyApplication.getAppContext());
		broadcastMan.sendBroadcast(intent);		
	}

	
	/**
	 * Builds the display string with the same coupon-before-sale order as getItemPrice. A zero
	 * item price shows only the coupon's or sale's fixed price or its discount percent; a nonzero
	 * price shows the original and reduced price. Returns null for a null item, for a zero-priced
	 * item with nothing applied, or when a zero-priced item's coupon has neither price nor
	 * discount; in that last case no sale is checked. Example: price 20 with a 25 percent coupon
	 * formats price_after_coupon with 20 and 15.0.
	 */
	public static String getItemPriceStr(Item item){
		
		if(item == null)
			return null;
		
		Context context = MyApplication.getAppContext();
		
		String price = null;
		
		Coupon coupon = getCouponForItem(item);
		
		if(coupon != null){
			if(item._price == 0){
				if(coupon._price > 0)
					price = context.getString(AppUtils.getRes("string", "price_with_coupon"), coupon._price);
				else if(coupon._discount > 0)
					price = context.getString(AppUtils.getRes("string", "discount_with_coupon"), coupon._discount);
			}
			else{
				double couponPrice = ItemUtils.getItemPriceFromCoupon(item, coupon);
				price = context.getString(AppUtils.getRes("string", "price_after_coupon"), item._price, couponPrice);
			}
		}
		else{
			Sale sale = getSaleForItem(item);
			
			if(sale != null){
				if(item._price == 0){
					if(sale._price > 0)
						price = context.getString(AppUtils.getRes("string", "price_with_sale"), sale._price);
					else if (sale._discount > 0)
						price = context.getString(AppUtils.getRes("string", "discount_with_sale"), sale._discount);
				}
				else{
					double salePrice = getItemPriceFromSale(item, sale);
					price = context.getString(AppUtils.getRes("string", "price_after_sale"), item._price, salePrice);
				}
			}
			else if(item._price != 0)
					price = context.getString(AppUtils.getRes("string", "price_with_currency"), item._price);
		
		}
		
		return price;
	}
	
	/**
	 * Numeric counterpart of getItemPriceStr; 0 for a null item. Example: price 10, no coupon,
	 * sale with fixed price 7 gives 7.
	 */
	public static double getItemPrice(Item item){
		
		double price = 0;
		
		if(item == null)
			return price;
		
		Coupon coupon = getCouponForItem(item);
				
		if(coupon != null){
			price = getItemPriceFromCoupon(item, coupon);
		}
		else{
			Sale sale = getSaleForItem(item);
			if(sale != null)
				price = getItemPriceFromSale(item, sale);
			else
				price = item._price;
		}
		
		return price;
		
	}
	
	/**
	 * The item's own coupon id wins. If it is unset, the category's coupon id is used, then the
	 * first ancestor that has one. Once the item has a coupon id, the categories are never
	 * consulted, even when that coupon is in use.
	 */
	public static Coupon getCouponForItem(Item item){
		
		if(item == null)
			return null;
		
		Coupon coupon = null;
		
			//if item has coupon id set use it first
		if(item._couponId > 0)
			coupon = AppUtils._currAppState.getCoupon(item._couponId);
		else{
			//check category for coupon
			Category cat = AppUtils._currAppState.getCategory(item._categoryId);
			
			if(cat != null && cat._couponId > 0)
				coupon = AppUtils._currAppState.getCoupon(cat._couponId);
			else if(cat != null){
				//if category does not have a coupon id check parent categories
				Category parentCat = AppUtils._currAppState.getCategory(cat._parent);
				
				// The walk ends at the first ancestor with a coupon, at a parent id that does not
				// resolve, or at a category whose id is 0 or below.
				while(parentCat != null && parentCat._id > 0){
					if(parentCat._couponId > 0){
						coupon = AppUtils._currAppState.getCoupon(parentCat._couponId);
						break;
					}
					else{
						parentCat = AppUtils._currAppState.getCategory(parentCat._parent);
					}
				}
			}
		}
		
		// A coupon already carried by any line of the current order is not offered again, so the
		// result is null rather than a category coupon.
		if(couponInUse(coupon))
			coupon = null;
		
		return coupon;
	}
	
	/**
	 * Same lookup order as getCouponForItem but with no in-use check, so one sale can cover any
	 * number of order lines.
	 */
	public static Sale getSaleForItem(Item item){
		if(item == null)
			return null;
		
		Sale sale = null;
		
			//if item has sale id set use it first
		if(item._saleId > 0)
			sale = AppUtils._currAppState.getSale(item._saleId);
		else{
			//check category for sale
			Category cat = AppUtils._currAppState.getCategory(item._categoryId);
			
			if(cat != null && cat._saleId > 0)
				sale = AppUtils._currAppState.getSale(cat._saleId);
			else if(cat != null){
				//if category does not have a sale id check parent categories
				Category parentCat = AppUtils._currAppState.getCategory(cat._parent);
				
				while(parentCat != null && parentCat._id > 0){
					if(parentCat._saleId > 0){
						sale = AppUtils._currAppState.getSale(parentCat._saleId);
						break;
					}
					else{
						parentCat = AppUtils._currAppState.getCategory(parentCat._parent);
					}
				}
				
			}
		}
		
		return sale;
	}
	
	/**
	 * A fixed coupon price beats a percent discount, and the discount is a percent of the item
	 * price. Example: price 80 with discount 15 gives 80 - 12 = 68. A null coupon, or one with
	 * neither value set, leaves the item price; dividing by 100.00 keeps the division in floating
	 * point.
	 */
	public static double getItemPriceFromCoupon(Item item, Coupon coupon){
		
		double price = 0.00;
		
		if(item == null)
			price = 0.00;
		else if(coupon == null)
			price = item._price;
		else if(coupon._price > 0)
			price = coupon._price;
		else if(coupon._discount > 0)
			price = item._price - (item._price * (coupon._discount / 100.00));
		else
			price = item._price;
		
		return price;
	}
	
	/**
	 * Same rules as getItemPriceFromCoupon, applied to a sale.
	 */
	public static double getItemPriceFromSale(Item item, Sale sale){
		
		double price = 0.00;
		
		if(item == null)
			price = 0.00;
		else if(sale == null)
			price = item._price;
		else if(sale._price > 0)
			price = sale._price;
		else if(sale._discount > 0)
			price = item._price - (item._price * (sale._discount / 100.00));
		else
			price = item._price;
		
		return price;
	}
	
	/**
	 * Checks run on the calling thread: a missing order, an empty order or one that is no longer
	 * open shows a toast and returns false. Otherwise a worker is started and true is returned at
	 * once, which means the attempt started, not that it succeeded. new Handler() binds to the
	 * calling thread's Looper, so this must be called from a thread that has one; the worker posts
	 * its toasts through it.
	 */
	public static boolean openOrder(final long orderDate){
		boolean opened = false;
		
		final Context context = MyApplication.getAppContext();
		final Handler handler = new Handler();
	
		Order order = AppUtils._currAppState.getOrder(orderDate);
		
		if(order == null){
			AppUtils.showToast(context, context.getString(AppUtils.getRes("string", "no_ord_err")));
			
		}
		else if(order._orderedItems.size() == 0){
			AppUtils.showToast(context, context.getString(AppUtils.getRes("string", "no_ord_items_err")));
		}
		else if(order._open == false){
			AppUtils.showToast(context, context.getString(AppUtils.getRes("string", "ord_sent_err")));
		}
		else{
			
			Thread worker = new Thread(new Runnable(){
				@Override
				public void run() { 
					
					sendOpenOrderProgressUpdate(50);
					
					// On failure, progress still reaches 100 and no change broadcasts are sent.
					if(!AppUtils._currAppState.openOrder(orderDate)){
						sendOpenOrderProgressUpdate(100);
						AppUtils.showToast(context, handler, context.getString(AppUtils.getRes("string", "ord_not_sent_err")));
					}
					else{
						
						sendOpenOrderProgressUpdate(70);
						// Orders are refreshed before the broadcasts so that receivers read the
						// updated state.
						AppUtils._currAppState.updateOrders();
					
						sendOpenOrderProgressUpdate(90);
						
						Bundle bundle = new Bundle();
						bundle.putLong(ORDER_BUNDLE, orderDate);
						Intent intent = new Intent();
						intent.setAction(ORDERS_CHANGED_ACTION);
						intent.putExtras(bundle);
						
						LocalBroadcastManager localManager = LocalBroadcastManager.getInstance(context);
						localManager.sendBroadcast(intent);
						
						//send item updated broadcast
						Intent intentItems = new Intent();
						// Item prices depend on which coupons the current order uses, so item and
						// coupon listeners are told to reload as well as order listeners.
						intentItems.setAction(ITEMS_CHANGED);
						localManager.sendBroadcast(intentItems);
						
						//send coupons changed
						Intent intentCoupons = new Intent();
						intentCoupons.setAction(CouponsFragment.COUPONS_CHANGED);
						localManager.sendBroadcast(intentCoupons);
						
						
						AppUtils.showToast(context, handler, context.getString(AppUtils.getRes("string", "ord_sent")));
						
						sendOpenOrderProgressUpdate(100);
					}
					
				}
			});

			worker.start();
			
			opened = true;
		}
		
		return opened;
	}
	
	/**
	 * Sums _finalUnitPrice times _quantity over the lines; 0 for a null or empty order. Example: 2
	 * × 3.50 plus 1 × 4 gives 11.0.
	 */
	public static double getOrderPrice(Order order){
		
		double price = 0.0;
		
		if(order == null)
			price = 0.0;
		else{
			Iterator<OrderedItem> iter = order._orderedItems.values().iterator();
			
			while(iter.hasNext()){
				OrderedItem orderedItem = iter.next();
				price += orderedItem._finalUnitPrice * orderedItem._quantity;	
			}
		}
		
		return price;
	}
	
	/**
	 * Top-level categories are those with _parent 0. Returns null, never an empty array, when the
	 * input is null or none match.
	 */
	public static Category[] getParentlessCats(Category[] cats){
		
		if(cats == null)
			return null;
		
		ArrayList<Category> parentlessCats = new ArrayList<Category>();
		
		for(Category c : cats){
			if(c._parent == 0)
				parentlessCats.add(c);
		}
		
		return parentlessCats.size() == 0 ? null : parentlessCats.toArray(new Category[0]);
	}
	
	/**
	 * Matches by id, so a category listed in cats counts as its own sibling.
	 */
	public static boolean areSiblings(Category cat1, Category cat2, Category[] cats){
		if(cat1 == null || cat2 == null)
			return false;
		
		Category[] siblings = ItemUtils.getCatSiblings(cat1, cats);
		
		if(siblings == null)
			return false;
		
		for(int i = 0; i < siblings.length; i++){
			if(siblings[i]._id == cat2._id)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Every entry of cats sharing cat's parent id, including cat itself if present; null when none
	 * match.
	 */
	public static Category[] getCatSiblings(Category cat, Category[] cats){
		
		if(cat == null || cats == null)
			return null;
		
		Category[] siblings = null;
		ArrayList<Category> siblingList = new ArrayList<Category>();
		
		for(int i = 0; i < cats.length; i++){
			if(cats[i]._parent == cat._parent)
				siblingList.add(cats[i]);
		}
		siblings = siblingList.size() == 0 ? null : siblingList.toArray(new Category[0]);
		
		return siblings;
	}
	
	/**
	 * Only the keys of _children are used; each is resolved through app state, and ids that do not
	 * resolve are skipped. Returns null when no children resolve.
	 */
	public static Category[] getCatChildren(Category cat){
		 
		if(cat == null)
			return null;
		
		Category[] children = null;
		
		Set<Integer> childrenSet = cat._children.keySet();
		
		if(childrenSet.size() == 0)
			return children;
		
		ArrayList<Category> childrenCats = new ArrayList<Category>();
		
		Iterator<Integer> keys = childrenSet.iterator();
		
		while(keys.hasNext()){
			Integer childId = keys.next();
			
			Category childCat = AppUtils._currAppState.getCategory(childId);
			
			if(childCat != null)
				childrenCats.add(childCat);
			
		}
		
		children = childrenCats.size() == 0 ? null : childrenCats.toArray(new Category[0]);
		
		return children;
		
	}
	
	/**
	 * Returns the categories at the parent's level. When the parent id does not resolve, as for a
	 * top-level category, the parentless categories of cats are returned.
	 */
	public static Category[] getParentSiblings(Category cat, Category[] cats){
		
		Category[] siblings = null;
		
		if(cat == null)
			return siblings;
		
		Category parentCat = AppUtils._currAppState.getCategory(cat._parent);
		
		if(parentCat == null)
			siblings = ItemUtils.getParentlessCats(cats);
		else
			siblings = ItemUtils.getCatSiblings(parentCat, cats);
		
		return siblings;
	}
	
	/**
	 * Collects the items of cat and of all its descendants, depth first; null when there are none.
	 */
	public static Item[] getItemsWithCat(Category cat){
		
		ArrayList<Item> items = new ArrayList<Item>();
		
		ItemUtils.addCatItemsToHash(cat, items);
		
		return items.size() > 0 ? items.toArray(new Item[0]) : null;
	}
	
	/**
	 * Appends cat's own items before recursing into each child. An item listed under several
	 * categories in the subtree is added once per listing.
	 */
	private static void addCatItemsToHash(Category cat, ArrayList<Item> items){
		
		if(cat == null || items == null)
			return;
			
			//add cat items
		Set<Integer> item_keys = cat._itemIds.keySet();
		Iterator<Integer> keys = item_keys.iterator();
		while(keys.hasNext()){
			Item item = AppUtils._currAppState.getItem(keys.next());
			if(item != null)
				items.add(item);
		}
		
			//get sub items
		Set<Integer> child_keys = cat._children.keySet();
		Iterator<Integer> childKeys = child_keys.iterator();
		while(childKeys.hasNext()){
			Category subCat = AppUtils._currAppState.getCategory(childKeys.next());
			
			if(subCat != null)
				addCatItemsToHash(subCat, items);
		}
	}
	
	/**
	 * Looks each item up again by id so the result holds current data. Items no longer present are
	 * dropped, and null is returned if none remain.
	 */
	public static Item[] getCurrentItems(Item[] items){
		
		if(items == null || items.length == 0)
			return null;
		
		AppState appState = AppUtils._currAppState;
		Item[] newItems = null;
		ArrayList<Item> newItemList = new ArrayList<Item>();
		
		for(int i = 0; i < items.length; i++){
			Item item = appState.getItem(items[i]._id);
			
			if(item != null)
				newItemList.add(item);
		}
		
		if(newItemList.size() > 0)
			newItems = newItemList.toArray(new Item[0]);
		
		return newItems;
	}
	
	/**
	 * Only items listed directly under cat; unlike getItemsWithCat, subcategories are not
	 * included.
	 */
	public static Item[] getItemsForCat(Category cat){
		
		if(cat == null)
			return null;
		
		AppState appState = AppUtils._currAppState;
		Integer itemIds[] = cat._itemIds.keySet().toArray(new Integer[0]);
		Item[] items = null;
		ArrayList<Item> itemList = new ArrayList<Item>();
		
		for(int i = 0; i < itemIds.length; i++){
			Item item = appState.getItem(itemIds[i]);
			
			if(item != null)
				itemList.add(item);
		}
		
		if(itemList.size() > 0)
			items = itemList.toArray(new Item[0]);
		
		return items;
	}
	
	/**
	 * Steps through the item's own category in the natural sort order of Item, wrapping from the
	 * last item to the first. A one-item category returns that item. An item not found in the list
	 * leaves arrIndex at 0, so the first item is returned. Example: sorted ids [4, 7, 9] with item
	 * 9 gives index 0, which is item 4.
	 */
	public static Item getNextItem(Item item){
		
		Item nextItem = null;
		
		if(item == null)
			return nextItem;
		
		Category cat = AppUtils._currAppState.getCategory(item._categoryId);
		
		Item[] items = getItemsForCat(cat);
		
		if(items == null)
			return null;
		else if(items.length == 1)
			return items[0];
		else
			Arrays.sort(items);
		
		int i = 0;
		
		int arrIndex = 0;
		
		while(i < items.length){
			if(items[i]._id == item._id){
				arrIndex = i + 1 == items.length ? 0 : i + 1;
				break;
			}
			
			i++;
		}
		
		nextItem = items[arrIndex];
		
		return nextItem;
	}
	
	/**
	 * Mirror of getNextItem, wrapping from the first item to the last. Example: sorted ids [4, 7,
	 * 9] with item 4 gives index 2, which is item 9. An item not found also returns the first
	 * item.
	 */
	public static Item getPreviousItem(Item item){
		
		Item previousItem = null;
		
		if(item == null)
			return previousItem;
		
		Category cat = AppUtils._currAppState.getCategory(item._categoryId);
		
		Item[] items = getItemsForCat(cat);
		
		if(items == null)
			return null;
		else if(items.length == 1)
			return items[0];
		else
			Arrays.sort(items);
		
		int i = 0;
		
		int arrIndex = 0;
		
		while(i < items.length){
			if(items[i]._id == item._id){
				arrIndex = i - 1 == -1 ? items.length - 1: i - 1;
				break;
			}
			
			i++;
		}
		
		previousItem = items[arrIndex];
		
		return previousItem;
	}
	
	
	/**
	 * True only when a current order exists and one of its lines carries this coupon's id.
	 */
	public static boolean couponInUse(Coupon coupon){
		
		boolean inuse = false;
		
		if(coupon == null)
			return inuse;
		
		Order order = AppUtils._currAppState.getCurrentOrder();
		
		if(order == null)
			return false;
		
		OrderedItem[] orderedItems = order._orderedItems.values().toArray(new OrderedItem[0]);
		
		for(int i = 0; i < orderedItems.length; i++){
			if(orderedItems[i]._couponId == coupon._id){
				inuse = true;
				break;
			}
		}
		
		return inuse;
	}
	
	
}
