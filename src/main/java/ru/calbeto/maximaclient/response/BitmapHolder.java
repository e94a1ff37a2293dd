/*
 * Wraps a single Bitmap in a mutable holder object.
 */
package ru.calbeto.maximaclient.response;

import android.graphics.Bitmap;

/**
 * Обертка для Bitmap
 */
public class BitmapHolder {

	public Bitmap bitmap;

	public BitmapHolder(Bitmap bitmap) {
		super();
		this.bitmap = bitmap;
	}
	
	/**
	 * A plain cast: null comes back as null, and any other type throws ClassCastException.
	 */
	public static BitmapHolder cast(Object result){
		BitmapHolder res = (BitmapHolder) result;
		return res;
	}

}
