/*
 * Supplies lookup tables for the analytics code: a tier id-to-name map parsed from the
 * tier_id_data.xml asset, and a brand id-to-name table filled in code. Each getter reloads its map
 * while it is null or empty, so a failed or empty load is retried on the next call. Only one
 * thread reads the asset at a time; a thread that finds a load in progress waits on the shared
 * lock, then returns and leaves the caller to read whatever map has been published.
 */
package com.ixlevan.android.tieridparser;

import android.content.res.AssetManager;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class LoadTierData
{
	/**
	 * volatile so a map assigned outside the lock is seen by threads that read it without locking.
	 */
	private static volatile HashMap<String, String> sTierDataMap;
	private static HashMap<String, String> sBrandDataMap = new HashMap<String, String>();
	private static volatile boolean sLoadingData;
	private static volatile Object sLock = new Object();

	private LoadTierData()
	{
	}

	/**
	 * Returns null if loading threw before any map was assigned; the exception is logged, not
	 * rethrown.
	 */
	public static HashMap<String, String> getData()
	{
		if (sTierDataMap == null || sTierDataMap.size() == 0)
		{
			try
			{
				loadData();
			}
			catch (Exception e)
			{
				MktLog.e("[RC] LoadTierData", "getData(): " + e.getMessage());
			}
		}
		return sTierDataMap;
	}

	public static HashMap<String, String> getBrandData()
	{
		if (sBrandDataMap == null || sBrandDataMap.isEmpty())
		{
			try
			{
				loadBrandData();
			}
			catch (Exception e)
			{
				MktLog.e("[RC] LoadTierData", "getData(): " + e.getMessage());
			}
		}
		return sBrandDataMap;
	}

	public static void loadData() throws Exception
	{
		synchronized (sLock)
		{
			if (sTierDataMap != null && sTierDataMap.size() > 0)
				return;

			// another thread is already loading; wait for it to finish
			if (sLoadingData)
			{
				try
				{
					sLock.wait();
				}
				catch (InterruptedException e)
				{
				}
				return;
			}

			// The lock is released before the asset is read and parsed, so it is not held during
			// I/O; threads arriving meanwhile see the flag and wait.
			sLoadingData = true;
		}

		InputStream inputStream = IxleVanApp.getContextRC().getResources().getAssets().open("tier_id_data.xml", AssetManager.ACCESS_UNKNOWN);
		sTierDataMap = loadXmlData(inputStream);

		synchronized (sLock)
		{
			// Clearing the flag and notifyAll wake every thread waiting in the branch above.
			sLoadingData = false;
			sLock.notifyAll();
		}
	}

	private static void loadBrandData()
	{
		// Clearing before refilling gives the same fixed table on every call.
		sBrandDataMap.clear();
		sBrandDataMap.put("3610", "IxleVan Canada");
		sBrandDataMap.put("1210", "IxleVan");
		sBrandDataMap.put("3420", "AT&T");
		sBrandDataMap.put("3710", "IxleVan UK");
		sBrandDataMap.put("3711", "IxleVan UK");
		sBrandDataMap.put("3712", "IxleVan UK");
		sBrandDataMap.put("3713", "IxleVan UK");
		sBrandDataMap.put("7310", "TELUS VoIP Test");
		sBrandDataMap.put("7710", "BT Cloud Phone");
	}

	/**
	 * Parse errors are logged rather than thrown, and the handler's data is returned either way.
	 */
	private static HashMap<String, String> loadXmlData(InputStream cfgInputStream)
	{
		TierIdParserHandler handler = new TierIdParserHandler();
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xmlReader = sp.getXMLReader();
			xmlReader.setContentHandler(handler);
			xmlReader.parse(new InputSource(cfgInputStream));
		}
		catch (Exception e)
		{
			MktLog.e("[RC] LoadTierData", "loadXmlData : exception " + e);
		}

		return handler.getData();
	}
}
