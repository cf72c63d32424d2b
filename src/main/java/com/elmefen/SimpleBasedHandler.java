/*
 * Downloads an XML document over HTTP, fills in advertising-ID macros in its text, and parses it
 * into a root type chosen by the caller, using the Simple XML Persister. Subclasses call
 * updateByURL. It reads the body, runs adIDReplacementMacro, stores the result in the static
 * adjxmlFile and passes it to updateByInputStream. Both update methods are synchronized on the
 * handler instance. Subclasses must implement the parameterless update; those that need arguments
 * signal this with ParameterNeededException.
 */
package com.elmefen;

import android.content.Context;

import com.elmefen.simpleframework.xml.Serializer;
import com.elmefen.simpleframework.xml.convert.ConvertException;
import com.elmefen.simpleframework.xml.core.PersistenceException;
import com.elmefen.simpleframework.xml.core.Persister;
import com.elmefen.simpleframework.xml.stream.NodeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

abstract class SimpleBasedHandler<T> {
	/**
	 * Holds the last macro-substituted response from updateByURL. Because it is static, every
	 * handler shares it and each fetch overwrites it.
	 */
	static String adjxmlFile = "";
	
	protected static String getAdjxmlfile(){
		return adjxmlFile;
	}
	
	/**
	 * Returns the hardware address of the named interface as lowercase colon-separated hex,
	 * matching the name without regard to case. For example, bytes 00 1A 2B become 00:1a:2b. With
	 * a null name every interface is checked and the last one with an address wins. Returns an
	 * empty string when nothing matches, and getMACAddressError if enumeration throws.
	 */
	public static String getMACAddress(String interfaceName) {
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        String macaddress = "";
	        for (NetworkInterface intf : interfaces) {
	            if (interfaceName != null) {
	                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
	            }
	            byte[] mac = intf.getHardwareAddress();
	            if (mac == null) continue;
	            StringBuilder buf = new StringBuilder();
	            for (int idx=0; idx<mac.length; idx++)
	                buf.append(String.format("%02X:", mac[idx]));       
	            // Drops the trailing colon left by the format loop.
	            if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
	            macaddress = buf.toString().toLowerCase();
	        }
	        return macaddress;
	    } catch (Exception ex) {
	        return "getMACAddressError";
	    }
	}
	

	/**
	 * Returns the lowercase hex MD5 of the input's default-charset bytes, or the input unchanged
	 * if hashing throws.
	 */
	private String md5Hash(String txtToHash){
		String retval=txtToHash;
		try
		{
			//Instance of MessageDigest class
			MessageDigest mdObj = MessageDigest.getInstance("MD5");
			mdObj.update(txtToHash.getBytes());

			//call to digest function to complete hash computation
			byte[] digestBytes = mdObj.digest();

			StringBuffer hexString = new StringBuffer();

			for (int i=0;i<digestBytes.length;i++)
			{
				// Masking to 0..255 keeps each byte at two hex digits; a negative int would
				// otherwise print as ffffffxx.
				hexString.append(String.format("%02x", 0xFF & digestBytes[i]));
			}

			retval = hexString.toString();

		}
		catch (Exception e) 
		{
			// on error the original string is returned
		}

		return retval;
	}
	
	/**
	 * Returns the lowercase hex SHA-1 of the input's default-charset bytes, or the input unchanged
	 * if hashing throws.
	 */
	private String sha1Hash(String hashThis)
	   {
	    StringBuffer sb = new StringBuffer();
	    try {
	    MessageDigest md = MessageDigest.getInstance("SHA1");
	    byte[] hashedBytes = md.digest(hashThis.getBytes());

	    for (int i = 0; i < hashedBytes.length; i++) {
	    // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, giving a
	    // zero-padded byte. For example, 0x0a becomes 10a, then 0a.
	    sb.append(Integer.toString((hashedBytes[i] & 0xff) + 0x100, 16).substring(1));
	    }

	    hashThis = sb.toString();
	    }
	    catch (Exception ex) {
	            // disregard, we return original string in case of error
	    }
	    return hashThis;
	   }
	
	/**
	 * Replaces each %25NAME%25 token (a URL-encoded percent sign on each side) with the map value
	 * for NAME; for example, %25OPT_OUT%25 becomes true or false. Unknown names stay in the text,
	 * because their span is copied along with the next replacement or by appendTail. The AID and
	 * DEVICE_ID keys both carry the advertising ID.
	 */
	protected String adIDReplacementMacro(final Context context, String inputStr){
        CommonXMLHandler cxh = new CommonXMLHandler();
		final String adID = cxh.getADID(context);
        // Read only after getADID has run on the same handler.
        final boolean optOut = cxh.isLimitAdTrackingEnabled; 
        String adidDebug = "opt out: " + optOut; 
		
		// Seconds since the epoch, sent as TS_CLIENT.
		final long ts_client = System.currentTimeMillis() / 1000L;
		
        //create map

		Map<String, String> map = new HashMap<String, String>()
		{
		   {
		     put("AID", adID);
		     put("AID_SHA1", sha1Hash(adID));
		     put("AID_MD5", md5Hash(adID));
		     put("TS_CLIENT", "" + ts_client);
		     put("OPT_OUT", "" + optOut);
		     put("DEVICE_ID", adID);
		     put("DEVICE_ID_SHA1", sha1Hash(adID));
		     put("DEVICE_ID_MD5", md5Hash(adID));
		   }
		};


		//replace macro
		String content = inputStr;



		StringBuffer sb = new StringBuffer();
		try {
			// The reluctant match stops at the first closing %25, so two tokens on one line are
			// replaced separately.
			Pattern regex = Pattern.compile("%25(.+?)%25");
			Matcher regexMatcher = regex.matcher(content);
			while (regexMatcher.find()) {
				String found = "found: " + regexMatcher.group(1);

				String replacement = map.get(regexMatcher.group(1));

				if (replacement != null) {

				regexMatcher.appendReplacement(sb, replacement);

				}
			}
			regexMatcher.appendTail(sb);
		}
		catch (Exception e) {
		}

		return sb.toString();
	}

	public static class ParameterNeededException extends Exception {
		public ParameterNeededException() {
			super("Parameter needed, please use update(parm...) instead.");
		}
	}
	
	/**
	 * Parses the XML text into rootClass with strict mode off, so unmapped elements and attributes
	 * do not fail the read. Returns the text paired with the parsed root.
	 */
	protected final synchronized AdRootAndAdjxml updateByInputStream( Class<? extends T> rootClass, Context context, String xmlContent) throws ConvertException, PersistenceException, NodeException, IOException,  
		ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,  
		InvocationTargetException, ParseException, ParserConfigurationException,  
		SAXException, XmlPullParserException {
		 Serializer serializer = new Persister();
		 @SuppressWarnings("unchecked") AdRootAndAdjxml adroot_adjxml = new AdRootAndAdjxml(xmlContent, (T) serializer.read(rootClass, xmlContent, false));
		 return adroot_adjxml;
	}
	
	/**
	 * Fetches url through Commons.getConnection and joins the body line by line, adding a newline
	 * after each line. It then substitutes macros and parses the result. Any failure is logged and
	 * rethrown, and the connection is disconnected in every case.
	 */
	protected final synchronized AdRootAndAdjxml<T> updateByURL(
			Class<? extends T> rootClass, Context context, String url)
			throws ConvertException, PersistenceException, NodeException,
			IOException, ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchMethodException,
			InvocationTargetException, ParseException,
			ParserConfigurationException, SAXException, XmlPullParserException {
		String inputStr = "";
		String line;
		HttpURLConnection conn = null;

		try {
			conn = Commons.getConnection(context, url);

			BufferedReader rd = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));

			// Read the whole response
			while ((line = rd.readLine()) != null)
				inputStr += line + "\n";

			// Substitution runs before parsing, so both the parsed values and adjxmlFile contain
			// the replaced IDs.
			adjxmlFile = adIDReplacementMacro(context,inputStr);
			return updateByInputStream(rootClass, context, adjxmlFile);
		} catch (Exception e) {

			Config.LogDebug("SimpleBasedHandler",
					"XML Empty or Format not Correct: " + e);
			throw e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			Config.LogDebug("SimpleBasedHandler", "Connection Disconnected");
		}
	}
	/**
	 * Subclasses that need arguments throw ParameterNeededException here and offer an overload
	 * with parameters instead.
	 */
	public abstract T update() throws ParameterNeededException;

}
