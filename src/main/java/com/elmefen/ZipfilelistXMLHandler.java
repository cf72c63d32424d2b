/*
 * Fetches the list of zip files to precache. The request URL carries the given sids, device and
 * screen details, a timestamp and a device identifier. The response goes through
 * SimpleBasedHandler.updateByURL, which also substitutes the ID macros, and is parsed into a Zips
 * holding the text of each zip element. The parameterless update always throws
 * ParameterNeededException, so callers must use update(context, sids).
 */
package com.elmefen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.elmefen.simpleframework.xml.ElementList;
import com.elmefen.simpleframework.xml.Root;
import com.elmefen.simpleframework.xml.Text;
import com.elmefen.simpleframework.xml.convert.ConvertException;
import com.elmefen.simpleframework.xml.core.PersistenceException;
import com.elmefen.simpleframework.xml.stream.NodeException;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches the list of zip files to precache.
 */

public final class ZipfilelistXMLHandler extends SimpleBasedHandler<ZipfilelistXMLHandler.Zips> {

	private Uri getFeedURL(Context context,String sids) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		// Insert user call parameters
		Uri.Builder uri = Uri.parse("https://ads.example/precache.php").buildUpon();
		// The sids are passed through unchanged; Uri.Builder encodes them.
		uri.appendQueryParameter("sids", sids);
		uri.appendQueryParameter("banner_sdk", "3.4");
		uri.appendQueryParameter("platform", "Android");
		uri.appendQueryParameter("osversion",
				android.os.Build.VERSION.RELEASE);
		uri.appendQueryParameter("deviceModel",
				String.format("%s(%s) %s", android.os.Build.BRAND, android.os.Build.MANUFACTURER, android.os.Build.MODEL));
		uri.appendQueryParameter("screensize",
				String.format("%dx%d", display.getWidth(), display.getHeight()));
		// Local device time as yyyyMMddHHmmss.
		uri.appendQueryParameter("ts", (new SimpleDateFormat(
				"yyyyMMddHHmmss")).format(new Date()));


		String deviceID = "";
			String carrierName = "";
			// The device ID and carrier are read only when the phone-state permission is flagged.
			// Otherwise both stay empty, and the ID falls back to a MAC address.
			if (Commons.foundReadPhoneState) {
				try {
					TelephonyManager telephonyManager =
							(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					// Need uses-permission: android.permission.READ_PHONE_STATE
					deviceID = telephonyManager.getDeviceId() == null ? "" :
						telephonyManager.getDeviceId();
					// Need uses-permission: android.permission.READ_PHONE_STATE
					carrierName = telephonyManager.getNetworkOperatorName();
				} catch (Exception ex) {
					Config.LogDebug("permission", "error: " + ex);
				}
			}

			// An empty or all-zero ID (for example "000000000000000") counts as unusable. The
			// wlan0 MAC is tried first, and eth0 only if wlan0 yields an empty string;
			// getMACAddressError is kept as-is.
			if (deviceID.replaceAll("0", "").equals("") ||
					(deviceID.equals("null") && Commons.foundAccessNetworkState)) {
				//No usable device id, fall back to the MAC address
				deviceID = getMACAddress("wlan0");
				if (deviceID.equals("")) {
					deviceID = getMACAddress("eth0");
				}
			}

		uri.appendQueryParameter("uuid", deviceID);

		uri.appendQueryParameter("carrierName", carrierName);
		Config.LogDebug("zipfilelistXMLHandler", "XML Data URL: " + uri.toString());
		return uri.build();
	}

	@TargetApi(23)
	private void requestPhoneStatePermission (Context context) {
		// The context must be an Activity; otherwise the cast throws, and the failure is only
		// logged. Request code 1 identifies the result.
		try {
			((Activity) context).requestPermissions(new String[] {android.Manifest.permission.READ_PHONE_STATE}, 1);
		} catch (Exception ex) {
			Config.LogDebug("permission", "problem requesting permission: " + ex);
		}
	}

	@Override
	public Zips update() throws ParameterNeededException {
		throw new ParameterNeededException();
	}

	Zips update(Context context,String sids) throws ConvertException, PersistenceException,
	NodeException, IOException, ClassNotFoundException,
	IllegalAccessException, InstantiationException,
	NoSuchMethodException, InvocationTargetException, ParseException,
	ParserConfigurationException, SAXException, XmlPullParserException {
		Config.LogDebug("zipfilelistXMLHandler", "XML Data Feed Start");
		// Takes only the parsed root from the returned pair; the substituted text stays available
		// through adjxmlFile.
		Zips result = super.updateByURL(Zips.class, context, getFeedURL(context,sids).toString()).getAdrootValue();
		Config.LogDebug("zipfilelistXMLHandler", "XML Stream Completed resulte: " + result.toString());
		return result;		
	}

	@Root(name = "zip")
	static final class Zip {

		/**
		 * Optional text, so an empty zip element parses with a null value.
		 */
		@Text(required = false)
		String value;

		public String getValue() {
			return value;
		}

		/**
		 * A no-argument constructor lets the serializer create instances by reflection.
		 */
		Zip() {
		}
	}

	/**
	 * Non-strict root, so elements other than zip are ignored.
	 */
	@Root(name = "zips", strict = false)
	static final class Zips implements Serializable {

		/**
		 * Inline, so zip elements appear directly under zips with no wrapper. Because the list is
		 * optional, the field stays null when the response has no zip elements.
		 */
		@ElementList(name = "zip", type = Zip.class, required = false, inline = true)
		ArrayList<Zip> zips;

		public ArrayList<Zip> getZips() {
			return zips;
		}

		Zips() {
		}
	}

}
