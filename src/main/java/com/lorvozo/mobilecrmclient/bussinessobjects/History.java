/*
 * Collects ids of viewed items, sales and messages, then uploads them as one batch on a background
 * thread. The add methods append to three lists under the object's lock. updateHistory starts at
 * most one upload thread at a time. That thread drains each list through its get method and passes
 * the arrays and the current time to SoapUtils.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import com.lorvozo.mobilecrmclient.AppUtils;
import com.lorvozo.mobilecrmclient.soap.SoapRequest;
import com.lorvozo.mobilecrmclient.soap.SoapUtils;

import java.util.ArrayList;
import java.util.Date;

public class History {  
  private ArrayList<Integer> _items;
  private ArrayList<Integer> _sales;
  private ArrayList<Integer> _messages;
  private Thread _thread;
  public History(){  
    _items = new ArrayList<Integer>();
    _sales = new ArrayList<Integer>();
    _messages = new ArrayList<Integer>();
  }
  
  /**
   * The get methods drain their list: they return the collected ids and empty the list, so each id
   * is sent once. An empty list yields null, not an empty array.
   */
  public synchronized int[] getItems(){
    int[] res = listToArray(_items);
    _items.clear();
    return res;
  }
  
  public synchronized int[] getSales(){
    int[] res = listToArray(_sales);
    _sales.clear();
    return res;
  }
  
  public synchronized int[] getMessages(){
    int[] res = listToArray(_messages);
    _messages.clear();
    return res;
  }
  
  
  public synchronized void addItem(int itemId){
    _items.add(itemId);
  }
  
  public synchronized void addSale(int saleId){
    _sales.add(saleId);
  }
  
  public synchronized void addMessage(int messageId){
    _messages.add(messageId);
  }
  
  public synchronized void updateHistory(){
    if(_thread == null){
      _thread = new Thread(new Runnable() {
        
        @Override
        public void run() {
          String customerId = AppUtils._currAppState.getCustomerId();
          // Without a customer id nothing is drained, so the ids stay queued for a later call.
          if(customerId !=null){
            long date = new Date().getTime();
            int[] items = getItems();
            int[] sales = getSales();
            int[] messages = getMessages();
            SoapRequest req = SoapUtils.BuildAddCustomerHistorySoapRequest(customerId, date, items, sales, messages);
            SoapUtils.SoapCall(req);
          }
          // Clearing _thread under the same lock lets the next updateHistory start a new upload. A
          // call made while an upload runs does nothing.
          synchronized (History.this) { _thread = null; }
        }
      });
      _thread.start();      
    }
  }
  
  private static int[] listToArray(ArrayList<Integer> list){
    int[] arr = null;
    // An empty list gives null; for example, [4, 9] gives {4, 9}.
    if(list.size() == 0){
      arr=null;
    }
    else {
      arr = new int[list.size()];
      for(int i=0; i<arr.length; i++){
        arr[i]=list.get(i);
      }
    }
    return arr;
  }
}
