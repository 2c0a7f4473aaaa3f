/*
 * Favorite entry naming a sale by _saleId, ordered by date added.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

public class FavoriteSale extends Favorite{

  private static final long serialVersionUID = 1L;

  public int _saleId;
}
