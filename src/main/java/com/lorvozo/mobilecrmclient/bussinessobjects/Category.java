/*
 * Represents a catalog category read from a SOAP object: its id, name, parent id, image id,
 * background color, and the ids of its child categories. Categories are ordered by numeric id
 * through compareTo. Child ids are stored as keys of a HashMap whose values are left null.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import android.annotation.SuppressLint;
import android.graphics.Color;

import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

@SuppressLint("UseSparseArrays")
public class Category implements Serializable, Comparable<Category>{

	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Used as a set of ids: only the keys matter, and the values put here are always null.
	 */
	public HashMap<Integer, ?> _children = new HashMap<Integer, Object>();
	public int _color;
	public int _couponId;
	public int _id;
	public int _imageId;
	/**
	 * instantiateFromSoapObject never adds to this map, so it is empty after parsing.
	 */
	public HashMap<Integer, ?> _itemIds = new HashMap<Integer, Object>();
	public String _name;
	public int _parent;
	public int _saleId;
	
	public static Category instantiateFromSoapObject(SoapObject response){
		
		Category cat = null;
		
		if(response != null){
			cat = new Category();
			
			cat._id = SoapResponse.getValueAsInt(response, "Id");
			cat._name = SoapResponse.getValueAsString(response, "Name");
			cat._parent = SoapResponse.getValueAsInt(response, "Parent");
			cat._imageId = SoapResponse.getValueAsInt(response, "ImageId");
	        cat._color =  getColor(SoapResponse.getValueAsString(response, "BackgroundColor"), Color.WHITE);
				       			
			//Process children IDs
	        SoapObject children = SoapResponse.getValueAsSoapObject(response, "Children");
	        
			// Each child entry is read as a nested SoapObject. Only ids above zero are kept, and a
			// repeated id collapses into a single key.
			if(children != null && children.getPropertyCount() > 0){
				for (int i = 0; i < children.getPropertyCount(); i++) {
	    			//Add child ID to the map
	    			int childId = SoapResponse.getValueAsInt((SoapObject)children.getProperty(i), "Id");
	    			if( childId > 0)
	    				cat._children.put( childId , null);
	    		}
			}
				        
		}
		
		return cat;
	}
	
	@Override
	public int compareTo(Category another) {
	       // Compares by id alone, so two categories with equal ids compare as 0 whatever their
	       // names. A null argument returns 1.
	       int res = 1;
	       
	       if(another != null){
		       if(this._id < another._id)
		            res =  -1;
		       else
		    	   if(this._id > another._id)
		    		   res =  1;
	    		   else
	    			   res = 0;
	       }    
	               
	       return res;
	}
	
	public static String GetSoapName(){
		return "Category";
	}
	
	/**
	 * Uses the same parsing as Apearence.getColor: '#' is prefixed, and a null or unparsable
	 * string returns the default.
	 */
	public static int getColor(String colorStr, int defualt) {
		int color = defualt;
		if (colorStr != null) {
			try {
				color = Color.parseColor("#" + colorStr);
			} catch (IllegalArgumentException e) {}
		}

		return color;		
	}	
		
}
