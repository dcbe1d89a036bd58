/*
 * Helpers for server calls. getParams builds the form fields for a request: credentials, client
 * version and timestamp. isConnected reports whether the device has an active network that is
 * connected.
 */
package com.Seltario.TapToTalk.Util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.Seltario.TapToTalk.Constants;
import com.Seltario.TapToTalk.Model.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Utils {
	/**
	 * currentAccount must not be null; its id and password go out as plain form fields.
	 */
	public static List<NameValuePair>getParams(User currentAccount, String timeStamp) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(); 
					
		params.add(new BasicNameValuePair("id_ttt", currentAccount.getTaptotalkId())); 
		params.add(new BasicNameValuePair("password_ttt", currentAccount.getTaptotalkPassword())); 
		// The client version is sent with every request.
		params.add(new BasicNameValuePair("version", Constants.CLIENT_VERSION_ID)); 
		
		params.add(new BasicNameValuePair("timestamp", timeStamp));
		
		return params;
	}
	
	public static boolean isConnected(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();

		// A null NetworkInfo means no active network and counts as offline, as does a network that
		// is still connecting.
		if(activeInfo != null && activeInfo.isConnected()) {
			return true;
		}
		
		return false;
	}
}
