/*
 * Keeps the client's local copy of the server catalog (categories, items, coupons and sales),
 * along with appearance, modules, messages, orders, favorites and the customer's registration, and
 * keeps it in step with the SOAP server. loadAppState rebuilds an instance from two private files.
 * INFO is plain text holding the app version, the customer id and the registration flag. DATA is
 * the whole instance in Java serialization, and it is read only when INFO's version equals the
 * running app version. getUpdates first registers the customer id, then updateAppState fetches
 * each section using its last-update timestamp, cross-links entities through the add and remove
 * helpers, and prunes favorites and the open order. The customer id, flag and version are static,
 * so serialization skips them and saveCriticalState saves them to INFO instead.
 */
package com.lorvozo.mobilecrmclient;

import android.annotation.SuppressLint;
import android.content.Context;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.Category;
import com.lorvozo.mobilecrmclient.bussinessobjects.Coupon;
import com.lorvozo.mobilecrmclient.bussinessobjects.Customer;
import com.lorvozo.mobilecrmclient.bussinessobjects.FavoriteCoupon;
import com.lorvozo.mobilecrmclient.bussinessobjects.FavoriteItem;
import com.lorvozo.mobilecrmclient.bussinessobjects.FavoriteSale;
import com.lorvozo.mobilecrmclient.bussinessobjects.GeneralInfo;
import com.lorvozo.mobilecrmclient.bussinessobjects.Item;
import com.lorvozo.mobilecrmclient.bussinessobjects.MainItem;
import com.lorvozo.mobilecrmclient.bussinessobjects.Message;
import com.lorvozo.mobilecrmclient.bussinessobjects.Model;
import com.lorvozo.mobilecrmclient.bussinessobjects.Order;
import com.lorvozo.mobilecrmclient.bussinessobjects.OrderedItem;
import com.lorvozo.mobilecrmclient.bussinessobjects.Permission;
import com.lorvozo.mobilecrmclient.bussinessobjects.Sale;
import com.lorvozo.mobilecrmclient.soap.SoapRequest;
import com.lorvozo.mobilecrmclient.soap.SoapResponse;
import com.lorvozo.mobilecrmclient.soap.SoapUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.ksoap2.serialization.SoapObject;

/**
 * The whole instance, with every map and timestamp, is written to DATA as one object graph, so
 * each business object it references must also be Serializable or saveAppState's write fails and
 * is swallowed.
 */
@SuppressLint("UseSparseArrays")
public class AppState implements Serializable
{
	/**
	 * DATA files written under a different UID fail to deserialize, and loadAppState then falls
	 * back to a fresh state.
	 */
	private static final long serialVersionUID = 1L;
	public static final String DATA_FILENAME = "DATA";
	public static final String INFO_FILENAME = "INFO";
	/**
	 * Static, so it is shared by every instance and left out of DATA; it is persisted in INFO and
	 * stays null until the server issues an id.
	 */
	private static String _customerId = null;
	/**
	 * Set once the server confirms registration of _customerId; nearly all of updateAppState runs
	 * only when this is true.
	 */
	private static boolean _idReged = false;
	/**
	 * Version read from INFO's first line; loadAppState deserializes DATA only when this equals
	 * AppUtils.getAppVersion().
	 */
	private static int _currVersion = 0;
	/**
	 * Project id, push token and token registration state used by regForGCM; a new project id from
	 * the server resets the other two.
	 */
	private String _projectId;
	private String _gcmId;
	private boolean _gcmIdReged;
	/**
	 * Set by getUpdates; it becomes true only when updateAppState finished with no error text and
	 * no parse error.
	 */
	private boolean _loadedOk;
	
	public Apearence _appearence;
	public GeneralInfo _genInfo;	
	public MainItem[] _mainItems;
	public Model[] _models;	
	public Message[] _messages;
	
	public Customer _customer = new Customer();
	
	/**
	 * Keyed by permission id; updatePermissions replaces the whole map when the server's set
	 * differs.
	 */
	private HashMap<Integer, Permission> _permissions = new HashMap<Integer, Permission>();
	/**
	 * Grows each time usePermissions drops a module, and is reset to 0 only when updateModels
	 * receives a non-empty module list.
	 */
	private int _numOfRemovedModules = 0;
	
	/**
	 * Catalog maps keyed by id and cross-linked: categories list their item ids, and items and
	 * categories carry _couponId and _saleId back-references, so change them only through the add
	 * and remove helpers.
	 */
	private HashMap<Integer, Category> _categories = new HashMap<Integer, Category>();
	private HashMap<Integer, Item> _items = new HashMap<Integer, Item>();
	private HashMap<Integer, Coupon> _coupons = new HashMap<Integer, Coupon>();
	private HashMap<Integer, Sale> _sales = new HashMap<Integer, Sale>(); 
	
	/**
	 * Submitted orders keyed by their creation time in milliseconds; the order still being built
	 * is held in _currOrder and is not in this map.
	 */
	private HashMap<Long, Order> _orders = new HashMap<Long, Order>();
	private Order _currOrder;	 
	
	/**
	 * Favorites keyed by the id of the item, coupon or sale they point to; they are pruned
	 * whenever the catalog changes.
	 */
	public HashMap<Integer, FavoriteItem> _favoriteItems = new HashMap<Integer, FavoriteItem>();  
	public HashMap<Integer, FavoriteCoupon> _favoriteCoupons = new HashMap<Integer, FavoriteCoupon>();
	public HashMap<Integer, FavoriteSale> _favoriteSales = new HashMap<Integer, FavoriteSale>(); 
	
	/**
	 * Per-section times in epoch milliseconds, sent to the server as the point to fetch changes
	 * from; 0 means nothing is cached yet, and the code resets a value to 0 to force a full
	 * reload.
	 */
	public long _lastModelUpdate = 0;
	public long _lastAppearenceUpdate = 0;
	public long _lastGenInfoUpdate = 0;
	public long _lastMainItemsUpdate = 0;
	public long _lastMessagesUpdate = 0;
	public long _lastCategoriesUpdate = 0;
	public long _lastItemsUpdate = 0;  
	public long _lastSalesUpdate = 0;
	public long _lastCouponsUpdate = 0;
	public long _lastOrdersUpdate = 0;
	public long _lastUpdateTime = 0;	
		
	/**
	 * Returns the static id, so every instance reports the same value.
	 */
	public String getCustomerId()
	{
		return _customerId;
	}	
	
	public boolean getIdReged()
	{
		return _idReged;
	}
	
	public void setLoadedOk(boolean b)
	{
		_loadedOk = b;
	}

	public boolean getLoadedOk()
	{
		return _loadedOk;
	}	
	
	public long getLastUpdateTime()
	{
		return _lastUpdateTime;
	}
	
	/**
	 * Returns null for a null id or an id that is not in the catalog.
	 */
	public Category getCategory(Integer catId)
	{
		return catId == null ? null : _categories.get(catId);
	}
	
	public Item getItem(Integer itemId)
	{
		return itemId == null ? null : _items.get(itemId);
	}
	
	public Coupon getCoupon(Integer couponId)
	{
		return couponId == null ? null : _coupons.get(couponId);
	}
	
	public Sale getSale(Integer saleId)
	{
		return saleId == null ? null : _sales.get(saleId);
	}
	
	/**
	 * These id and value getters return null rather than an empty array when the map is empty, so
	 * callers must check for null.
	 */
	public Integer[] getCategoryIds()
	{
		return _categories.size() == 0 ? null : _categories.keySet().toArray(new Integer[0]);
	}
	
