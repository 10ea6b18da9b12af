/*
 * Wraps a single HTTP GET to a server URL on its own AsyncHttpClient. The client's SSL layer uses
 * ServerTrustManager and ServerHostnameVerifier for that server, and ServerDigestMiddleware is
 * inserted. Make one with the factory, then start it once with either a string or a
 * byte-buffer-list callback; a second start throws internally and the _noThrow wrapper returns
 * false. After cancel_noThrow the client is dropped, so any later start attempt also returns
 * false.
 */
package com.Sellerix.LRM;

import android.util.Log;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

//
// ServerHttpOperation
//

public class ServerHttpOperation {
	/**
	 * Returns null if the TLS context can't be created or initialized.
	 */
	public static ServerHttpOperation makeForServerAndUrl_orNull_noThrow(Server server, String url) {
		try {
			return new ServerHttpOperation(server, url);
		} catch (Exception e) {
			Log.w(LogTag, "ServerHttpOperation.makeForServerAndUrl_orNull_noThrow: " + e);
		}
		return null;
	}

    public boolean started() {
        return m_started;
    }

	public boolean startWithStringCallback_noThrow(AsyncHttpClient.StringCallback stringCallback, int timeoutMillis) {
		try {
			return startWithStringCallback(stringCallback, timeoutMillis);
		} catch (Exception e) {
			Log.w(LogTag, "ServerHttpOperation.startWithStringCallback_noThrow: " + e);
		}
		return false;
	}

	public boolean startWithByteBufferListCallback_noThrow(AsyncHttpClient.DownloadCallback downloadCallback, int timeoutMillis) {
		try {
			return startWithByteBufferListCallback(downloadCallback, timeoutMillis);
		} catch (Exception e) {
			Log.w(LogTag, "ServerHttpOperation.startWithByteBufferListCallback_noThrow: " + e);
		}
		return false;
	}
	
	/**
	 * Cancels the pending request if one was started, then releases the future and the client.
	 */
	public void cancel_noThrow() {
		try {
			if (null != m_future)
				m_future.cancel();
			m_future = null;
			m_httpClient = null;
		} catch (Exception e) {
			Log.w(LogTag, "ServerHttpOperation.cancel_noThrow: " + e);
		}
	}
	
	private Server m_server = null;
	private String m_url = "";
	private AsyncHttpClient m_httpClient = null;
	private Future m_future = null;
    private boolean m_started = false;

	/**
	 * Initializes the TLS context with the server-specific trust manager and no key managers, so
	 * no client certificate is offered. The same trust manager array is also handed to the SSL
	 * middleware.
	 */
	private ServerHttpOperation(Server server, String url) throws KeyManagementException, NoSuchAlgorithmException {
		m_server = server;
		m_url = url;

		// make ASync http client
		AsyncServer asyncServer = AsyncServer.getDefault();
		m_httpClient = new AsyncHttpClient(asyncServer);

		TrustManager[] wrappedTrustManagers = new TrustManager[] { new ServerTrustManager(m_server) };

		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, wrappedTrustManagers, new SecureRandom());

		// grab reference to AsyncSSLSocketMiddleware of our client and initialize
		// it with our custom trust managers
		m_httpClient.getSSLSocketMiddleware().setTrustManagers(wrappedTrustManagers);
		m_httpClient.getSSLSocketMiddleware().setHostnameVerifier(new ServerHostnameVerifier(m_server));
		m_httpClient.getSSLSocketMiddleware().setSSLContext(sslContext);

		// inject Digest authentication for this server
		m_httpClient.insertMiddleware(new ServerDigestMiddleware(m_server));
	}
	
	/**
	 * m_started is set only after executeString returns, so an exception while building or
	 * executing the request leaves the operation startable.
	 */
	private boolean startWithStringCallback(AsyncHttpClient.StringCallback stringCallback, int timeoutMillis) throws Exception {
        if (m_started)
            throw new Exception("ERROR: ServerHttpOperation.startWithStringCallback: attempting double-start");
		AsyncHttpGet asyncHttpGet = new AsyncHttpGet(m_url);
		asyncHttpGet.setTimeout(timeoutMillis);
		setCommonRequestParameters(asyncHttpGet);

		m_future = m_httpClient.executeString(asyncHttpGet, stringCallback);
        m_started = true;
		return true;
	}
	
	/**
	 * Same flow as the string variant, but the response body is delivered as a ByteBufferList to
	 * the download callback.
	 */
	private boolean startWithByteBufferListCallback(AsyncHttpClient.DownloadCallback downloadCallback, int timeoutMillis) throws Exception {
        if (m_started)
            throw new Exception("ERROR: ServerHttpOperation.startWithByteBufferListCallback: attempting double-start");
		AsyncHttpGet asyncHttpGet = new AsyncHttpGet(m_url);
		asyncHttpGet.setTimeout(timeoutMillis);
		setCommonRequestParameters(asyncHttpGet);

		m_future = m_httpClient.executeByteBufferList(asyncHttpGet, downloadCallback);
        m_started = true;
		return true;
	}
	
	/**
	 * Splits WIDGET_USER_AGENT_STRING as name$platform$major.minor.build. Example:
	 * "Name$android$1.2.3" gives User-Agent "Name-android" and X-Client-Version
	 * (1<<48)+(2<<32)+(3<<16) = 281483566841856. Any other number of parts keeps the placeholder
	 * values. A non-numeric version part throws NumberFormatException out of start, which the
	 * _noThrow wrapper reports as false.
	 */
	private void setCommonRequestParameters(AsyncHttpGet asyncHttpGet) {
		// Building and setting User-Agent from "name$platform$major.minor.build"
		String appNameVersionParts[] = ServiceConstantsOEM.WIDGET_USER_AGENT_STRING.split("\\$", 0);
		String userAgent = "UnknownUserAgent";
		String xClientVersion = "UnknownClientVersion";
		if (3 == appNameVersionParts.length) {
			userAgent = appNameVersionParts[0] + "-" + appNameVersionParts[1];
			String versionParts[] = appNameVersionParts[2].split("\\.", 0);
			if (3 == versionParts.length) {
				long major = Long.parseLong(versionParts[0]);
				long minor = Long.parseLong(versionParts[1]);
				long build = Long.parseLong(versionParts[2]);
				long version = ((major << 48) + (minor << 32) + (build << 16));
				xClientVersion = version + "";
			}
		}
		asyncHttpGet.setHeader("User-Agent", userAgent);
		asyncHttpGet.setHeader("X-Client-Version", xClientVersion);
		
		// Avoiding caching.
		asyncHttpGet.setHeader("Cache-Control", "no-transform, no-cache, no-store, max-age=0");
		asyncHttpGet.setHeader("Pragma", "no-cache");
	}

	private static final String LogTag = "LRM Error";
}
