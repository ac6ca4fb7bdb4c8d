/*
 * Posts one crash report as a UTF-8 form to a fixed HTTPS endpoint with Apache HttpClient, sending
 * a token plus the app name, version code, package, device text and stack trace. The caller is
 * blocked until a response arrives or a timeout hits, and the method returns true only for an HTTP
 * 200 status.
 */
package com.zalletia.remotedebug;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class ReportUploader {
	
	public static boolean sendReport(String apkName, String versionCode, String mainPackage,
												String deviceMsg, String stackTrace) {
		
		boolean result = false;
		
		// set connection timeout and socket timeout
		HttpParams httpParams = new BasicHttpParams();
		// 3000 ms applies to connecting and to each socket read, so an unreachable server fails
		// within about three seconds per phase; the socket buffer is 8192 bytes.
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		int timeoutSocket = 3000;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		// create DefaultHttpClient with httpParams to set timeout
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Replaces the client's default parameters with these, which is how the timeouts take
		// effect.
		httpClient.setParams(httpParams);
		
		// set URI
		HttpPost httpPostMethod = new HttpPost("https://bugreport.example:8001/app/bugreport/interface.php");
		
		// add the parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("security_token", "SECURITY_TOKEN_PLACEHOLDER"));
		params.add(new BasicNameValuePair("apk_name", apkName));
		params.add(new BasicNameValuePair("version_code", versionCode));
		params.add(new BasicNameValuePair("main_package", mainPackage));
		params.add(new BasicNameValuePair("device_msg", deviceMsg));
		params.add(new BasicNameValuePair("stack_trace", stackTrace));
		try {
			// UTF-8 form encoding keeps non-ASCII characters in traces and device text intact.
			httpPostMethod.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = httpClient.execute(httpPostMethod);
			if(httpResponse != null) { 
				StatusLine httpStatusLine = httpResponse.getStatusLine();
				if(httpStatusLine != null) {
					// Any other status, including other 2xx codes, leaves the result false.
					if(httpStatusLine.getStatusCode() == HttpStatus.SC_OK) {
						result = true;
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs in finally, so the connection is released whether the request succeeded or
			// threw. A new client is built on every call, so nothing is reused between reports.
			httpClient.getConnectionManager().shutdown();
		}
		
		return result;
	}
}
