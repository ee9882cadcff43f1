/*
 * Static helpers for finding network identity (the wlan0 MAC and a local IP address), checking
 * Wi-Fi, reading streams and raw resources into text, and getting the app version. Others convert
 * string maps to and from newline text and parse length-prefixed ASCII records. recupAdresseMAC
 * falls back first to getAdressMacByInterface and then to getAddressMacByFile. textBytesToMap
 * builds on textBytesToStrings, which decodes with the shared US-ASCII charset.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class Utility {

	/**
	 * sysfs file that holds the wlan0 hardware address as text. It is read only by
	 * getAddressMacByFile.
	 */
	private static final String fileAddressMac="/sys/class/net/wlan0/address";
	private final static String marshmallowMacAddress = "02:00:00:00:00:00";
	/**
	 * newDecoder on this charset reports bytes outside ASCII as errors instead of replacing them,
	 * so textBytesToStrings fails on them.
	 */
	private static Charset charset = Charset.forName("US-ASCII");
	
	
    /**
     * Returns "" for a null or empty map. Otherwise it returns the map's value, which is null for
     * a missing key. For example, {a=1} with field "b" gives null, not "".
     */
    public static String GetFieldFromTXT ( Map<String, String> txtSet, String field ) {    

        if ( txtSet == null || txtSet.size ()==0 ) {
            return "";
        } else {
			try {
	            return txtSet.get ( field );
			} catch (Exception e) {
				return "";
			}
        }
    }

    public static boolean IsWifiConnected ( Context c ) {
        // Emulator builds are detected by product name and checked through
        // main.IsInternetConnected. Real devices go through Command.IsWiFiConnected.
        if ("google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT)) {
            Log.i("*** streamer ***", "dbg: ### Running on SIMULATOR ###");
            return main.IsInternetConnected ( c );

        } else
            return Command.IsWiFiConnected ( c, false );
    }

    /**
     * Returns "" for a null stream. The stream is always closed. On an IOException, the text read
     * so far is returned.
     */
    public static String convertStreamToString(InputStream is) {
        /*
        * To convert the InputStream to String we use the
        * Reader.read(char[] buffer) method. We iterate until the
        * Reader return -1 which means there's no more data to
        * read. We use the StringWriter class to produce the string.
        */
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                           new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (UnsupportedEncodingException e) {
                // ignore 
                e.printStackTrace();
            } catch (IOException e) {
                // ignore
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // ignore
                }
            }
            return writer.toString();
        } else {        
            return "";
        }
    }
    
    
    
    /**
     * Records the Wi-Fi state, turns Wi-Fi on so the address file can be read, and reads it byte
     * by byte as chars. It then turns Wi-Fi back on only if it was enabled at the start. The file
     * content is returned as read.
     */
    private static String getAddressMacByFile(WifiManager wifiMan) throws Exception {
    	String ret;
    	int wifistate = wifiMan.getWifiState();

    	wifiMan.setWifiEnabled(true);
    	File fl = new File(fileAddressMac);
    	FileInputStream fin = new FileInputStream(fl);
    	StringBuilder builder = new StringBuilder();
    	int ch;
    	while ((ch = fin.read()) != -1){
    		builder.append((char)ch);
    	}
    	ret = builder.toString();
    	fin.close();
    	boolean enabled = WifiManager.WIFI_STATE_ENABLED == wifistate;
    	wifiMan.setWifiEnabled(enabled);
    	
    	return ret;
    }
    
    
    
    /**
     * Finds the interface named wlan0, matching case-insensitively. It returns "" when that
     * interface has no hardware address, and null when no wlan0 exists or enumeration throws.
     */
    public static String getAdressMacByInterface(){    
    	try {   		
    		List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
    		for (NetworkInterface nif : all) {    			
    			
    			if (nif.getName().equalsIgnoreCase("wlan0")) {    
    				
    				byte[] macBytes = nif.getHardwareAddress();    	
    				
    				if (macBytes == null) {    		
    					return "";    		
    				}    	
    				
    				StringBuilder res1 = new StringBuilder();    	
    				
    				// %02X on a byte prints two uppercase hex digits, with negative bytes shown as
    				// 80 to FF. For example, bytes 0x0A, 0x1B build "0A:1B:", and the trailing
    				// colon is removed below to give "0A:1B".
    				for (byte b : macBytes) {
    					res1.append(String.format("%02X:",b));    	
    				}    	
    				
    				if (res1.length() > 0) {    		
    					res1.deleteCharAt(res1.length() - 1);    	
    				}    

    				return res1.toString();    
    				
    			}
    			
    		}    
    		
    	} catch (Exception ex) {    
    		Log.e("MobileAcces", "Erreur lecture propriete Adresse MAC " );    
    	}    

    	return null;

    }
    
    
    
    
    /**
     * Returns the manifest versionName, or "" if the package lookup fails.
     */
    public static  String getAppVersion(Context context)
    {
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        try
        {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch ( PackageManager.NameNotFoundException e ) { 
            return "";
        }
        return info.versionName;
    }

    /**
     * Tries passes in order of preference and returns the first match. Addresses without ':'
     * (IPv4) come first, then addresses with ':' (IPv6), then any non-loopback address. It returns
     * null when nothing qualifies or enumeration throws.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    String sAddr = inetAddress.getHostAddress();
                    if ( sAddr.contains ( ":" ) == false && inetAddress.isLoopbackAddress() == false ) {
                        Log.i("*** streamer ***", String.format ( "dbg-1: addr %s (%s)", sAddr, inetAddress.isLoopbackAddress () ? "loop" : "norm" ) );                        
                        return sAddr;                         
                    }

                }
            }            
            
            
            // avoid anything iPV6
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                // Applies the same IPv4, non-loopback test as the first pass.
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    String sAddr = inetAddress.getHostAddress();
                    if ( sAddr.contains ( ":" ) == false && inetAddress.isLoopbackAddress() == false ) {
                        Log.i("*** streamer ***", String.format ( "dbg-2: addr %s (%s)", sAddr, inetAddress.isLoopbackAddress () ? "loop" : "norm" ) );                        
                        return sAddr;                         
                    }

                }
            }            
 
            
            // take any non-loopback IPv6 address, link local included
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    String sAddr = inetAddress.getHostAddress();
                    if ( sAddr.contains ( ":" ) == true && inetAddress.isLoopbackAddress() == false ) {
                        Log.i("*** streamer ***", String.format ( "dbg-3: addr %s (%s)", sAddr, inetAddress.isLoopbackAddress () ? "loop" : "norm" ) );                        
                        return sAddr;                         
                    }

                }
            }            
 
            
            // take any non-loopback address we can find
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if ( inetAddress.isLoopbackAddress() == false ) 
                        return inetAddress.getHostAddress();
                    }
                }
            
            
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    
     

     /**
      * Joins entries as key=value lines in the map's iteration order, with no trailing newline.
      * For example, {a=1, b=2} gives "a=1\nb=2". A null or empty map gives "".
      */
     public static String infoToString ( Map<String, String>  info ) {

        String details = "";
        if ( info == null || info.size () == 0)
            return details;
        
        
        Iterator<String>  it = info.keySet().iterator();
        	while(it.hasNext())
        	{
                if ( details.length() > 0 )
                    details += "\n";
                String k = it.next();
               details += k  + "=" + info.get(k);
        	}

        return details;

     }
    
    /**
     * Reads the raw resource fully as UTF-8 text through convertStreamToString.
     */
    public static String openHTMLString ( Context c, int resourceId ) {	
    	InputStream is = c.getResources().openRawResource(resourceId);
        return convertStreamToString(is);	
    }

    /**
     * When the connection info reports marshmallowMacAddress, tries wlan0 first and then the sysfs
     * file. If both fail, it returns marshmallowMacAddress itself. Any other value is returned
     * directly.
     */
    public static String recupAdresseMAC(WifiManager wifiMan) {
    	WifiInfo wifiInf = wifiMan.getConnectionInfo();
    	String macAddress = wifiInf.getMacAddress();
    	
			if (macAddress.equals(marshmallowMacAddress)) {
				try {
					String wlanAddress = getAdressMacByInterface();
					if (wlanAddress != null) {
						return wlanAddress;
					}
					return getAddressMacByFile(wifiMan);
				}catch (IOException e) {
					Log.e("MobileAccess", "Erreur lecture propriete Adresse MAC");
				}  catch (Exception e) {
		    		Log.e("MobileAcces", "Erreur lecture propriete Adresse MAC " );    					
				}
				return marshmallowMacAddress;
			}
    	
    	return wifiInf.getMacAddress();
    }
    
    /**
     * Keeps only lines that split into exactly two parts around '='. For example, "a=b=c" is
     * dropped, and so is "a=", because split discards the trailing empty part. A value containing
     * '=' therefore does not survive a round trip through infoToString.
     */
    public static HashMap<String, String> stringToInfo ( String details ) {
        HashMap<String, String> info = new HashMap<String, String>();
        String[] lines = details.split("\n");
        
        for ( int i = 0; i < lines . length; i++ ) {
            String[] keyval = lines [ i ] . split("=");
            if ( keyval . length == 2 ) {
                info.put( keyval[0], keyval[1] );
            }
        }

        return info;
     }
    
    /**
     * Splits each record at its first '=', so "a=b=c" gives key "a" with value "b=c", "k=" gives
     * value "", and "=v" gives key "". With strictFormat, a record without '=' throws; otherwise
     * it is skipped. TreeMap keeps the keys sorted, and a repeated key keeps its last value.
     */
    public static SortedMap<String, String> textBytesToMap(byte[] bytes, boolean strictFormat ) throws Exception {
        List<String> strings = textBytesToStrings(bytes);
        SortedMap<String,String> map = new TreeMap<String, String>();
        for (String string : strings) {
            int indexEquals = string.indexOf("=");
            if (indexEquals >= 0) {
                String key = string.substring(0,indexEquals);
                String value = "";
                if (indexEquals + 1 < string.length()) {
                    value = string.substring(indexEquals+1,string.length());
                }
                map.put(key, value);
            } else if (strictFormat) {
                throw new Exception("String is not a key/value pair '" + string + "'");
            }
        }
        return map;
    }

    /**
     * Parses a length-prefixed byte array as a list of strings
     * 
     * @param bytes
     *            a byte array of length-prefixed strings.
     * @return a list of ASCII strings.
     * @throws Exception
     *             if the byte array contains characters that can't be decoded
     *             or is truncated.
     */
    public static List<String> textBytesToStrings(byte[] bytes) throws Exception {
        CharsetDecoder asciiDecoder = charset.newDecoder();
        ByteBuffer bytesBuffer = ByteBuffer.wrap(bytes);
        List<String> strings = new ArrayList<String>();
        while (bytesBuffer.hasRemaining()) {
            // Each record begins with one unsigned length byte, from 0 to 255. For example, bytes
            // 3, 'a', '=', 'b' yield the single string "a=b". A zero length adds "".
            int lengthByte  = bytesBuffer.get() & 0xFF;
            if (bytesBuffer.remaining() >= lengthByte) {
                int stringLength = lengthByte;
                // Narrows the limit so decode consumes exactly this record and advances the
                // position past it. The limit is then restored to capacity so the next length byte
                // can be read.
                bytesBuffer.limit(bytesBuffer.position() + stringLength);
                try {
                    CharBuffer string = asciiDecoder.decode(bytesBuffer);
                    bytesBuffer.limit(bytesBuffer.capacity());
                    strings.add(string.toString());
                } catch (final MalformedInputException exception) {
                    throw new Exception("Can't decode a string", exception);
                } catch (final UnmappableCharacterException exception) {
                    throw new Exception("Can't decode a string", exception);
                }  catch (final CharacterCodingException exception) {
                    throw new Exception("Can't decode a string", exception);                
                }
            } else {
                throw new Exception("String length is " + lengthByte + " but only " + bytesBuffer.remaining() + " bytes left.");
            }

        }
        return strings;
    }
    
}
