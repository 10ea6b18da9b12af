/*
 * Answers an HTTP Digest challenge for one Server at most once per middleware instance. When a
 * response arrives, processResponse decides whether to retry: only a 401 seen while the nonce
 * count is still zero is handled. It parses the WWW-Authenticate challenge into nonce, realm,
 * opaque and qop, and keeps any Evo-Token header. createRequest then computes the qop digest
 * response from the server's user and password, sets the Authorization header on the original
 * request and returns it to be sent again. For user names containing a backslash, when an
 * Evo-Token was received, it also adds a header carrying RSA-encrypted credentials.
 */
package com.Sellerix.LRM;

import android.util.Base64;
import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClientMiddleware;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.SimpleMiddleware;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.Cipher;

public class ServerDigestMiddleware extends SimpleMiddleware
{
    // internals /////////////////////////////////////////////////////////////////////////////////

    private Server m_server   = null;
    /**
     * Nonce count and one-shot guard: 0 means no challenge has been answered yet, and any later
     * 401 is passed through once it is above zero.
     */
    private int    m_nc       = 0;
    private String m_nonce    = null;
    private String m_realm    = null;
    private String m_opaque   = null;
    private String m_qop      = null;
    private String m_evoToken = null;

    public ServerDigestMiddleware(Server server)
    {
        m_server = server;
    }

    // AsyncHttpClient.Middleware ////////////////////////////////////////////////////////////////

    @Override
    public AsyncHttpRequest onResponseReady(AsyncHttpClientMiddleware.OnResponseReadyData data)
    {
        try
        {
            // A malformed challenge throws and is caught below, so it too leads to no retry.
            if (processResponse(data) == false) return null;
            else                                return createRequest(data);
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ServerDigestMiddleware.onResponseReady: " + e);
            return null;
        }
    }

    // internals /////////////////////////////////////////////////////////////////////////////////

    private boolean processResponse(AsyncHttpClientMiddleware.OnResponseReadyData data) throws Exception
    {
        // Successful responses and responses other than 401 are left untouched.
        if (data.response.code() == 200)
        {
            return false;
        }
        else if (data.response.code() != 401)
        {
            return false;
        }
        else if (m_nc > 0)
        {
            // Only the first 401 is answered, which keeps rejected credentials from looping.
            return false;
        }

        //

        m_nc = 1;

        // m_nc is already 1 here, so even a challenge that throws below blocks further retries.
        String auth = data.response.headers().get("WWW-Authenticate");
        if (auth == null) throw new Exception("Missing WWW-Authenticate header");

        // A header shorter than "Digest " makes substring throw, which onResponseReady catches.
        if (auth.substring(0, "Digest ".length()).equals("Digest ") == false)
        {
            throw new Exception("WWW-Authenticate does not contain a Digest auth challenge");
        }

        // Expects exactly four parameters separated by comma-space, for example realm="r",
        // nonce="n", opaque="o", qop="auth"; any fifth parameter or other separator is rejected.
        String[] parts = auth.substring("Digest ".length()).split(", ", 0);
        if (parts.length != 4)
        {
            throw new Exception("Bad WWW-Authenticate Digest challenge composition");
        }

        for (int i = 0; i < parts.length; ++i)     // each part is key="value"
        {
            // The key is the text before '='. The value is the text between the first pair of
            // quotes, so an unquoted value, qop included, throws an index error.
            String   key  = parts[i].split("=", 0)[0];
            String   val  = parts[i].split("\"", 0)[1];

            // Unknown keys are ignored, and for a repeated key the last value wins.
            if (key.equals("nonce"))  m_nonce  = val;
            if (key.equals("realm"))  m_realm  = val;
            if (key.equals("opaque")) m_opaque = val;
            if (key.equals("qop"))    m_qop    = val;
        }

        //

        if (m_nonce  == null || m_nonce.length()  == 0 ||
            m_realm  == null || m_realm.length()  == 0 ||
            m_opaque == null || m_opaque.length() == 0 ||
            m_qop    == null || m_qop.length()    == 0)
        {
            throw new Exception("Bad WWW-Authenticate Digest challenge contents");
        }

        //

        m_evoToken = data.response.headers().get("Evo-Token");

        return true;
    }

