/*
 * Loads typefaces from the app assets at fonts/<name>.ttf and keeps each in a shared map keyed by
 * the lowercased name, so each file is read once. getInstance must run before loadTypeface,
 * because it creates that map.
 */
package ru.calbeto.maximaclient.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

import ru.calbeto.util.log.LogUtils;

public class FontCache {

	private static FontCache instance = null;
	
	private static HashMap<String, Typeface> typefaces = null;
	
	public static FontCache getInstance()
	{
		synchronized (FontCache.class) {
			if (instance == null) {
				instance = new FontCache();
				typefaces = new HashMap<String, Typeface>();
			}
		}
		return instance;
	}
	
	public Typeface loadTypeface(Context context, String name)
	{
		try {
			// Lowercasing makes "Roboto" and "roboto" share one cache entry and one asset path.
			name = name.toLowerCase();
			
			synchronized (FontCache.class) {
				if (!typefaces.containsKey(name))
				{
					Typeface typeface = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/" + name + ".ttf");
					typefaces.put(name, typeface);
					return typeface;
				}
				else
					return typefaces.get(name);
			}
		} catch (Exception e) {
			// A null name or a missing asset ends here with null; nothing is cached, so a later
			// call tries again.
			LogUtils.logError(e);
			return null;
		}
	}
}
