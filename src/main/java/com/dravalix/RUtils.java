/*
 * Returns 0 when no string resource has that name, as Resources.getIdentifier does.
 */
package com.dravalix;

import android.content.Context;

/**
 * Looks up resource ids by name, so the code needs no generated R class.
 */
class RUtils {

	static int string(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
}