	public Integer[] getItemIds()
	{
		return _items.size() == 0 ? null : _items.keySet().toArray(new Integer[0]);
	}
	
	public Integer[] getCouponIds()
	{
		return _coupons.size() == 0 ? null : _coupons.keySet().toArray(new Integer[0]);
	}
	
	public Integer[] getSaleIds()
	{
		return _sales.size() == 0 ? null : _sales.keySet().toArray(new Integer[0]);
	}
	
	public Category[] getCategories()
	{
		return _categories.size() == 0 ? null : _categories.values().toArray(new Category[0]);
	}
	
	public Item[] getItems()
	{
		return _items.size() == 0 ? null :_items.values().toArray(new Item[0]);
	}
	
	public Coupon[] getCoupons()
	{
		return _coupons.size() == 0 ? null : _coupons.values().toArray(new Coupon[0]);
	}
	
	public Sale[] getSales()
	{
		return _sales.size() == 0 ? null : _sales.values().toArray(new Sale[0]);
	}
	
	/**
	 * The int is boxed for the lookup; returns null when the permission is absent.
	 */
	public Permission getPermission(int id)
	{
		return _permissions.get(id);
	}
	
	public int numOfRemovedModues()
	{
		return _numOfRemovedModules;
	}
	
	/**
	 * Returns AppUtils._currAppState when it is set; otherwise reads INFO into the static fields,
	 * then deserializes DATA. The static synchronized modifier locks on the class, so concurrent
	 * first loads do not interleave.
	 */
	public synchronized static AppState loadAppState()
	{
		if (AppUtils._currAppState != null)
		{
			return AppUtils._currAppState;
		}
			
		Context context = MyApplication.getAppContext();
		AppState retVal = null;
		
		try
		{
			// A missing INFO file (first run) throws here, and the empty catch leaves the statics
			// at their defaults: version 0 and no customer id.
			byte[] arr = AppUtils.getStreamAsByteArr(context.openFileInput(INFO_FILENAME));
			ByteArrayInputStream is = new ByteArrayInputStream(arr);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = br.readLine();
			
			// Two line orders are accepted. One is version, id, flag, as saveCriticalState writes
			// it. The other is id, flag, version, which is used when the first line does not parse
			// as a number.
			try
			{
				_currVersion = Integer.parseInt(line);
				
				_customerId = br.readLine();
			
				// When no id was stored, INFO has only the version line, readLine returns null,
				// and the flag is left untouched.
				if (_customerId != null)
				{					
					_idReged = Integer.parseInt(br.readLine()) == 1;
				}
			}
			catch (NumberFormatException nfe)
			{
				_customerId = line;
				_idReged = Integer.parseInt(br.readLine()) == 1;
				_currVersion = Integer.parseInt(br.readLine());
			}
			
			br.close();
		}	
		catch (Exception e) {}
		
		try
		{
			// On a version mismatch the cached catalog is dropped and a fresh state is built,
			// while the customer id and flag read from INFO still apply because they are static.
			if(_currVersion == AppUtils.getAppVersion())
			{
				byte[] arr = AppUtils.getStreamAsByteArr(context.openFileInput(DATA_FILENAME));
				ByteArrayInputStream bis = new ByteArrayInputStream(arr);
				ObjectInputStream ois = new ObjectInputStream(bis);
				retVal = (AppState)ois.readObject();
				ois.close();
			}
		}
		catch (Exception e)
		{
			// Any read failure, such as a missing file, an incompatible class or a bad cast,
			// yields a fresh state with the default appearance, which is written to DATA right
			// away.
			if (retVal == null)
			{
				retVal = new AppState();
				// Passing a null loadErr works only because updateApearence tests the null
				// response before it reads loadErr[0].
				retVal.updateApearence(null, null);
				retVal.saveAppState();
			}
		}
		finally
		{
			// Covers the version-mismatch path, where no exception is thrown; when the catch block
			// already built a state, retVal is non-null and this is skipped.
			if (retVal == null)
			{
				retVal = new AppState();
				retVal.updateApearence(null, null);
				retVal.saveAppState();
			}
		}
		
		return retVal;
	}	
	
	/**
	 * Public entry point that runs saveAppState under the instance lock.
	 */
	public synchronized void saveCurrAppState()
	{
		saveAppState();
	}
	
	/**
	 * Rewrites INFO with the running app version, then the id and a 1 or 0 flag only when an id
	 * exists. For example, version 12 with id "abc" registered gives the lines "12", "abc", "1".
	 * All errors are swallowed.
	 */
	private static void saveCriticalState()
	{
		Context context = MyApplication.getAppContext();
		
		try
		{
			context.deleteFile(INFO_FILENAME);
			OutputStream os = context.openFileOutput(INFO_FILENAME,Context.MODE_PRIVATE);			
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
			bw.write(Integer.toString(AppUtils.getAppVersion()));
			if (_customerId != null)
			{
				bw.newLine();
				bw.write(_customerId);
				bw.newLine();
				bw.write(Integer.toString(_idReged?1:0));
			}			
			bw.close();
		}
		catch(Exception e) { }
	}
	
	/**
	 * Overwrites DATA with this instance. It is not synchronized itself, so callers hold the lock.
	 * Failures are swallowed, so callers cannot tell whether the write worked.
	 */
	private void saveAppState()
	{
		Context context = MyApplication.getAppContext();
		
		try
		{
			FileOutputStream fos = context.openFileOutput(DATA_FILENAME,Context.MODE_PRIVATE);			
			ObjectOutputStream oos = new ObjectOutputStream(fos);   
			oos.writeObject(this);
			oos.close();
		}
		catch(Exception e) {}
	}
	
	/**
	 * Applies catalog arrays supplied by the caller. A null or empty array leaves that section
	 * untouched. Categories go first because addItem needs the item's category and addCoupon and
	 * addSale need their targets. Replacing categories also removes their items, coupons and
	 * sales, so those should be passed together. Afterwards, favorites and the open order are
	 * brought back in line with the catalog. Nothing is saved here.
	 */
	public synchronized void updateItems(Category[] cats, Item[] items, Coupon[] cpns, Sale[] sales)
	{		
		if (cats != null && cats.length > 0)
		{
			updateCategories(cats); 
		}
		
		if (items != null && items.length > 0)
		{
			updateItems(items);
		}
		
		if (cpns != null && cpns.length > 0)
		{
			updateCoupons(cpns);
		}
		
		if (sales != null && sales.length > 0)
		{
			updateSales(sales);
		}
		
		updateFavoriteItems();
		updateFavoriteCoupons();
		updateFavoriteSales();		
		updateCurrentOrder();
	}
	
	/**
	 * Registration runs first, and saveCriticalState always runs afterwards, so a newly issued
	 * customer id is saved even when the sync fails. Returns newline-separated localized error
	 * messages, or an empty string when all went well. DATA is not written here.
	 */
	public synchronized String getUpdates()
	{ 
		StringBuffer errMsg = new StringBuffer();
		updateCriticalState(errMsg);
		_loadedOk = false;
		
		if (updateAppState(errMsg))
		{
			_loadedOk = true;
		}
		
		saveCriticalState();
		
		return errMsg.toString();
	}
	
