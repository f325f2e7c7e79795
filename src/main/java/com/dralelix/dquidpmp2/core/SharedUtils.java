/*
 * Process-wide holder for an Android Context, created lazily through the holder class. Resource
 * strings resolve through it, and getStringFromResource returns null until setContext is called.
 */
package com.dralelix.dquidpmp2.core;

import android.content.Context;

public class SharedUtils {

	private Context context;
	// Singleton initialization
	public static SharedUtils getInstance() {
		return SharedUtilsHelper.INSTANCE;
	}

	private static class SharedUtilsHelper {
		private static final SharedUtils INSTANCE = new SharedUtils();
	}

	public Context getContext() { return context; }
	public void setContext(Context context) { this.context=context; }

	public String getStringFromResource(int res_id) {
		if(context==null)
			return null;
		return context.getString(res_id);
	}

}
