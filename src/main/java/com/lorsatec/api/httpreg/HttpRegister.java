/*
 * Sends a device registration request and reports whether it succeeded. makeRequest fills the
 * request body fields for an agent role. register serialises the request, prefixes it with
 * "XMLREQ=" and POSTs it through executeHttpRequest to a URL from configuration. For a 200 reply
 * it parses the body. The outcome is returned as a boolean and, if a callback is set, passed to
 * onFinished with the parsed response or to onFailed with the HTTP status. The alwaysFromDB flag
 * is only passed through to the URL lookup.
 */
package com.lorsatec.api.httpreg;

import android.os.Build;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.Compatibility;
import com.lorsatec.api.xml.WrongXmlSource;
import com.lorsatec.parsers.httpreg.HttpRegisterRequest;
import com.lorsatec.parsers.httpreg.HttpRegisterResponse;
import com.ixlevan.android.RCMConfig;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.api.network.HttpClientFactory;
import com.ixlevan.android.encryption.GeneralSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.xml.sax.SAXException;

public class HttpRegister {
	
	public enum AgentRole
	{
		agent_iPhone,
		agent_SoftPhone,
		agent_OtherPhone,
		agent_Android
	};
	
	/**
	 * Each constant pairs a numeric code with a log-style message.
	 */
	public enum HttpRegistrationStatus
	{
		HTTP_REG_OK(0, "HTTPREG OK"),
		HTTP_REG_INVALID_CREDENTIAL(1, "HTTPREG FAILED INVALID_CREDENTIAL"),
		HTTP_REG_FAILED(2, "HTTPREG FAILED"),
		HTTP_REG_FAILED_ADDING_ACCOUNT(3, "HTTPREG FAILED ADDING_ACCOUNT"),
		HTTP_REG_UNKNOWN(4, "HTTPREG UNKNOWN STATUS");		
		
		private final int code;
		private final String msg;
		
		HttpRegistrationStatus(int code, String msg)
		{
			this.code = code;
			this.msg = msg;
		}
	};	
	
	/**
	 * Holds a single callback, not a list; while null, register reports only through its return
	 * value.
	 */
	IHttpRegisterCallback m_callback = null;
	
	/**
	 * Handed to the configuration URL lookup on every register call.
	 */
	private boolean m_alwaysFromDB = false;
	
	public HttpRegister(IHttpRegisterCallback callback, boolean alwaysFromDB) 
	{
		m_alwaysFromDB = alwaysFromDB;
		// A null callback leaves m_callback unset.
		updateCallbackList(callback, true);
	}
	
	public HttpRegister(boolean alwaysFromDB){
		m_alwaysFromDB = alwaysFromDB;
	}
	
	public static HttpRegisterRequest makeRequest(AgentRole agent)
	{
		HttpRegisterRequest request = new HttpRegisterRequest();
		// agent_OtherPhone matches no branch, so only the common fields set below are filled for
		// it.
		if (agent == AgentRole.agent_iPhone)
		{
			request.getTag_2_Bdy().setEdtn(12);
			request.getTag_2_Bdy().setVr("4.60.109.99");
			request.getTag_2_Bdy().setOSVr("iPhone");
			request.getTag_2_Bdy().setOSBld("3");
		}
		else if (agent == AgentRole.agent_SoftPhone)
		{

			request.getTag_2_Bdy().setEdtn(12);
			request.getTag_2_Bdy().setVr("4.60.109.99");
			request.getTag_2_Bdy().setOSVr("2003");
			request.getTag_2_Bdy().setOSBld("3790");
		}
		else if (agent == AgentRole.agent_Android)
		{
			request.getTag_2_Bdy().setEdtn(17);
			// Android sends the OS release string as the version and the API level as the build,
			// e.g. API level 23 becomes "23".
			request.getTag_2_Bdy().setVr(Build.VERSION.RELEASE);
			request.getTag_2_Bdy().setOSVr("Android");
			request.getTag_2_Bdy().setOSBld(Integer.toString(Compatibility.getApiLevel()));
		}
		// The device is identified by the device name and build ID joined with a hyphen.
		String id = Build.DEVICE + "-" + Build.ID; 
		request.getTag_2_Bdy().setPC(id); 
		request.getTag_2_Bdy().setOSUsr(Build.USER); 
		request.getTag_2_Bdy().setOSDom(""); 
		request.getTag_2_Bdy().setTrnspCpb("Tls"); 

		return request;
	}
	

	
	/**
	 * With add false the callback is cleared whatever is passed; with add true a null argument
	 * keeps the existing one.
	 */
	private void updateCallbackList(IHttpRegisterCallback callback, boolean add) {
		if (!add)
		{
			m_callback = null;
		}
		else if (callback != null)
		{
			m_callback = callback;
		}
	}
	
