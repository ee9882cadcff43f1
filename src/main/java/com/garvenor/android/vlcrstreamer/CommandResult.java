/*
 * Holds one command's outcome: error code, HTTP status, ETag, and body text or saved file path.
 */
package com.garvenor.android.vlcrstreamer;

public class CommandResult {

    public static final int ERROR_IOEXCEPTION = 0;
    public static final int ERROR_FILENOTCREATED = 1;

    public int error = 0;
    public int HttpCode;
    public String etag;
    public String response;


    CommandResult()
    {

    }
}
