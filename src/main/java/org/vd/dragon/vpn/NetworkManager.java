/*
 * Performs one blocking HTTP GET with OkHttp and returns the response body as text, logging each
 * outcome; every failure comes back as an empty string.
 */
package org.vd.dragon.vpn;

import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkManager {
	private static final String TAG = "vApp";
    
    /**
     * Blocks until the response arrives, so on Android it must run off the main thread.
     */
    public static String GET(final String urlString){
    	try {
			OkHttpClient mClient = new OkHttpClient();
			Request request = new Request.Builder().url(urlString).get().build();
			Response response = mClient.newCall(request).execute();
			if(response.isSuccessful() && response.body() != null) {
				String res = response.body().string();
				Log.i(TAG, "Network request:" + urlString + " => success:"+res);
				return res;
			} else {
				Log.i(TAG, "Network request:" + urlString + " => failure");
				response.close();
			}
		} catch (Exception e) {
			Log.i(TAG, "Network request:" + urlString + " => exception:"+e);
		}
    	// Reached on a non-success status, a missing body or any exception, so callers cannot tell
    	// a failure from a successful empty body.
    	return "";
    }
}
