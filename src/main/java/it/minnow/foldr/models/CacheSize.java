/*
 * Lists the cache size limits in bytes, from no limit down to disabled, and maps between a byte
 * count, its display text and the constant. Display text is computed once per constant and cached.
 * Both reverse lookups fall back to CACHE_SIZE_DISABLED when nothing matches.
 */
package it.minnow.foldr.models;

import android.content.Context;

import it.minnow.foldr.R;
import it.minnow.foldr.utils.FileUtils;
import it.minnow.foldr.utils.Humaniser;

public enum CacheSize {

	/**
	 * Long.MAX_VALUE marks no limit, and getStringValue shows it with R.string.NO_LIMIT rather
	 * than as a byte count.
	 */
	CACHE_SIZE_NO_LIMIT (Long.MAX_VALUE),
	CACHE_SIZE_2_5GB (FileUtils.gbValueToBytes(2.5f)),
	CACHE_SIZE_2GB (FileUtils.gbValueToBytes(2.0f)),
	CACHE_SIZE_1_5GB (FileUtils.gbValueToBytes(1.5f)),
	CACHE_SIZE_1GB (FileUtils.gbValueToBytes(1.0f)),
	CACHE_SIZE_500MB (FileUtils.gbValueToBytes(0.5f)),
    CACHE_SIZE_DISABLED (0);

	////////////////////////////////////////////////////////////////////////////////
	// 
	// PROPERTIES
	//
	////////////////////////////////////////////////////////////////////////////////


    private final long cacheSize;
    /**
     * Cached display text, set on the first getStringValue call and kept for the constant's
     * lifetime, whatever Context later calls pass in.
     */
    private String stringValue = null;

	////////////////////////////////////////////////////////////////////////////////
	// 
	// CONSTRUCTOR
	//
	////////////////////////////////////////////////////////////////////////////////
	
    private CacheSize(long cacheSize) {
    	this.cacheSize = cacheSize;
    }

    ////////////////////////////////////////////////////////////////////////////////
	// 
	// GETTERS/SETTERS
	//
	////////////////////////////////////////////////////////////////////////////////

    public long getCacheSize() {
    	return cacheSize;
    }

	public String getStringValue(Context context) {
		if (stringValue==null) {
			// The two edge sizes, 0 and Long.MAX_VALUE, get fixed strings. Every other size is
			// formatted from its byte count.
			if (this == CACHE_SIZE_DISABLED) {
				stringValue = context.getString(R.string.CACHE_DISABLED);
			} else if (this == CACHE_SIZE_NO_LIMIT) {
				stringValue = context.getString(R.string.NO_LIMIT);
			} else {
				stringValue = Humaniser.stringForBytes(context, cacheSize, true);
			}
		}
    	return stringValue;
    }

    ////////////////////////////////////////////////////////////////////////////////
	// 
	// STATICS
	//
	////////////////////////////////////////////////////////////////////////////////

	public static CacheSize getEnumFromCacheSize(long cacheSize) {
		CacheSize[] sizes = values();
		for (CacheSize s : sizes) {
			if (s.getCacheSize()==cacheSize) {
				return s;
			}
		}
		// Any byte count not exactly equal to a listed size maps to CACHE_SIZE_DISABLED, not to no
		// limit.
		return CacheSize.CACHE_SIZE_DISABLED;
	}

	public static CacheSize getEnumFromDescription(Context context, String description) {
		CacheSize[] sizes = values();
		for (CacheSize s : sizes) {
			// description must be non-null, and matching fills each visited constant's display
			// cache as a side effect.
			if (description.equals(s.getStringValue(context))) {
				return s;
			}
		}
		return CacheSize.CACHE_SIZE_DISABLED;
	}
	
}
