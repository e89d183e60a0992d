/*
 * Builds one shared HTTP client lazily and hands the same instance to every caller, backed by a
 * thread-safe pooled connection manager held in a second static field. Each reuse first prunes
 * stale pooled connections. shutdown() closes the pool and clears the client, so the next
 * getHttpClient call builds a new manager and client from scratch.
 */
package com.ixlevan.android.api.network;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RCMHttpClient;

import java.util.concurrent.TimeUnit;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientFactory {

	private static HttpClient httpClient;
	private static ClientConnectionManager connectionManager;
	
	/**
	 * The first call, or the first after shutdown, builds the client. Later calls return the
	 * cached instance after cleaning the pool.
	 */
	public static HttpClient getHttpClient() {
		if(httpClient != null){
			connectionManager.closeExpiredConnections();
			// 600 seconds is ten minutes. A connection unused that long is closed before the
			// client is handed out again.
			connectionManager.closeIdleConnections(600, TimeUnit.SECONDS);
			return httpClient;
		}
		
		HttpParams params = new BasicHttpParams();
		// The pool is capped at 10 open connections across all hosts.
		ConnManagerParams.setMaxTotalConnections(params, 10);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// The connect timeout is 30 * 1000 = 30000 ms. ConnManagerParams.setTimeout below uses the
		// same 30 s as the wait for a free pooled connection.
		HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
		HttpConnectionParams.setSoTimeout(params, 30 * 6000); //3 minutes timeout
		ConnManagerParams.setTimeout(params, 30 * 1000);
		// Redirects are followed automatically, at most 5 hops, and a chain that revisits a URL is
		// allowed.
		params.setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);
		params.setIntParameter(ClientPNames.MAX_REDIRECTS, 5);
		params.setBooleanParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS,true);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only https on port 443 and http on port 80 are registered, so a URL with any other
		// scheme cannot be executed.
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		
		connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		
		httpClient = new RCMHttpClient(connectionManager, params);
		return httpClient;
	}
	 
	/**
	 * Only httpClient is cleared. getHttpClient checks that field alone, so the shut-down manager
	 * is replaced on the next call.
	 */
	public static void shutdown(){
		MktLog.d("[RC] HttpClientFactory", "shutdown()");
		if (connectionManager!=null) {
			connectionManager.shutdown();
			httpClient = null;
		}
	}
}