    private AsyncHttpRequest createRequest(AsyncHttpClientMiddleware.OnResponseReadyData data) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        String query = data.request.getUri().getQuery();
        String path  = data.request.getUri().getPath();
        // The digest uri is the path plus any query, for example
        // /getEventNotification?replyOnlyOnNewEvent=false.
        String uri   = (path == null ? "" : path) + ((query == null || query.length() == 0) ? "" : "?" + query);
        // Zero-padded to eight digits, so the first answer sends "00000001".
        String nc    = String.format("%08d", m_nc);
        // The cnonce is the first 16 hex digits of a random UUID with its dashes removed.
        String cnonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

        // response = MD5(HA1:nonce:nc:cnonce:qop:HA2), with HA1 = MD5(user:realm:pass) and HA2
        // built with the method fixed as GET.
        final String ha1                   = md5(m_server.user() + ":" + m_realm + ":" + m_server.pass());
        final String ha2                   = md5("GET:" + uri);
        String       expectedDigestResponse = md5(ha1 + ":" + m_nonce + ":" + nc + ":" + cnonce + ":" + m_qop + ":" + ha2);

        //

        String digest = "Digest " +
                        "username=\"" + m_server.user() + "\", " +
                        "realm=\"" + m_realm + "\", " +
                        "nonce=\"" + m_nonce + "\", " +
                        "uri=\"" + uri + "\", " +
                        "response=\"" + expectedDigestResponse + "\", " +
                        "opaque=\"" + m_opaque + "\", " +
                        "qop=" + m_qop + ", " +
                        "nc=" + nc + ", " +
                        "cnonce=\"" + cnonce + "\"";
        // Raising the count past 1 keeps processResponse from answering again.
        m_nc++;
        AsyncHttpRequest req = data.request;

        req.setHeader("Authorization", digest);

        //

        boolean     containsBackSlashInUserName = m_server.user().indexOf('\\') >= 0;
        if (m_evoToken != null && m_evoToken.length() > 0 && containsBackSlashInUserName)
        {
            // The header value is Base64 of encrypt(user\npass\n5 digits) + "---" + token + "---"
            // + 5 digits.
            req.setHeader("Evo-Token-Response", Base64.encodeToString(
                (encrypt(m_server.user() + "\n" + m_server.pass() + "\n" + randomString(5)) + "---" + m_evoToken + "---" + randomString(5)).getBytes("UTF-8"),
                Base64.NO_WRAP
            ));
        }

        return req;
    }

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters.
     */
    private String md5(String s) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(s.getBytes("UTF-8"));
        byte[] digest = md.digest();

        final String   hex    = "0123456789abcdef";
        StringBuilder  hash   = new StringBuilder(digest.length*2);
        for(int i=0; i < digest.length; ++i)
        {
            int b = digest[i] & 0xFF;
            // The high nibble comes first, so byte 0xA7 is written as "a7".
            hash.append(hex.charAt((b & 0xf0) >> 4));
            hash.append(hex.charAt((b & 0x0f) >> 0));
        }
        return hash.toString();
    }

    /**
     * Uses RSA with PKCS#1 padding and returns Base64 without line breaks; on any failure the
     * literal "ERROR" takes the ciphertext's place.
     */
    private static String encrypt(String token)
    {
        try
        {
            Cipher encryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, getPublicKey());

            byte[] bu = encryptCipher.doFinal(token.getBytes("UTF-8"));

            return Base64.encodeToString(bu, Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ServerDigestMiddleware.encrypt: " + e);
            return "ERROR";
        }
    }

    private static RSAPublicKey getPublicKey()
    {
        try
        {
            // Base64 text of an X.509-encoded public key, as X509EncodedKeySpec requires;
            // Base64.DEFAULT skips the embedded newlines.
            String      key = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDD0x3COkw3N0mOoxoWbj26bq64\n2ZhW6806LFN+pHU4yXQ6dAaEuDE2QizmUmBT81XFI4exTOREMeSFfTtW3QCp7CHa\ng5FP+i+n7wJ6hdLIEPumQNNuqvQ6HH39Q3ahIUmvJT2ilbNYcoRISJbPGCxevF6w\noeq61EncrH2VmGuvJwIDAQAB\n";
            KeyFactory factory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT));
            return (RSAPublicKey) factory.generatePublic(publicKeySpec);
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ServerDigestMiddleware.getPublicKey: " + e);
            return null;
        }
    }

    /**
     * Builds len decimal digits from Math.random; % 10 keeps the index inside chars.
     */
    private static String randomString(int len)
    {
        final String chars = "0123456789";
        StringBuilder sb = new StringBuilder();

        while (len-- > 0)
        {
            sb.append(chars.charAt(((int) (Math.random() * 10)) % 10));
        }

        return sb.toString();
    }
}
