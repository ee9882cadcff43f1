/*
 * Answers HTTP requests by mapping the decoded request path onto a file under the storage root and
 * returning that file as the response body. handle() first refreshes the root from
 * main.getSDCardPath when a context was given, then getEntityFromUri joins root and path and turns
 * away any folder, any missing file and any path whose canonical form leaves the root. For files
 * it sets range and cross-origin headers, plus an HLS playlist type for .m3u8. The root and the
 * context are static, so every instance shares the last context passed in and the last root
 * computed.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.FileEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Serves files from the storage path given by the request URI.
 */
public class FolderCommandHandler implements HttpRequestHandler  {
	/**
	 * Static and reassigned on each request that has a context, so the value is shared by all
	 * instances.
	 */
	private static String EXTERNAL_STORAGE_PATH = "" + Environment.getExternalStorageDirectory();
	/**
	 * Static, so constructing any handler with a context replaces the context used by every
	 * instance.
	 */
	private static Context mCtx = null;
	
	
	public FolderCommandHandler() {
	}
	
	
	public FolderCommandHandler(Context ctx) {
		mCtx = ctx;
	}
	
	
	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison, so "/root/../x" is
	 * judged by where it really points. The separator is appended so that a sibling such as
	 * "/root2/a" does not pass as a child of "/root". Any IOException while resolving counts as
	 * outside.
	 */
	private static boolean isWithinStoragePath(File f) {
		try {
			String base = new File(EXTERNAL_STORAGE_PATH).getCanonicalPath();
			String target = f.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	private HttpEntity getEntityFromUri(String uri, HttpResponse response) {
		String fixedUri = null;
		
		// An empty path or "/" maps to the root folder, which the isDirectory check then rejects,
		// so the root itself is never served.
		if (!uri.equalsIgnoreCase("/") && 
			uri.length() > 0)
			fixedUri = EXTERNAL_STORAGE_PATH + uri;
		else fixedUri = EXTERNAL_STORAGE_PATH +"/";
		
		File f = new File(fixedUri);
		
		if (!isWithinStoragePath(f))
			return(null);
		
		if (f.isDirectory() || f.exists() == false)
			return(null);
		
		String contentType = "";
		// The last dot is searched in the whole path, not only the file name, so any extension
		// other than m3u8 leaves the content type empty.
		int last_dot = fixedUri.lastIndexOf(".");
		if (last_dot != -1) {
			String ext = fixedUri.substring(last_dot+1);
			if (ext.equalsIgnoreCase("m3u8")) {
				response.setHeader("Content-Type", "application/vnd.apple.mpegurl");
				contentType = "application/x-mpegURL";
			}
		}
		FileEntity fileEntity = new FileEntity(f, contentType);
		response.setHeader("Accept-ranges", "bytes");
		response.setHeader("Access-Control-Allow-Origin", "*");

		return(fileEntity);
	}
	
	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) 	throws HttpException, IOException {
		// Decoding happens before the path is mapped, so percent-encoded dots or slashes reach the
		// canonical-path check as real characters.
		String uri = Uri.decode(request.getRequestLine().getUri());
		Log.i("*** streamer ***", "dbg: WEB: " + uri);
		
		if (mCtx != null)
			EXTERNAL_STORAGE_PATH = "" + main.getSDCardPath(mCtx); 
		
		Log.d("*** streamer ***", "dbg: path: " + EXTERNAL_STORAGE_PATH);
		
		HttpEntity entity = getEntityFromUri(uri, response);
		// A missing file, a folder or a path outside storage is answered as not found.
		if (entity == null)
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
		// For a rejected path this sets a null entity alongside the 404 status.
		response.setEntity(entity);
	}
}