	/**
	 * Returns true only when the server answered 200 and the body parsed without an exception;
	 * every earlier failure leaves fSuccess false.
	 */
	public boolean register(HttpRegisterRequest request) 
	{
		HttpRegisterResponse response = null;
		
		MktLog.e("[RC]Validation", "HttpRegistration:register->");
		
		// Stays 0 when the request is null, serialisation fails or no response arrives, so
		// onFailed(0) means no HTTP status was obtained.
		int http_error = 0;

		boolean fSuccess = false;
		
		if (request != null)
		{
			HttpResponse httpResponse = null;
			InputStream is = null;
			
			ByteArrayOutputStream s_out = new ByteArrayOutputStream();
			try 
			{
				if (!request.toStream(s_out)) 
				{
					MktLog.e("HttpRegister", "register(), request.toStream false");
				}
				else
				{
					String sRequest = "XMLREQ=" + s_out.toString();	
					try
					{
						if (GeneralSettings.getSettings().isLogcatEnabled())
						{
							// The request is not logged since it can contain the credentials
						}
						String sUrl = RCMConfig.get_HTTPREG_URL(IxleVanApp.getContextRC(), m_alwaysFromDB);
						
						httpResponse = executeHttpRequest(sRequest, sUrl);
						if (httpResponse != null) 
						{
							http_error = httpResponse.getStatusLine().getStatusCode();
							// Any other code stays in http_error and reaches onFailed, e.g. a 500
							// reply gives onFailed(500).
							if (http_error == 200)
							{
								response = new HttpRegisterResponse(null);

								try 
								{
									HttpEntity entity = httpResponse.getEntity();
									is = entity.getContent();
									response.parseResponse(is);
									fSuccess = true;
								} 
								catch (IllegalStateException e) {
									MktLog.e("HttpRegister", "register() ", e);
									response = null;
								} catch (ParserConfigurationException e) {
									MktLog.e("HttpRegister", "register() ", e);
									response = null;
								} catch (SAXException e) {
									MktLog.e("HttpRegister", "register() ", e);
									response = null;
								} finally {
									// Closing the stream and consuming the entity in finally lets
									// the client reuse the connection even when parsing failed.
									if (is != null) 
									{
										try {
											is.close();
										} catch (Throwable t) {
										}
									}
									if (httpResponse != null) 
									{ 
										try {
											httpResponse.getEntity().consumeContent();
										} catch (Throwable t) { 
										} 
									} 
								}
							} 
						}
					}
					catch(IOException e)
					{
						// I/O errors while building the body or reading the reply end up here and
						// count as failure.
						MktLog.e("HttpRegister", "register(): ", e);
					}
				}
			} 
			catch (WrongXmlSource e) 
			{
				MktLog.e("HttpRegister", "register(): ", e);
			}
		}
		
		MktLog.i("[RC]Validation", "HttpRegistration:register<- http_error="+http_error);
		// The callback runs on the calling thread, after the network call has finished.
		if (m_callback != null)
		{
			if (fSuccess)
				m_callback.onFinished(fSuccess == false ? null : response);
			else
				m_callback.onFailed(http_error);
		}
		
		return fSuccess;
	}
	/**
	 * Any exception from execute is logged and turned into null, so register sees no response and
	 * reports status 0.
	 */
	private static HttpResponse executeHttpRequest(String sRequest, String sUrl) throws IOException
	{
		HttpClient httpClient = HttpClientFactory.getHttpClient();
		HttpResponse resp = null;
		
		// The UTF-8 encoding matches the charset declared in the Content-Type header.
		HttpEntity ent = new StringEntity(sRequest, "UTF-8");
		HttpPost p = new HttpPost(sUrl);
		p.addHeader("Content-Type", "text/xml; charset=utf-8");
		p.addHeader("Connection", "Keep-Alive");
		p.setEntity(ent);
		
		try
		{
			resp = httpClient.execute(p);
		}
		catch (Throwable t)
		{
			MktLog.e("HttpRegister", " failed client.execute: error:", t);
			resp = null;
		}
		return resp;
	}
}