	/**
	 * Only coupons known locally are sent. The coupon is removed locally, clearing its item and
	 * category links, only when the server answers the primitive "true". Network errors and any
	 * other answer give false. Nothing is saved.
	 */
	public synchronized boolean useCoupon(int couponId)
	{
		boolean retVal = false;
		
		if (_coupons.containsKey(couponId))
		{
			SoapRequest req = SoapUtils.BuildUseCouponRequest(getCustomerId(), couponId);
			SoapResponse resp = SoapUtils.SoapCall(req);
			
			if (resp._errMsg == null )
			{
				if (resp._errMsg == null && resp._responsePrimitive != null)
				{
					if (((String)resp._responsePrimitive.getValue()).equals("true"))
					{
						removeCoupon(couponId);
						retVal = true;
					}
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * Fetches messages newer than _lastMessagesUpdate and saves DATA only when the response held
	 * at least one message.
	 */
	public synchronized boolean updateMessages()
	{
		boolean retVal = false;
		SoapRequest req = SoapUtils.BuildMessagesSoapRequest(getCustomerId(), _lastMessagesUpdate);
		SoapResponse resp = SoapUtils.SoapCall(req);
		
		if (resp._errMsg == null && resp._responseObject != null && updateMessages(resp._responseObject))
		{
			saveAppState();
			retVal = true;
		}
		
		return retVal;
	}
	
	/**
	 * Reads the id through AppUtils._currAppState, so that must be set. On a "true" answer from
	 * the server, DATA is saved.
	 */
	public synchronized boolean updateInfo(String name, String phone, String email) 
	{
		boolean retVal = false;
		String customerId = AppUtils._currAppState.getCustomerId();
		
		if ( customerId != null )
		{
			SoapResponse resp = SoapUtils.SoapCall(SoapUtils.BuildSendInfoSoapRequest(customerId, name, phone, email));
			
			if (resp._errMsg == null && 
					resp._responsePrimitive != null &&
						((String)resp._responsePrimitive.getValue()).equals("true"))
			{
				retVal = true;
				saveAppState();
			}
		}
			
		return retVal;
	}
	
	/**
	 * Re-adding a favorite with the same id replaces the earlier entry. None of these mutators
	 * save DATA.
	 */
	public synchronized void addFavoriteItem(FavoriteItem itm)
	{
		_favoriteItems.put(itm._itemId, itm);
	}
	
	public synchronized void addFavoriteCoupon(FavoriteCoupon cpn)
	{
		_favoriteCoupons.put(cpn._couponId, cpn);
	}
	
	public synchronized void addFavoriteSale(FavoriteSale sale)
	{
		_favoriteSales.put(sale._saleId, sale);
	}
	
	public synchronized void removeFavoriteItem(int itemId)
	{
		_favoriteItems.remove(itemId);
	}
	
	public synchronized void removeFavoriteCoupon(int couponId)
	{
		_favoriteCoupons.remove(couponId);
	}
	
	public synchronized void removeFavoriteSale(int saleId)
	{
		_favoriteSales.remove(saleId);
	}
	
	/**
	 * These checks are not synchronized; they only read the favorite maps.
	 */
	public boolean itemIsFavorite(int itemId)
	{
		return _favoriteItems.containsKey(itemId);
	}
	
	public boolean couponIsFavorite(int couponId)
	{
		return _favoriteCoupons.containsKey(couponId);
	}
	
	public boolean saleIsFavorite(int saleId)
	{
		return _favoriteSales.containsKey(saleId);
	}
	
	/**
	 * Merges the server's orders into _orders. The timestamp advances after any non-null response,
	 * even an empty one. Nothing is saved.
	 */
	public synchronized boolean updateOrders() 
	{
		boolean retVal = false;
		String customerId = AppUtils._currAppState.getCustomerId();
		
		if ( customerId != null )
		{
			SoapResponse resp = SoapUtils.SoapCall(SoapUtils.BuildGetOrdersSoapRequest(customerId, _lastOrdersUpdate)); 
				
			if (resp._errMsg == null && resp._responseObject != null)
			{
				updateOrders(resp._responseObject);
				_lastOrdersUpdate = new Date().getTime();
				retVal = true;
			}
		}
		
		return retVal;
	}
	
	public synchronized boolean addItemToOrder(int itemId, int quantity)
	{
		boolean retVal = false;
		
		if (_items.containsKey(itemId) && (_currOrder == null || _currOrder._open))
		{
			retVal = true;
			
			if (_currOrder == null)
			{
				_currOrder = new Order();
				_currOrder._date = new Date().getTime();
				_currOrder._open = true;
			}
			
			if (quantity < 1)
			{
				_currOrder._orderedItems.remove(itemId);
			}
			else
			{
				OrderedItem ordItem = new OrderedItem();
				ordItem._itemId = itemId;
				ordItem._quantity = quantity;
				_currOrder._orderedItems.put(itemId, ordItem);
				updateOrderedItem(ordItem);
			}
		}
		
		return retVal;
	}
	
	public synchronized boolean removeItemFromCurrentOrder(int itemId)
	{
		boolean retVal = false;
		
		if (_currOrder != null && _currOrder._open && _currOrder._orderedItems.containsKey(itemId))
		{
			_currOrder._orderedItems.remove(itemId);
			retVal = true;
		}
		
		return retVal;
	}
	
	/**
	 * Submits an open, non-empty order. On a "true" answer it marks the order closed and spends
	 * each line's coupon through useCoupon, which makes one server call per coupon and whose
	 * result is ignored; Java locks are reentrant, so that nested synchronized call does not
	 * block.
	 */
	public synchronized boolean openOrder (long date)
	{		
		boolean retVal = false;
		Order ord = getOrder(date);
		
		if (ord != null && ord._orderedItems.size() != 0 && ord._open)
		{
			SoapRequest req = SoapUtils.BuildOpenCustomerOrderRequest(_customerId, ord);
			SoapResponse resp = SoapUtils.SoapCall(req);
			
			if (resp._errMsg == null )
			{
				if (resp._errMsg == null && resp._responsePrimitive != null)
				{
					if (((String)resp._responsePrimitive.getValue()).equals("true"))
					{
						retVal = true;
						ord._open = false;						
						
						// Use up the coupons applied to the ordered items
						OrderedItem[] ordItems = ord._orderedItems.values().toArray(new OrderedItem[0]);
						
						for (int i = 0; i < ordItems.length; i++)
						{
							if (ordItems[i]._couponId > 0)
							{
								useCoupon(ordItems[i]._couponId);
							}
						}
						
						// When the submitted order is the current one, it is archived under its
						// date and cleared, so the next addItemToOrder starts a new order.
						if (ord._date == _currOrder._date)
						{
							_orders.put(_currOrder._date, _currOrder);
							_currOrder = null;
						}
					}
				}
			}
		}
		
		return retVal;
	} 
	
	/**
	 * Refreshes a line's snapshot from the catalog and returns false when the item no longer
	 * exists, which callers use to drop the line. Every coupon and sale field is zeroed first so a
	 * discount that has vanished does not linger. A coupon takes precedence: a sale is looked up
	 * only when no coupon applies.
	 */
	private boolean updateOrderedItem(OrderedItem orderedItem)
	{
		boolean needUpdate = false;
		
		if (orderedItem != null)
		{
			Item item = _items.get(orderedItem._itemId);
			
			if (item != null)
			{				
				orderedItem._couponId = 0;
				orderedItem._couponPrice = 0;
				orderedItem._couponDiscount = 0;
				orderedItem._saleId = 0;
				orderedItem._salePrice = 0;
				orderedItem._saleDiscount = 0;
				orderedItem._name = item._name;
				orderedItem._unitPrice = item._price;
				orderedItem._finalUnitPrice = ItemUtils.getItemPrice(item);
				orderedItem._priceDescStr = ItemUtils.getItemPriceStr(item);								
				// Uses the item's first image, or 0 when it has none.
				orderedItem._imageId = item._imageIds != null && item._imageIds.length > 0 ? item._imageIds[0] : 0;
				Coupon coupon = ItemUtils.getCouponForItem(item);
				needUpdate = true;
				
				if (coupon != null)
				{
					orderedItem._couponId = coupon._id;
					orderedItem._couponPrice = coupon._price;
					orderedItem._couponDiscount = coupon._discount;
				}
				else
				{
					Sale sale = ItemUtils.getSaleForItem(item);
					
					if (sale != null)
					{
						orderedItem._saleId = sale._id;
						orderedItem._salePrice = sale._price;
						orderedItem._saleDiscount = sale._discount;
					}
				}
			}
		}
		
		return needUpdate;
	}
	
	/**
	 * Returns 0 when there is no current order or the item is not in it.
	 */
	public int getOrderedQuantity(int itemId)
	{
		int retVal = 0;
		if (_currOrder != null)
		{
			OrderedItem ordItem = _currOrder._orderedItems.get(itemId);
			
			if (ordItem != null)
			{
				retVal = ordItem._quantity; 
			}
		}
		
		return retVal;
	}
	
	/**
	 * Counts distinct order lines whose item sits directly in the category, not quantities and not
	 * child categories. For example, 2 of item A and 3 of item B in category 5 gives 2.
	 */
	public int getOrderedQuantityForCat(int catId)
	{
		int retVal = 0;
		Order ord = getCurrentOrder();
		
		if (ord != null)
		{
			OrderedItem[] ordItems = ord._orderedItems.values().toArray(new OrderedItem[0]);
			
			for (int i = 0; i < ordItems.length; i++)
			{
				Item item = _items.get(ordItems[i]._itemId);
				
				if (item != null && item._categoryId == catId)
				{
					retVal++;
				}
			}			
		}
		
		return retVal;
	}
	
	/**
	 * The current order is matched by date first, then the archived orders.
	 */
	public Order getOrder(long date)
	{
		Order retVal = null;
		
		if (_currOrder != null && date == _currOrder._date)
		{
			retVal = _currOrder;
		}
		else
		{
			retVal = _orders.get(date);
		}
		
		return retVal;
	}
	
	/**
	 * Puts the current order after the archived ones, whose order follows HashMap iteration;
	 * returns null when there are no orders at all.
	 */
	public Order[] getOrders()
	{
		Order[] retArr = null;
		int orderLen = _orders.size();
		
		if (orderLen == 0 && _currOrder == null)
		{
			retArr = null;
		}
		else if (orderLen == 0 && _currOrder != null)
		{
			retArr = new Order[] { _currOrder };
		}
		else if (orderLen > 0 && _currOrder == null)
		{
			retArr = _orders.values().toArray(new Order[0]);
		}
		else // (orderLen > 0 && _currOrder != null)
		{			
			Order[] orders = _orders.values().toArray(new Order[0]);
			retArr = new Order[orderLen + 1];
			System.arraycopy(orders, 0, retArr, 0, orderLen);
			retArr[orderLen] = _currOrder;
		}
		
		return retArr;
	}
	
	public Order getCurrentOrder()
	{
		return _currOrder;
	}
	
	/**
	 * Re-prices each line of the current order held by AppUtils._currAppState, which must be set,
	 * and drops lines whose item is gone. It loops over a copied array, so removing lines during
	 * the loop is safe.
	 */
	private void updateCurrentOrder()
	{
		AppState st = AppUtils._currAppState;
		Order currOrder = st.getCurrentOrder();
		
		if (currOrder != null)
		{
			OrderedItem[] items = currOrder._orderedItems.values().toArray(new OrderedItem[0]);  
			
			for (int i = 0; i < items.length; i++)
			{				
				if(!st.updateOrderedItem(items[i]))
				{
					st.removeItemFromCurrentOrder(items[i]._itemId);
				}
			}					
		}
	}
	
	/**
	 * Ignored when no current order exists.
	 */
	public synchronized void setOrderCustomerInfo(String name, String phone, String email, String address)
	{
		if (_currOrder != null)
		{
			_currOrder._name = name;
			_currOrder._phone = phone;
			_currOrder._email = email;
			_currOrder._address = address;
		}
	}
	
	/**
	 * Makes sure a customer id exists and is registered, appending a localized message to errMsg
	 * when it is not.
	 */
	private static boolean updateCriticalState(StringBuffer errMsg)
	{
		boolean isOk = true;
		Context context = MyApplication.getAppContext();
		
		if (!regCustomerId())
		{
			errMsg.append(context.getString(AppUtils.getRes("string", "reg_cust_err_msg")) + "\n");
			isOk = false;
		}
		
		return isOk;
	}
	 
	/**
	 * Runs each section fetch in a fixed order and reports progress from 10 to 100. Without a
	 * registered id, only the general info and appearance fetches do anything (regForGCM does
	 * nothing without one), and the method returns false without copying their errors into errMsg.
	 */
	private boolean updateAppState(StringBuffer errMsg)
	{
		boolean retVal = false;
		_lastUpdateTime = new Date().getTime();
		Context context = MyApplication.getAppContext();
		StringBuffer tempErrStr = new StringBuffer();
		// One-element array used as an out-parameter: parsers set loadErr[0] to signal a failure,
		// and any set flag or any error text makes the result false.
		boolean[] loadErr = new boolean[1];
		loadErr[0] = false;
		AppUtils.sendProgressUpdate(10);
		
		if (regForGCM() == false)
		{
			tempErrStr.append(context.getString(AppUtils.getRes("string", "reg_gcm_err_msg")) + "\n");
		}
		
		AppUtils.sendProgressUpdate(20);
		SoapRequest infoReq = SoapUtils.BuildGetGeneralInfoSoapRequest(_lastGenInfoUpdate);
		SoapResponse soapResponse = SoapUtils.SoapCall(infoReq);
		
		if (soapResponse._errMsg != null)
		{
			tempErrStr.append(context.getString(AppUtils.getRes("string", "gen_info_err_msg")) + "\n");
		}
		else if (soapResponse._responseObject != null)
		{
			updateGeneralInfo(soapResponse._responseObject);
		}   
		
		AppUtils.sendProgressUpdate(30);
		soapResponse = SoapUtils.SoapCall(SoapUtils.BuildGetApearenceSoapRequest(_lastAppearenceUpdate));
		
		if (soapResponse._errMsg != null)
		{ 
			tempErrStr.append(context.getString(AppUtils.getRes("string", "apear_err_msg")) + "\n");
		} 
		
		if (soapResponse._responseObject != null)
		{           
			updateApearence(soapResponse._responseObject, loadErr);
		}
		
		if(_idReged)
		{
			// Reports the app version; the response is ignored.
			SoapUtils.SoapCall(SoapUtils.BuildUpdateAppVersionRequest(_customerId));
			AppUtils.sendProgressUpdate(40);
			
			soapResponse = SoapUtils.SoapCall(SoapUtils.BuildGetCustomerLevelPermissionSoapRequest(_customerId));
			
			if (soapResponse._errMsg != null)
			{
				tempErrStr.append(context.getString(AppUtils.getRes("string", "permissions_err_msg")) + "\n");
			}
			else
			{
				// A null response object is treated as an empty permission set.
				updatePermissions(soapResponse._responseObject);
			}
			
			// Fetched after permissions because updatePermissions may reset _lastModelUpdate to 0,
			// which turns this into a full module fetch.
			soapResponse = SoapUtils.SoapCall(SoapUtils.BuildGetModulesByCustomerIdSoapRequest(_customerId, _lastModelUpdate));
			
			if (soapResponse._errMsg != null)
			{ 
				tempErrStr.append(context.getString(AppUtils.getRes("string", "modules_err_msg")) + "\n");
			} 
			else if (soapResponse._responseObject != null)
			{           
				updateModels(soapResponse._responseObject, loadErr);
			}
			
			AppUtils.sendProgressUpdate(50);	
			// Categories load before items, coupons and sales: updateCategories clears those
			// dependents and zeroes their timestamps, and the add helpers need the target
			// categories and items to be present.
			soapResponse = SoapUtils.SoapCall(SoapUtils.BuildCategorySoapRequest(_lastCategoriesUpdate));
			
			if (soapResponse._errMsg != null)
			{
				tempErrStr.append(context.getString(AppUtils.getRes("string", "cat_err_msg")) + "\n");
			}
			else if (soapResponse._responseObject != null)
			{
				updateCategories(soapResponse._responseObject);	
			}
			
			AppUtils.sendProgressUpdate(60);
			soapResponse = SoapUtils.SoapCall(SoapUtils.BuildItemsSoapRequest(null, _lastItemsUpdate));
			
			if (soapResponse._errMsg != null)
			{
				tempErrStr.append(context.getString(AppUtils.getRes("string", "items_err_msg")) + "\n");
			}
			else if (soapResponse._responseObject != null)
			{
				updateItems(soapResponse._responseObject);
			}
			
			AppUtils.sendProgressUpdate(70);
			soapResponse = SoapUtils.SoapCall(SoapUtils.BuildGetCouponsRequest(_customerId, _lastCouponsUpdate));
			
			if (soapResponse._errMsg != null)
			{
				tempErrStr.append(context.getString(AppUtils.getRes("string", "coupons_err_msg")) + "\n");
			}
			else if (soapResponse._responseObject != null)
			{
				updateCoupons(soapResponse._responseObject, loadErr);
			}
			
			// Unlike most sections, the response object is applied even when an error message is
			// also set.
			soapResponse = SoapUtils.SoapCall(SoapUtils.BuildSalesSoapRequest(_lastSalesUpdate));
			
			if (soapResponse._errMsg != null)
			{
				tempErrStr.append(context.getString(AppUtils.getRes("string", "sales_err_msg")) + "\n");
			}
			
			if (soapResponse._responseObject != null)
			{
				updateSales(soapResponse._responseObject);
			}
			
			AppUtils.sendProgressUpdate(80);
			soapResponse = SoapUtils.SoapCall(SoapUtils.BuildMainItemsSoapRequest(_lastMainItemsUpdate));
			
			if (soapResponse._errMsg != null)
			{
				tempErrStr.append(context.getString(AppUtils.getRes("string", "main_items_err_msg")) + "\n");
			}
			
			if (soapResponse._responseObject != null)
			{ 
				updateMainItems(soapResponse._responseObject, loadErr);
			}
			
			AppUtils.sendProgressUpdate(90);
			// Messages are fetched here only on the first sync; later fetches go through the
			// public updateMessages().
			if (_lastMessagesUpdate == 0) // First time updating messages
			{
				soapResponse = SoapUtils.SoapCall(SoapUtils.BuildMessagesSoapRequest(getCustomerId(), _lastMessagesUpdate));

				if (soapResponse._errMsg != null)
				{
					tempErrStr.append(context.getString(AppUtils.getRes("string", "messages_msg")) + "\n");
				}

				if (soapResponse._responseObject != null)
				{
					updateMessages(soapResponse._responseObject);
				}
			}
			
			// Drop favorites and ordered items whose items/sales/coupons no longer exist
			updateFavoriteItems();
			updateFavoriteCoupons();
			updateFavoriteSales();
			updateCurrentOrder();
			// Runs last so it filters the module list that was just loaded, using the permissions
			// that were just loaded.
			usePermissions();
			errMsg.append(tempErrStr);
			AppUtils.sendProgressUpdate(100);
			
			if (tempErrStr.length() > 0)
			{
				loadErr[0] = true;
			}
			
			retVal = !loadErr[0];
		}
		
		return retVal;
	}
	
	/**
	 * Cleared first, so an empty response leaves _genInfo null; the timestamp advances only when
	 * data arrived.
	 */
	private void updateGeneralInfo(SoapObject response)
	{
		_genInfo = null;
		
		if (response.getPropertyCount() != 0)
		{
			_genInfo = GeneralInfo.instantiateFromSoapObject(response);
			_lastGenInfoUpdate = new Date().getTime();
		}

	}        
	
	/**
	 * Deletes the background images of all current modules and drops them before parsing, so an
	 * empty response leaves _models null. The list is sorted with Model's natural order. The
	 * timestamp advances only when no parse error is flagged, so a failed parse is fetched again
	 * next time.
	 */
	private void updateModels(SoapObject arrObject, boolean[] loadErr)
	{
		if (_models != null)
		{
			for (int i = 0; i < _models.length; i++)
			{
				SavedImages.deleteImage(_models[i]._backGroundImageId);
			}
			
			_models = null;
		}
		
		if (arrObject.getPropertyCount() != 0)
		{
			_numOfRemovedModules = 0;
			_models = new Model[arrObject.getPropertyCount()];
			
			for (int i = 0; i < arrObject.getPropertyCount(); i++)
			{
				_models[i] = Model.instantiateFromSoapObject((SoapObject)arrObject.getProperty(i), loadErr);
			}
			
			Arrays.sort(_models);
			
			if (loadErr[0] == false)
			{
				_lastModelUpdate = new Date().getTime();
			}
		}
	}
	
	/**
	 * Cleared first, so an empty response leaves _mainItems null; the timestamp advances only when
	 * parsing flagged no error.
	 */
	private void updateMainItems(SoapObject arrObject, boolean[] loadErr)
	{
		_mainItems = null;
		
		if (arrObject.getPropertyCount() != 0)
		{
			_mainItems = new MainItem[arrObject.getPropertyCount()];

			for (int i = 0; i < arrObject.getPropertyCount(); i++)
			{    
				_mainItems[i] = MainItem.instantiateFromSoapObject((SoapObject)arrObject.getProperty(i), loadErr);
			}
			
			if (loadErr[0] == false)
			{
				_lastMainItemsUpdate = new Date().getTime();
			}
		}
	}
	
	/**
	 * Builds the new set, skipping entries that fail to parse. When it differs from the current
	 * set, the map is replaced and _lastModelUpdate is zeroed to force a full module reload.
	 */
	private boolean updatePermissions(SoapObject arrObject) 
	{
		boolean retVal = false;
		HashMap<Integer, Permission> permissions = new HashMap<Integer, Permission>();
		if (arrObject != null)
		{  
			for (int i = 0; i < arrObject.getPropertyCount(); i++)
			{    
				Permission perm = Permission.instantiateFromSoapObject((SoapObject)arrObject.getProperty(i));
				
				if (perm != null)
				{
					permissions.put(perm._id, perm);
				}
			}
		}
		
		if (BLUtils.comparePermissions(_permissions, permissions) == false)
		{
			retVal = true;
			_lastModelUpdate = 0;
			_permissions.clear();
			_permissions = permissions;
		}
		 
		return retVal;     
	} 
	
	/**
	 * Keeps modules with id 1 or 11 only when permission 1 is held, and id 5 only when permission
	 * 2 is held; all others are always kept. Dropped modules have their images deleted and are
	 * counted. For example, ids {1, 5, 7} with only permission 2 keeps 5 and 7 and adds 1 to the
	 * count.
	 */
	private void usePermissions()   
	{ 
		ArrayList<Model> modules = new ArrayList<Model>();
		
		if (_models != null)
		{
			for (int i = 0; i < _models.length; i++)
			{
				if (_models[i]._id == 1 || _models[i]._id == 11)
				{
					if (BLUtils.hasPermission(1) == true)
					{
						modules.add(_models[i]);
					}
					else
					{
						SavedImages.deleteImage(_models[i]._backGroundImageId);
						_numOfRemovedModules++;
					}
				}
				else if (_models[i]._id == 5)
				{
					if (BLUtils.hasPermission(2) == true)
					{
						modules.add(_models[i]);
					}
					else
					{
						SavedImages.deleteImage(_models[i]._backGroundImageId);
						_numOfRemovedModules++;
					}
				}
				else
				{
					modules.add(_models[i]);
				}
			}
			 
			_models = modules.toArray(new Model[0]);
			Arrays.sort(_models);
		}
	}
	
	/**
	 * Always replaces _appearence, even for a null response. The timestamp advances only for a
	 * non-empty response that parsed without error. loadErr may be null only when response is
	 * null.
	 */
	private void updateApearence(SoapObject response, boolean[] loadErr)
	{
		_appearence = Apearence.instantiateFromSoapObject(response, loadErr);
		
		if (response != null && response.getPropertyCount() > 0 && loadErr[0] == false)
		{
			_lastAppearenceUpdate =  new Date().getTime();
		}
	}
	
	/**
	 * Keys messages by _date, so a later message with the same date overwrites an earlier one; a
	 * null array is a no-op.
	 */
	@SuppressLint("UseSparseArrays")
	public static void addMessagesToHash(Message[] arr, HashMap<Long, Message> hash)
	{
		if (arr != null)
		{
			for (int i = 0 ; i < arr.length; i++)
			{
				hash.put(arr[i]._date, arr[i]);
			}
		}
	}
	
	/**
	 * The first fetch discards any cached messages. The timestamp is set before parsing, so it
	 * advances even for an empty response. Returns true when any message was parsed, even if all
	 * were duplicates.
	 */
	private boolean updateMessages(final SoapObject response)
	{
		boolean retVal = false;
		
		if (_lastMessagesUpdate == 0)
		{
			_messages = null;
		}
		
		_lastMessagesUpdate =  new Date().getTime();
		
		if (response.getPropertyCount() > 0)
		{
			Message[] messages = new Message[response.getPropertyCount()];
			
			for (int i = 0 ; i < messages.length; i++)
			{
				messages[i] = Message.instantiateFromSoapObject((SoapObject)response.getProperty(i));
			}
			
			appendToMessagesArr(messages);
			retVal = true;
		}
		
		return retVal;
	}
	
	/**
	 * Drops incoming messages whose date is already cached or already seen earlier in the batch,
	 * sorts the rest, and appends them after the existing ones, keeping the existing order. For
	 * example, cached dates {100, 200} and incoming {200, 300, 300} appends one message dated 300.
	 */
	private void appendToMessagesArr(Message[] arr)
	{
		if (arr != null)
		{
			HashMap<Long, Message> currMsgHash = new HashMap<Long, Message>();
			HashMap<Long, Message> newMsgHash = new HashMap<Long, Message>();
			
			addMessagesToHash(_messages, currMsgHash);
			
			for (int i = 0; i<arr.length; i++) 
			{
				if(currMsgHash.get(arr[i]._date) == null && newMsgHash.get(arr[i]._date) == null)
				{
					newMsgHash.put(arr[i]._date, arr[i]);
				}
			}
			
			if (newMsgHash.size() != 0)
			{
				Message[] newArr = newMsgHash.values().toArray(new Message[0]);
				Arrays.sort(newArr);
				
				if (_messages != null)
				{
					Message[] tempArr = new Message[_messages.length + newArr.length];
					System.arraycopy(_messages, 0, tempArr, 0, _messages.length);
					System.arraycopy(newArr, 0, tempArr, _messages.length, newArr.length);
					_messages = tempArr;
				}
				else
				{
					_messages = newArr;
				}
			}
		}
	}
	
	/**
	 * Replaces the whole category tree. Removing each category cascades to its items, coupons and
	 * sales. Ids of children already removed by recursion simply find nothing. An empty response
	 * leaves no categories and does not advance the timestamp.
	 */
	private void updateCategories(SoapObject arrObject)
	{
		// 1. Delete all categories
		Integer[] catIds = getCategoryIds();
		
		if (catIds != null)
		{
			for (Integer catId : catIds)
			{
				removeCategory(catId);
			}
		}
		
		// 2. Force a full reload of items, coupons and sales
		_lastItemsUpdate = 0;
		_lastCouponsUpdate = 0;
		_lastSalesUpdate = 0;
		
		if (arrObject.getPropertyCount() != 0)
		{
			for (int i = 0; i < arrObject.getPropertyCount(); i++)
			{
				Category cat = Category.instantiateFromSoapObject((SoapObject)arrObject.getProperty(i));
				addCategory(cat);
			}
	
			_lastCategoriesUpdate = new Date().getTime();
		}
	}
	
	/**
	 * Incremental: each received item replaces any cached copy, and blocked items end up removed.
	 * removeItem deletes the item's coupon and detaches it from its sale, so the coupon and sale
	 * timestamps are zeroed to refetch and relink them. Items whose category is missing are
	 * dropped by addItem.
	 */
	private void updateItems(SoapObject arrObject)
	{
		if (arrObject.getPropertyCount() != 0)
		{
			_lastCouponsUpdate = 0;
			_lastSalesUpdate = 0;
			
			for (int i = 0; i < arrObject.getPropertyCount(); i++)
			{
				Item item = Item.instantiateFromSoapObject((SoapObject)arrObject.getProperty(i));
				removeItem(item._id); // Delete if it already exists
				
				if (item._blocked == false)
				{
					addItem(item); // Add only if item is unblocked
				}
			}
			
			_lastItemsUpdate = new Date().getTime();
		}
	}
	
	/**
	 * Full replacement; addCoupon skips any coupon whose category or item is not present, so
	 * categories and items must be loaded first.
	 */
	@SuppressLint("UseSparseArrays") private void updateCoupons(SoapObject arrObject, boolean[] loadErr)
	{
		// 1. Delete all coupons
		Integer[] couponIds = getCouponIds();
		
		if (couponIds != null)
		{
			for (Integer couponId : couponIds)
			{
				removeCoupon(couponId);
			}
		}
		
		// 2. Add all the coupons that we have gotten from server
		if (arrObject.getPropertyCount() != 0)
		{
			// Now bring all the updated coupons and their properties
			for (int i = 0; i < arrObject.getPropertyCount(); i++)
			{
				Coupon coupon = Coupon.instantiateFromSoapObject((SoapObject)arrObject.getProperty(i), loadErr);
				addCoupon(coupon);
			}

			_lastCouponsUpdate = new Date().getTime(); 
		}
	}
	
	/**
	 * Full replacement; a sale whose category is missing is skipped, and items that are missing
	 * are simply not linked.
	 */
	@SuppressLint("UseSparseArrays") private void updateSales(SoapObject arrObject)
	{
		// 1. Delete all sales
		Integer[] saleIds = getSaleIds();
		
		if (saleIds != null)
		{
			for (Integer saleId : saleIds)
			{
				removeSale(saleId);
			}
		}
		
		if (arrObject.getPropertyCount() != 0)
		{
			// Now bring all the updated sales and their properties
			for (int i = 0; i < arrObject.getPropertyCount(); i++)
			{
				Sale sale = Sale.instantiateFromSoapObject((SoapObject)arrObject.getProperty(i));
				addSale(sale);
			}

			_lastSalesUpdate = new Date().getTime();
		}
	}
	
	/**
	 * Inserts or replaces orders by date, skipping entries that fail to parse; the current order
	 * is not touched.
	 */
	private void updateOrders(SoapObject arrObject)
	{
		if (arrObject.getPropertyCount() != 0)
		{
			for (int i = 0; i < arrObject.getPropertyCount(); i++)
			{
				Order ord = Order.instantiateFromSoapObject((SoapObject)arrObject.getProperty(i));

				if (ord != null)
				{
					_orders.put(ord._date, ord);
				}
			}
		}
	}
	
	// Array overloads used by updateItems(Category[], Item[], Coupon[], Sale[])
	private void updateCategories(Category[] items)
	{
		// 1. Delete all categories
		Integer[] catIds = getCategoryIds();
		
		if (catIds != null)
		{
			for (Integer catId : catIds)
			{
				removeCategory(catId);
			}
		}
		
		// 2. Add the new categories
		if (items != null && items.length != 0)
		{
			for (int i = 0; i < items.length; i++)
			{
				addCategory(items[i]);
			}

			_lastCategoriesUpdate = new Date().getTime();
		}		
	}
	
	/**
	 * Unlike the SoapObject version, it does not zero the coupon and sale timestamps; its caller
	 * passes coupons and sales in the same call.
	 */
	private void updateItems(Item[] items)
	{
		if (items != null && items.length != 0)
		{
			for (int i = 0; i < items.length; i++)
			{
				Item item = items[i];
				removeItem(item._id); // Delete if it already exists
				
				if (item._blocked == false)
				{
					addItem(item); // Add only if item is unblocked
				}
			}
			
			_lastItemsUpdate = new Date().getTime();
		}		
	}
	
	private void updateSales(Sale[] sales)
	{
		Integer[] saleIds = getSaleIds();
		
		if (saleIds != null)
		{
			for (Integer saleId : saleIds)
			{
				removeSale(saleId);
			}
		}
		
		if (sales != null && sales.length != 0)
		{
			for (int i = 0; i < sales.length; i++)
			{
				addSale(sales[i]);
			}
			
			_lastSalesUpdate = new Date().getTime();
		}		
	}
	
	private void updateCoupons(Coupon[] coupons)
	{
		// 1. Delete all coupons
		Integer[] couponIds = getCouponIds();
		
		if (couponIds != null)
		{
			for (Integer couponId : couponIds)
			{
				removeCoupon(couponId);
			}
		}
		
		// 2. Add all the given coupons
		if (coupons != null && coupons.length != 0)
		{
			for (int i = 0; i < coupons.length; i++)
			{
				addCoupon(coupons[i]);
			}

			_lastCouponsUpdate = new Date().getTime();
		}		
	}
	
	/**
	 * Tries to get a push token for the server's project id, then asks the server for a new
	 * customer id, sending a null token when none was obtained. Returns null on any failure.
	 */
	private static String getNewCustomerId()
	{
		String retVal = null;
		Context context = MyApplication.getAppContext();
		String projectId = getProjectId();
		String gcmId = null;
		
		if (projectId != null)
		{
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			
			try
			{
				gcmId = gcm.register(projectId);
			}
			catch (IOException e)
			{
				gcmId = null;
			}
		}
		
		SoapResponse resp = SoapUtils.SoapCall(SoapUtils.BuildNewCustomerIdSoapRequest(gcmId));
		
		if (resp._errMsg == null && resp._responsePrimitive != null)
		{
			retVal = (String)resp._responsePrimitive.getValue();
		}
		
		return retVal;
	}
	
	/**
	 * Two steps, each retried on later calls until it succeeds: obtain an id when none exists,
	 * then register it when not yet registered. Returns the registration state.
	 */
	private static boolean regCustomerId() 
	{
		if (_customerId == null)
		{
			_customerId = getNewCustomerId();
		} 

		if (_customerId != null && _idReged == false)
		{
			_idReged = regId(_customerId);
		}

		return _idReged;
	}

	/**
	 * Needs Play Services and a registered customer id. The project id is fetched on every call,
	 * and a change discards the old token and its registration. Once the token is registered, no
	 * further registration calls are made. A null token makes regGCMId return false, so
	 * registration is retried on the next sync.
	 */
	private boolean regForGCM()
	{
		boolean retVal = false;
		Context context = MyApplication.getAppContext();

		int errCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

		if (errCode == ConnectionResult.SUCCESS && _idReged)
		{
			String newProjectId = getProjectId();

			if (newProjectId != null && !newProjectId.equals(_projectId)) // Project ID changed or first time registering
			{
				_projectId = newProjectId;
				_gcmId = null;
				_gcmIdReged = false;
			}

			if (_projectId != null)
			{
				if (_gcmIdReged == true)
				{
					retVal = true;
				}
				else
				{
					if (_gcmId == null)
					{
						GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

						try
						{
							_gcmId = gcm.register(_projectId);
						}
						catch (IOException e)
						{
							_gcmId = null;
						}
					}

					_gcmIdReged = regGCMId(_customerId, _gcmId);
					retVal = _gcmIdReged;
				}
			}
		}

		return retVal;
	}

	/**
	 * True only when the server answers the primitive "true".
	 */
	private static boolean regId(String customerId)
	{
		SoapResponse resp = SoapUtils.SoapCall(SoapUtils.BuildRegCustomerIdSoapRequest(customerId));
		
		if (resp._errMsg == null && resp._responsePrimitive != null)
		{
			if (((String)resp._responsePrimitive.getValue()).equals("true"))
			{
				return true; 
			}
		}
		
		return false;
	}

	/**
	 * Returns null on a transport error or a non-primitive response.
	 */
	private static String getProjectId()
	{
		String retVal = null;
		SoapResponse resp = SoapUtils.SoapCall(SoapUtils.BuildGetProjectIdSoapRequest());

		if (resp._errMsg == null && resp._responsePrimitive != null)
		{
			retVal = (String)resp._responsePrimitive.getValue();
		}

		return retVal;
	}
	
	/**
	 * Skips the call and returns false when either id is null.
	 */
	private static boolean regGCMId(String customerId, String gcmId)
	{
		boolean retVal = false;
		
		if (customerId != null && gcmId != null)
		{
			SoapResponse resp = SoapUtils.SoapCall(SoapUtils.BuildRegGCMIdSoapRequest(customerId, gcmId));
			
			if (resp._errMsg == null && resp._responsePrimitive != null)
			{
				if (((String)resp._responsePrimitive.getValue()).equals("true"))
				{
					retVal =  true;
				}
			}
		}

		return retVal;
	}
	
	/**
	 * Iterates over a copied array so removing entries is safe; drops favorites whose item is no
	 * longer in the catalog.
	 */
	private void updateFavoriteItems()
	{
		if (_favoriteItems != null)
		{
			FavoriteItem[] favItemsArr = _favoriteItems.values().toArray(new FavoriteItem[0]);
			
			for (int i = 0; i < favItemsArr.length; i++)
			{
				if (_items.containsKey(favItemsArr[i]._itemId) == false)
				{
					_favoriteItems.remove(favItemsArr[i]._itemId);
				}
			}
		}
	}
	
	private void updateFavoriteCoupons()
	{
		if (_favoriteCoupons != null)
		{
			FavoriteCoupon[] favCouponsArr = _favoriteCoupons.values().toArray(new FavoriteCoupon[0]);
			
			for (int i = 0; i < favCouponsArr.length; i++)
			{
				if (_coupons.containsKey(favCouponsArr[i]._couponId) == false)
				{
					_favoriteCoupons.remove(favCouponsArr[i]._couponId);
				}
			}
		}
	}
	
	private void updateFavoriteSales()
	{
		if (_favoriteSales != null)
		{
			FavoriteSale[] favSalesArr = _favoriteSales.values().toArray(new FavoriteSale[0]);
			
			for (int i = 0; i < favSalesArr.length; i++)
			{
				if (_sales.containsKey(favSalesArr[i]._saleId) == false)
				{
					_favoriteSales.remove(favSalesArr[i]._saleId);
				}
			}
		}
	}
	
	/**
	 * The first category with a given id wins; a duplicate returns false. The parent's _children
	 * map is not updated here.
	 */
	private boolean addCategory(Category cat)
	{
		boolean retVal = false;
		
		if (!_categories.containsKey(cat._id))
		{
			_categories.put(cat._id, cat);
			retVal = true;
		}
		
		return retVal;
	}
	
	/**
	 * Cascades in order: children recursively, the link in the parent's _children, the category's
	 * items, its coupon and its sale, then the category itself. The child ids are copied first
	 * because each child's removal deletes itself from this category's _children while the loop
	 * runs.
	 */
	private void removeCategory(int catId)
	{
		Category cat = _categories.get(catId);
		
		if (cat != null)
		{
			// Delete all children (recursively)
			Integer[] children = cat._children.keySet().toArray(new Integer[0]);
			
			for (Integer childId : children)
			{
				removeCategory(childId);
			}
			
			// Delete ourselves from our parent's tree
			Category parent = _categories.get(cat._parent);
			
			if (parent != null)
			{
				parent._children.remove(cat._id);
			}
			
			// Delete all items belonging to us
			Integer[] items = cat._itemIds.keySet().toArray(new Integer[0]);
			
			for (Integer itemId : items)
			{
				removeItem(itemId);
			}
			
			// Delete the coupon associated to us
			if (cat._couponId > 0)
			{
				removeCoupon(cat._couponId);
			}
			
			// Delete the sale associated to us
			if (cat._saleId > 0)
			{
				removeSale(cat._saleId);
			}
			
			_categories.remove(cat._id);
		}
	}
	
	/**
	 * Rejected when the item's category is absent. _itemIds is used as a set, so each id is stored
	 * with a null value.
	 */
	private boolean addItem(Item item)
	{
		boolean retVal = false;
		
		if (!_items.containsKey(item._id))
		{
			Category cat = _categories.get(item._categoryId);
			
			if (cat != null)
			{
				cat._itemIds.put(item._id, null);
				_items.put(item._id, item);
				retVal = true;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Unlinks the item from its category, deletes the item's coupon outright, and detaches the
	 * item from its sale while keeping the sale itself.
	 */
	private void removeItem(int itemId)
	{
		Item item = _items.get(itemId);
		
		if (item != null)
		{
			// Update category
			Category cat = _categories.get(item._categoryId);
			
			if (cat != null)
			{
				cat._itemIds.remove(item._id); 
			}
			
			// Delete coupon for this item
			if (item._couponId > 0)
			{
				removeCoupon(item._couponId);
			}
			
			// Detach this item from its sale
			if (item._saleId > 0)
			{
				Sale sale = _sales.get(item._saleId);
				
				if (sale != null)
				{
					sale._itemIds.remove(item._id);
				}
			}
			
			_items.remove(item._id);
		}
	}
	
	/**
	 * A sale tied to a category is rejected when that category is absent. Items are linked only
	 * when present, and a duplicate sale id returns false.
	 */
	private boolean addSale(Sale sale)
	{
		boolean retVal = false;
		
		if (!_sales.containsKey(sale._id))
		{
			// Update category/item that are a part of this sale
			if (sale._categoryId > 0)
			{
				Category cat = _categories.get(sale._categoryId);
				
				if (cat == null)
				{
					return retVal;
				}
				
				cat._saleId = sale._id;
			}
			
			if (sale._itemIds.size() > 0)
			{
				Set<Integer> saleItems = sale._itemIds.keySet();
				
				for (int itemId : saleItems)
				{
					Item item = _items.get(itemId);
					
					if (item != null)
					{
						item._saleId = sale._id;
					}
				}
			}
			
			_sales.put(sale._id, sale);
			retVal = true;
		}
		
		return retVal;
	}
	
	/**
	 * Clears the _saleId back-references on the category and items; any that are no longer present
	 * are skipped.
	 */
	private void removeSale(int saleId)
	{
		Sale sale = _sales.get(saleId);
		
		if (sale != null)
		{
			// Update category and items that are in this sale
			Category cat = _categories.get(sale._categoryId);
			
			if (cat != null)
			{
				cat._saleId = 0;
			}
			
			Set<Integer> saleItems = sale._itemIds.keySet();
			
			for (int itemId : saleItems)
			{
				Item item = _items.get(itemId);
				
				if (item != null)
				{
					item._saleId = 0;
				}
			}
			
			_sales.remove(sale._id);
		}
	}

	/**
	 * Links the coupon to its owning category and/or item; a duplicate id returns false.
	 */
	private boolean addCoupon(Coupon coupon)
	{
		boolean retVal = false;
		
		if (!_coupons.containsKey(coupon._id))
		{
			// Update category/item that own this coupon
			if (coupon._categoryId > 0)
			{
				Category cat = _categories.get(coupon._categoryId);
				
				if (cat == null)
				{
					return retVal;
				}
				
				cat._couponId = coupon._id;
			}
			
			if (coupon._itemId > 0)
			{
				Item item = _items.get(coupon._itemId);
				
				if (item == null)
				{
					return retVal;
				}
				
				item._couponId = coupon._id;
			}
			
			_coupons.put(coupon._id, coupon);
			retVal = true;
		}
		
		return retVal;
	}
	
	/**
	 * Clears the owners' _couponId back-references, then removes the coupon; an unknown id is a
	 * no-op.
	 */
	private void removeCoupon(Integer couponId)
	{
		Coupon coupon = _coupons.get(couponId);
		
		if (coupon != null)
		{
			// Update category/item that own this coupon
			if (coupon._categoryId > 0)
			{
				Category cat = _categories.get(coupon._categoryId);
				
				if (cat != null)
				{
					cat._couponId = 0;
				}
			}
			
			if (coupon._itemId > 0)
			{
				Item item = _items.get(coupon._itemId);
				
				if (item != null)
				{
					item._couponId = 0;
				}
			}
			
			_coupons.remove(couponId);
		}
	}
}
