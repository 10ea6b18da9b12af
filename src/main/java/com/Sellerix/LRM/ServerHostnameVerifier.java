package com.Sellerix.LRM;

import android.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

//
// ServerHostnameVerifier
//

public class ServerHostnameVerifier implements HostnameVerifier {
	private Server m_server = null;
	
	public ServerHostnameVerifier(Server server) {
		m_server = server;
	}
	
	@Override
	public boolean verify(String hostname, SSLSession session) {
		try {
			// if this server account has been made explicitly trusted,
			// skip consulting the built-in processor of this session
			if (m_server.isCertificateChainWhiteListed_noThrow(session.getPeerCertificates()))
				return true;
			// the default processor will check if the supplied certificate 
			// has been issued for the name (such as a wildcard certificate)
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		} catch (Exception e) {
			Log.w(LogTag, "ServerHostnameVerifier.verify: " + e);
		}
		// Any exception, including a null server, rejects the host.
		return false;
	}

	private final String LogTag = "LRM Error";
}
