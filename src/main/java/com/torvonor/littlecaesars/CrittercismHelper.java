/*
 * Forwards breadcrumb text to the Crashlytics log.
 */
package com.torvonor.littlecaesars;

import com.crashlytics.android.Crashlytics;

public class CrittercismHelper 
{
	public static void leaveBreadcrumb(String desc)
	{
		Crashlytics.log(desc);
	}
}
