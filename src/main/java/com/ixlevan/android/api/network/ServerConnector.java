/*
 * Sends an XML body as a UTF-8 POST through the shared client from HttpClientFactory and returns
 * the raw response, or null on bad input or failure. makeRequest always sends the cookie stored by
 * NetworkManager.setCookie. In GET_COOKIE mode, a 200 response instead feeds each Set-Cookie
 * header back into NetworkManager, so a login-style call stores the cookie that later calls send.
 */
package com.ixlevan.android.api.network;

import android.text.TextUtils;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.api.RequestInfo.AUTH_TYPE;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.provider.RCMProviderHelper;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class ServerConnector {

	public ServerConnector() {
		super();
	}
	/**
	 * Returns null if the url is null or empty, if the body is null, or if executing throws. An
	 * empty body is still sent.
	 */
	public static HttpResponse makeRequest(String url, String xmlRequest) {
		HttpResponse httpResponse = null;
		if( url != null && xmlRequest != null && url.length() > 0) {
			try{
				httpResponse = executeHttpRequest(xmlRequest, url, AUTH_TYPE.SET_COOKIE);
			}catch(Exception e){
				MktLog.e("[RC]ServerConnector", "makeRequest() "+e.getMessage());
			}
		} else {
			// Bad parameters are logged only when build tracing is enabled. Otherwise the null
			// return is silent.
			if(BUILD.TRACES_TO_LOGCAT_ENABLED){
				MktLog.w("[RC]ServerConnector", "wrong params at makeRequest: url = "+(url==null?"null":url) + ", body = "+(xmlRequest==null?"null":xmlRequest));
			}
		}
		return httpResponse;
	}


	private static HttpResponse executeHttpRequest(String requestXml,
			String actionURLRequest, AUTH_TYPE auth_type) throws IOException{
		HttpResponse httpResponse = null;
		HttpClient httpClient = HttpClientFactory.getHttpClient();
		// The body is encoded as UTF-8 to match the charset declared in the Content-Type header.
		HttpEntity postData = new StringEntity(requestXml, "UTF-8");
		HttpPost httpPost = new HttpPost(actionURLRequest);
		httpPost.addHeader("Content-Type", "text/xml; charset=utf-8");
		httpPost.addHeader("Connection", "Keep-Alive");
		// The cookie comes from provider storage, the same store NetworkManager.setCookie writes
		// to.
		String httpCookie = RCMProviderHelper.getHttpCookie(IxleVanApp.getContextRC());

		// The cookie header is added only for SET_COOKIE requests with a non-empty stored cookie.
		if (!TextUtils.isEmpty(httpCookie) && auth_type == AUTH_TYPE.SET_COOKIE){
			httpPost.setHeader("Cookie", httpCookie);
		}
		httpPost.setEntity(postData);

		try {


			if (GeneralSettings.getSettings().isLogcatEnabled()){
 
            }
 
			httpResponse = httpClient.execute(httpPost);
			// A response with a status other than 200 is logged but still returned, so callers
			// must check the status themselves.
			if(httpResponse == null
					|| httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {// != 200
				MktLog.w("[RC]ServerConnector", "HttpResponse code: "+httpResponse.getStatusLine().getStatusCode());
			} else {
				boolean cookieFound = false;
				if(auth_type == AUTH_TYPE.GET_COOKIE) {
					Header[] allHeaders = httpResponse.getAllHeaders();
					if(allHeaders != null) {
						// Every Set-Cookie header is passed to setCookie in turn, so with two
						// headers the later one is what stays stored.
						for(Header header : allHeaders) {
							if("set-cookie".equalsIgnoreCase(header.getName())) {
								NetworkManager.getInstance().setCookie(header.getValue());
								cookieFound = true;
							}
						}
					}
					if(!cookieFound && auth_type == AUTH_TYPE.SET_COOKIE) {
						if(httpClient != null){
							try {
								httpClient.getConnectionManager().shutdown();
							} catch (Exception e) {}
						}
						throw new IOException("Cookie not found!");
					}
				}
			}
		}
		catch (Exception e) {
			MktLog.w("[RC]ServerConnector", "HttpClient exception: "+e.toString());
			httpResponse = null;
		}
		
		return httpResponse;
	}
}
