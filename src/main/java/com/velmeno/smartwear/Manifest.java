/*
 * Holds a location permission name as a string constant.
 */
package com.velmeno.smartwear;

public final class Manifest { 

	// Uses Permissions
	
	public static final class permission {
		public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
	}
}
