/*
 * Favorite entry naming an item by _itemId, ordered by date added.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

public class FavoriteItem extends Favorite {
  
  private static final long serialVersionUID = 1L;
  public int _itemId;
}
