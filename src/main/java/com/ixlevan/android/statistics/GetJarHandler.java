/*
 * Offers a configuration entry point whose body does no work.
 */
package com.ixlevan.android.statistics;

import android.content.Context;

public class GetJarHandler
{
	public static void configureGetJar(final Context context)
	{
	}

}
