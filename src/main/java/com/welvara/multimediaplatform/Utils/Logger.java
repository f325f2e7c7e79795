/*
 * Keeps the Context it is given at construction and has no methods.
 */
package com.welvara.multimediaplatform.Utils;

import android.content.Context;

public class Logger 
{
	private boolean NOINT = false;
	Context ctx;
	public Logger(Context ctx)
	{
		this.ctx = ctx;
	}
}
