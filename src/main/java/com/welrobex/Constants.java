/*
 * Holds shared constants: a logging switch with its tag, and the string keys used for intent
 * extras passed into DownloadService and back to MainActivity.
 */
package com.welrobex;

public class Constants {
    public static final boolean HAS_LOG = true;
    public final static String TAG = "WelroBexLog";
    
    /**
     * Carries the command type into the service, and a true flag on the intent that the
     * notification opens.
     */
    public static final String Key = "key";
    public static final String Url = "url";
    public static final String Size = "size";
    
    public static final String FileVersion = "fileVersion";
    public static final String Version = "version";
    public static final String SharePreference = "FileInfo";
    
    public static final String Success = "Success";
    public static final String AfterDownload = "AfterDownload";
    public static final String NotFound = "NotFound";
}
