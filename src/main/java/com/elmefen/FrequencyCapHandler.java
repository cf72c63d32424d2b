/*
 * Keeps per-banner impression counts in a SharedPreferences file named by a namespace, each stored
 * as "<encoded start>_<count>_<period seconds>". The start is a yyyyMMddHHmmss timestamp XORed
 * with a fixed key through encrypt. update reads the count through load, which yields 0 once the
 * period has passed or changed, adds one, and save writes it back, keeping the old start while the
 * same period is still running and restarting it otherwise. loadAll lists every banner whose
 * positive period is still running.
 */
package com.elmefen;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class FrequencyCapHandler {

	public static int key = 59823483;
	
	// XOR obfuscation of the numeric date string; applying it twice restores the value
	public static String encrypt(String value)
	{
		// Works only on numeric strings: the 14-digit timestamp fits in a long, and XOR with the
		// same key both encodes and decodes.
		return "" + (Long.parseLong(value) ^ key);
	}
	
	public static void update(Context context, String nameSpace,String bannerID,int period)
	{
		String sharePreferenceTag = "pixel_freqCap_encrypt_" + nameSpace;
		
		SharedPreferences settings = context.getSharedPreferences(sharePreferenceTag, Context.MODE_PRIVATE);
		
	
		// An expired or period-changed entry loads as 0, so this first impression writes a count
		// of 1.
		int currentCount = load(settings,bannerID,period);
		
		currentCount = currentCount + 1;
		
		FrequencyCapHandler.save(settings,bannerID,currentCount,period);
		
		return ;
		
	}
	
	/**
	 * Returns 0 when there is no entry, when the stored period differs from the given one, or
	 * when the start is older than now minus the period. With a 3600-second period, an entry
	 * started 100 seconds ago is still counted. Entries without a third part have period 0.
	 */
	public static int load(SharedPreferences settings,String bannerID,int period)
	{
		int freqCap_count = 0;
		String data = settings.getString(bannerID, "");
		
		if(data.equals(""))
		{
			return freqCap_count;
		}
		
		String[] dataParts = data.split("_");
		// The stored first part is decoded back to the yyyyMMddHHmmss text before parsing.
		String freqCap_date = FrequencyCapHandler.encrypt(dataParts[0]);
				
		int freqCap_period = 0;
		
		if(dataParts.length >= 3 )
		{
			freqCap_period = Integer.parseInt(dataParts[2]);
			
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			Calendar now = Calendar.getInstance();
			Calendar freqCap_last_date = Calendar.getInstance();
			freqCap_last_date.setTime(sdf.parse(freqCap_date));
			// Shifting now back by the period lets "start not before now minus period" express
			// "still inside the period"; a start exactly at the boundary still counts.
			now.add(Calendar.SECOND, freqCap_period * (-1));	
			
			if(freqCap_period == period)
			{
				if( ! now.after(freqCap_last_date))
				{
					freqCap_count = Integer.parseInt(dataParts[1]);
				}
			}
		} 
		catch (ParseException e) {
			e.printStackTrace();
		}
		
		return  freqCap_count;
	}
	
	public static String loadAll(Context context, String nameSpace)
	{
		String sharePreferenceTag = "pixel_freqCap_encrypt_" + nameSpace;
		
		SharedPreferences settings = context.getSharedPreferences(sharePreferenceTag, Context.MODE_PRIVATE);
		
		Map<String, ?> map = settings.getAll();

		String fciList = "";
		
		for (String key : map.keySet()) {
			
			// Assumes every value in this file is a String in the format written by save.
			String data = (String) map.get(key);
						
			String[] dataParts = data.split("_");
			String freqCap_date = FrequencyCapHandler.encrypt(dataParts[0]);
			
			int freqCap_period = 0;
			
			if(dataParts.length >= 3 )
			{
				freqCap_period = Integer.parseInt(dataParts[2]);
				
			}
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				Calendar now = Calendar.getInstance();
				Calendar freqCap_last_date = Calendar.getInstance();
				freqCap_last_date.setTime(sdf.parse(freqCap_date));
				now.add(Calendar.SECOND, freqCap_period * (-1));	
				
				// Entries with period 0, including old two-part ones, are never listed.
				if(freqCap_period > 0)
				{
					if( ! now.after(freqCap_last_date))
					{
						// Two live banners give "b1,3|b2,1|", with a trailing separator; no live
						// entry gives "".
						fciList = fciList + key + "," + dataParts[1] + "|";
					}
				}
				
			} 
			catch (ParseException e) {
				e.printStackTrace();
			}	
		}
		
		return fciList;
	}
	
	
	public static void save(SharedPreferences sharePreference,String AD_ID,int fciCount,int period)
	{	
		SharedPreferences.Editor editor = sharePreference.edit();
		
		String data = sharePreference.getString(AD_ID, "");
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar now = Calendar.getInstance();
		// Computed before now is shifted back below, so a new start is always the real current
		// time.
		String modifyDate = "" + encrypt(sdf.format(now.getTime()));
		Calendar freqCap_last_date = Calendar.getInstance();
				
		if(!data.equals(""))
		{
			String[] dataParts = data.split("_");
			String freqCap_date = FrequencyCapHandler.encrypt(dataParts[0]);
			
			int freqCap_period = 0;
			
			if(dataParts.length >= 3 )
			{
				freqCap_period = Integer.parseInt(dataParts[2]);
				
			}
			try {
				
				freqCap_last_date.setTime(sdf.parse(freqCap_date));
				now.add(Calendar.SECOND, freqCap_period * (-1));	
					
				if(freqCap_period == period)
				{
					// Still inside the current capping period: keep its start date
					if( ! now.after(freqCap_last_date))
					{
						 // Keeps the already-encoded start, so it is not encoded twice.
						 modifyDate = dataParts[0];	
					}
				}
			} 
			catch (ParseException e) {
				e.printStackTrace();
			}			
		}
		
		data = modifyDate + "_" + fciCount + "_" + period;
		
		// encrypt is applied here to decode modifyDate for the log.
		Config.LogDebug("FrequencyCapHandler", "Save Preferences bannerid:" + AD_ID + " count:" + fciCount + " date:" + encrypt(modifyDate) + " fc_dura:" + period);
		
		editor.putString(AD_ID, data);               
	    editor.commit();  
	}
}
