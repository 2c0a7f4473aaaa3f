/*
 * Favorite entry naming a coupon by _couponId, ordered by date added.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

public class FavoriteCoupon extends Favorite {
  private static final long serialVersionUID = 1L;
  public int _couponId;
}
