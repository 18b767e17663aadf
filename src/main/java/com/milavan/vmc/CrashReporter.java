/*
 * Installs one process-wide uncaught-exception handler. When any thread dies from an exception, it
 * posts the stack trace with app version and device details as a form to a report URL, then kills
 * the process. install obtains the single shared instance through getInstance, which also fills in
 * the version prefix from the package info the first time a context is given. The report URL is
 * read once from the vmc.crash_url system property and falls back to a built-in default.
 */
package com.milavan.vmc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Posts the stack trace of each uncaught crash, together with version and
 * device info, to the report URL and then kills the process.
 */

public final class CrashReporter implements Thread.UncaughtExceptionHandler {    

    /**
     * Default handler that was in place when the instance was created, or null if that handler was
     * already a CrashReporter.
     */
    private Thread.UncaughtExceptionHandler previousHandler;
    private static CrashReporter instance = null;
    private static String versionInfo = null;
    private static String reportUrl = System.getProperty("vmc.crash_url", "http://crash-reports.example/debug/d");
    
    private CrashReporter() {
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        
        if (this.previousHandler instanceof CrashReporter) {
            this.previousHandler = null;
        }
    }

    /**
     * Each call replaces the default handler, and VideoDao.getAll calls this again every time; the
     * same instance is installed each time.
     */
    public static void install(Context context) {        
        Thread.setDefaultUncaughtExceptionHandler(getInstance(context));
    }

    private static CrashReporter getInstance(final Context context) {
    	
    	// The version prefix is computed at most once; with a null context it stays null until a
    	// later call supplies one. If the package lookup throws, the prefix becomes a placeholder
    	// with no version number.
    	if (versionInfo == null && context != null) {
    		try {
    			PackageInfo info = context.getPackageManager().getPackageInfo(
    					context.getPackageName(), PackageManager.GET_META_DATA);
    			versionInfo = "VMC v" + info.versionCode + " - ";
    		} catch (Exception error) {
    			versionInfo = "VMC v* - ";
    		}
    	}
    	
        if (instance != null) {
            return instance;
        }

        instance = new CrashReporter();
        return instance;
    }
    
    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        try {
            final String time = new Date().toGMTString();                
            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            String stacktrace = result.toString();
            printWriter.close();
            
            if (reportUrl != null) {
            	
            	DefaultHttpClient client = new DefaultHttpClient();
            	HttpPost post = new HttpPost(reportUrl);
            	
            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            	// If no context ever set the prefix, string concatenation turns it into the text
            	// null. With versionCode 12 the field reads VMC v12 - followed by the GMT time.
            	String validDateAndVersionString = versionInfo + time;
            	nameValuePairs.add(new BasicNameValuePair("s", validDateAndVersionString));
            	
            	StringBuffer phoneInfo = new StringBuffer();
            	
            	phoneInfo.append(Build.DEVICE);
            	phoneInfo.append(",");
            	phoneInfo.append(Build.DISPLAY);
            	phoneInfo.append(",");
            	phoneInfo.append(Build.HOST);
            	phoneInfo.append(",");
            	phoneInfo.append(Build.MODEL);
            	phoneInfo.append(",");
            	phoneInfo.append(Build.PRODUCT);
            	
            	// The d field holds the OS release, the comma-separated device fields and the
            	// stack trace, joined by CRLF.
            	String errorMsgAndStacktrace = "OS[" + Build.VERSION.RELEASE + "]" + "\r\n" + "DeviceInfo[" + phoneInfo.toString() + "]" + "\r\n" + stacktrace;
            	
            	nameValuePairs.add(new BasicNameValuePair("d", errorMsgAndStacktrace));
            	
            	try {
            		// The form is sent UTF-8 encoded. Any error from sending is ignored, so the
            		// process is still killed.
            		post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            		client.execute(post);
            	} catch (Exception ex) { }
            }
            
            // The post above runs synchronously on the crashing thread, so the process is killed
            // only after the post returns or fails.
            Process.killProcess(Process.myPid());
            System.exit(10);
        } catch (Exception ex) {

        } 
    }
}
