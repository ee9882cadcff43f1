/*
 * Proxies HTTP requests to the computer address built from remote_main.g_szMyAddress, dropping the
 * first ten characters of the request URI. Playlist (.m3u8) responses are read whole and their
 * segments counted. When mCurrentPosition is non-zero, the playlist is rewritten to start at that
 * segment; all other bodies are streamed through unchanged. The three static fields are shared by
 * every instance: handle writes mTotalLength and mTotalSegments and reads mCurrentPosition, and
 * each constructor call resets all three to zero.
 */
package com.garvenor.android.vlcrstreamer;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class RedirectCommandHandler implements HttpRequestHandler {
	/**
	 * Estimated duration in milliseconds, counted as 10 seconds per segment whatever the #EXTINF
	 * values say.
	 */
	public static int mTotalLength;
	public static int mTotalSegments;
	/**
	 * Index of the first segment to serve; 0 serves the playlist unchanged.
	 */
	public static long mCurrentPosition;
	
	public RedirectCommandHandler() {
		mTotalLength = 0;
		mTotalSegments = 0;
		mCurrentPosition = 0;
	}
	
    private void DumpHeaders(String theString, HttpResponse response) {
    	Header[] l = response.getAllHeaders();
    	for (int i = 0; i < l.length; i++) {
    		Log.i("*** streamer ***", String.format("dbg: REDIRECT(%s): header(%d): %s=[%s] ", theString, i, l[i].getName(), l[i].getValue()));
    	}
    }
    
    /**
     * Reads exactly Content-Length bytes and decodes them with the platform default charset.
     * Returns "" when there is no entity, when the length is unknown (-1) or zero, or when reading
     * throws.
     */
    private String GetStringFromResponse(HttpResponse response) {
	    HttpEntity entity = response.getEntity();
	    String result = "";
	    try {
	        if (entity != null) {
	            InputStream instream = entity.getContent();
	            if (instream != null) {
	            	int len = (int) entity.getContentLength();
	            	
	            	if (len > 0) {
	            		byte[] b = new byte[len];
	            		
	            		int z = 0;
	            		int read;
	            		
	            		// Loops because one read may return fewer bytes than requested.
	            		do {
	            			read = instream.read(b, z, len - z);
	            			z += read;
	            		} while (read != -1 && z < len);
	            		
	            		result = new String(b);
	            	}
	            }
	        }
	    } catch (java.lang.IllegalStateException ise) {
	    } catch (java.io.IOException ioe) {
	    }
	    return result;
    }
    
    public void handle(final HttpRequest request, final HttpResponse response, final HttpContext context) throws HttpException, IOException, IllegalArgumentException {
    	// redirect requests to computer
        String szAddress = main.baseAddress(remote_main.g_szMyAddress) + request.getRequestLine().getUri().substring(10);
        Log.i("*** streamer ***", "dbg: REDIRECT: request: " + szAddress);
        
        final HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 2000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 3000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpGet get = new HttpGet(szAddress);

        HttpParams params = get.getParams();
                
        // These parameters are set on the request itself, which HttpClient consults before the
        // client's defaults, so connect and read waits become 10 s rather than 2 s and 3 s.
        params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
        params.setLongParameter(ClientPNames.CONN_MANAGER_TIMEOUT, 10000);
        
		HttpResponse hostResponse = httpClient.execute(get);
        
		// For any other status, nothing is set on response.
		if (hostResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity httpEntity = null;
			
			if (szAddress.contains(".m3u8")) {

				String fullString = GetStringFromResponse(hostResponse);
				
				String[] lines = fullString.split("\n");

				// Used when the upstream playlist has no target-duration tag.
				String targetDuration = "#EXT-X-TARGETDURATION:10";
				String keptSegments = "";
				String endList = "";
				int j = 0;
				int len = 0;
				
				// count the segments and keep those from the current position on
				for (int i = 0; i < lines.length; i++) {
					if (lines[i].startsWith("#EXT-X-TARGETDURATION:")) {
						targetDuration = lines[i];
					}
					if (lines[i].startsWith("#EXTINF:")) {
						// Each kept entry copies the #EXTINF line and the line after it, which is
						// the segment URI. For example, with mCurrentPosition=3 and five entries,
						// entries 3 and 4 are kept, j=5 and len=50, so mTotalLength becomes 50000.
						if (mCurrentPosition != 0 && j >= mCurrentPosition) {
							keptSegments += lines[i] + "\n" + lines[i+1] + "\n";
						}
						j++;
						len += 10;
					}
				}

				Log.i("*** streamer ***", String.format("dbg: ### m3u8 has %d parts, length=%d ###", j, len));
				
				mTotalLength = len * 1000;
				mTotalSegments = j;
								
				// The end tag is passed on only when upstream had it, so a playlist that is still
				// growing stays open-ended for the player.
				if (fullString.contains("#EXT-X-ENDLIST")) {
					Log.i("*** streamer ***", "dbg: ### m3u8 full ###");
					endList = "\n#EXT-X-ENDLIST";
				} else {
					Log.i("*** streamer ***", "dbg: ### m3u8 not done ###");
				}

				if (mCurrentPosition != 0) {
					Log.i("*** streamer ***", String.format("dbg: ### REDIRECT need to seek to %d ###", mCurrentPosition));
					// The media sequence is set to the skipped count, so the first kept segment
					// keeps its original sequence number.
					httpEntity = new StringEntity("#EXTM3U\n" + targetDuration + "\n" + String.format("#EXT-X-MEDIA-SEQUENCE:%d", mCurrentPosition) + "\n" + keptSegments + endList);
				} else {
					httpEntity = new StringEntity(fullString);
				}
			} else {
				// The upstream body is streamed through with its declared length rather than being
				// buffered.
				httpEntity = new InputStreamEntity(hostResponse.getEntity().getContent(), hostResponse.getEntity().getContentLength());
			}
			response.setEntity(httpEntity);
			
			DumpHeaders("HTTP", response);
		}							    	
    }
}
