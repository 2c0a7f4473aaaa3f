/*
 * Shared base for saved favorites. Sorting puts the earliest-added first, because compareTo orders
 * by _dateAdded ascending.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import java.io.Serializable;

public abstract class Favorite implements Serializable, Comparable<Favorite> {
  
  private static final long serialVersionUID = 1L;
  
  public long _dateAdded;

  @Override
  public int compareTo(Favorite favItem) {
    // A null argument leaves res at 1, so this compares greater than null.
    int res = 1;
    if(favItem != null) {
      if(_dateAdded<favItem._dateAdded)
        res = -1;
      else if(_dateAdded<=favItem._dateAdded)
        res = 0;      
    }
    return res;
  }

}
