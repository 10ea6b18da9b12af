package com.Sellerix.LRM;

import android.util.Log;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

//
// ServerTrustManager
//

public class ServerTrustManager implements X509TrustManager {

	// a certificate chain whitelisted for the server is accepted as is;
	// any other chain is checked by the platform's default trust manager.

	private Server m_server = null;
	private X509TrustManager m_originalX509TrustManager = null;

	public ServerTrustManager(Server server) {
		m_server = server;						
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		// no client checking
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

		// The default trust manager is created lazily on the first check and taken as the first
		// entry the factory returns.
		if(null == m_originalX509TrustManager) {
			try {
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
				trustManagerFactory.init((KeyStore) null);
				m_originalX509TrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
			} catch (Exception e){
				Log.w(LogTag, "ServerTrustManager.checkServerTrusted: could not create X509TrustManager");
			}
		}

		// If creating the default trust manager failed, a chain that is not whitelisted throws a
		// NullPointerException here instead of a CertificateException.
		if (!m_server.isCertificateChainWhiteListed_noThrow(chain))
			// otherwise, use the default trust check for server
			m_originalX509TrustManager.checkServerTrusted(chain, authType);

	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Returning null here departs from the X509TrustManager contract, which calls for an empty
		// array.
		return null;
	}

	private final String LogTag = "LRM Error";
}
