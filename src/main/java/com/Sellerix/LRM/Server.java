/*
 * Holds one server's connection settings parsed from an XML element, plus a map of allowed
 * certificate fingerprint pairs. The constructor reads the attributes of the current start tag and
 * decodes the stored password with a key derived from other attribute values. It then advances the
 * parser through the element's children, collecting WhiteHash entries, until it reaches the
 * element's end tag. isCertificateChainWhiteListed_noThrow hashes the leaf certificate with SHA-1
 * and SHA-256 and checks that pair against the map. A mutable failed flag lets callers record the
 * outcome of the last request.
 */
package com.Sellerix.LRM;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

public class Server
{
    // static members ////////////////////////////////////////////////////////////////////////////

    public static Server makeFromXmlElement_orNull_noThrow(XmlPullParser parser)
    {
        try
        {
            return new Server(parser);
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "Server.makeFromXmlElement_orNull_noThrow: " + e);
            return null;
        }
    }

    // instance members //////////////////////////////////////////////////////////////////////////

    public int      id()            { return m_id; }
    public String   host()          { return m_host; }
    public int      port()          { return m_port; }
    public String   user()          { return m_user; }
    public String   pass()          { return m_pass; }
    public boolean  https()         { return m_https; }
    public boolean  eventsEnabled() { return m_eventsEnabled; }
    public boolean  cloudEnabled()  { return m_cloudEnabled; }

    /**
     * Keys are SHA-1 hex strings and values SHA-256 hex strings; the field itself is returned, not
     * a copy.
     */
    public Map<String, String> whiteHashes() { return m_whiteHashes; }

    public void dumpWithTagAndPrefix_noThrow(String tag, String prefix, String indent)
    {
        try
        {
            // The password is printed as *** so it never reaches the log.
            Log.w(tag, indent + prefix + " Server:\n" +
                indent + "    id:            " + id() + "\n" +
                indent + "    host:          " + host() + "\n" +
                indent + "    port:          " + port() + "\n" +
                indent + "    user:          " + user() + "\n" +
                indent + "    pass:          " + "***" + "\n" +
                indent + "    https:         " + https() + "\n" +
                indent + "    eventsEnabled: " + eventsEnabled() + "\n" +
                indent + "    cloudEnabled:  " + cloudEnabled() + "\n");
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "Server.dumpWithTagAndPrefix_noThrow: " + e);
        }
    }

    /**
     * Both parts must match: sha1 must be a key, and its stored value must equal sha256 exactly.
     * The comparison is case-sensitive, so stored values must be lowercase hex to match
     * bytesToHexFormatted output.
     */
    public boolean isHashPairWhiteListed_noThrow(String sha1, String sha256)
    {
        try
        {
            String white_sha256 = m_whiteHashes.get(sha1);
            if (white_sha256 != null)
            {
                return white_sha256.equals(sha256);
            }
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "Server.isHashPairWhiteListed_noThrow: " + e);
        }

        return false;
    }

    public boolean isCertificateChainWhiteListed_noThrow(Certificate[] chain)
    {
        try
        {
            // Only chain[0], the leaf certificate, is checked; a null or empty chain gives false.
            if (chain != null && chain.length > 0)
            {
                Certificate cert = chain[0];

                MessageDigest sha1   = MessageDigest.getInstance("SHA-1");
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

                // Both digests are taken over the same encoded certificate bytes.
                byte[] sha1_binary   = sha1.digest(cert.getEncoded());
                byte[] sha256_binary = sha256.digest(cert.getEncoded());

                return isHashPairWhiteListed_noThrow(bytesToHexFormatted(sha1_binary), bytesToHexFormatted(sha256_binary));
            }
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "Server.isCertificateChainWhiteListed_noThrow: " + e);
        }

        return false;
    }

    /**
     * ServerEventFetchOperation sets this after each fetch, to true when the request did not
     * succeed.
     */
    public void setFailed(boolean failed) { m_failed = failed; }

    public boolean getFailed() { return m_failed; }

    @Override
    public String toString()
    {
        if (https()) return "https://" + host() + ":" + port();
        else         return "http://" + host() + ":" + port();
    }

    // internals /////////////////////////////////////////////////////////////////////////////////

    private int     m_id            = 0;
    private String  m_host          = "";
    private int     m_port          = 0;
    private String  m_user          = "";
    private String  m_pass          = "";
    private boolean m_https         = false;
    private boolean m_eventsEnabled = false;
    private boolean m_cloudEnabled  = false;

    /**
     * TreeMap keyed by sha1; a repeated sha1 overwrites the earlier sha256.
     */
    private Map<String, String> m_whiteHashes = new TreeMap<String, String>();

    private boolean m_failed = false;

    private Server(XmlPullParser parser) throws Exception
    {
        String id           = parser.getAttributeValue(null, "id");
        // name and the two view-set values are not stored; they only feed the password key.
        String name         = parser.getAttributeValue(null, "name");
        String host         = parser.getAttributeValue(null, "host");
        String port         = parser.getAttributeValue(null, "port");
        String username     = parser.getAttributeValue(null, "username");
        String passwordE    = parser.getAttributeValue(null, "passwordE");
        String nextViewSet  = parser.getAttributeValue(null, "nextLayout");
        String viewSet      = parser.getAttributeValue(null, "layout");
        String https        = parser.getAttributeValue(null, "https");
        String events       = parser.getAttributeValue(null, "events");
        String cloud        = parser.getAttributeValue(null, "cloud");

        // Fall back to the older attribute names
        //
        if (nextViewSet == null)
        {
            // Each older attribute name is read only when the newer name is absent.
            nextViewSet = parser.getAttributeValue(null, "nextViewSet");
        }
        if (viewSet == null)
        {
            viewSet = parser.getAttributeValue(null, "viewSet");
        }

        // All of these are required; https, events and cloud are optional.
        if (id == null || name == null || host == null ||
            port == null || username == null || passwordE == null ||
            nextViewSet == null || viewSet == null)
        {
            throw new Exception("Not enough data in Server XML element");
        }

        // A non-numeric id or port throws NumberFormatException, and the factory then returns
        // null.
        int id_int         = Integer.parseInt(id);
        int port_int       = Integer.parseInt(port);

        if (id_int > 0 && port_int > 0)
        {
            // The key is the plain concatenation, in this order, of the identity attributes, so a
            // change to any of them gives a different key and a different decoded password.
            String pass = openAdHoc(name + host + username + id + port + nextViewSet + viewSet, passwordE);

            m_id           = id_int;
            m_host         = host;
            m_port         = port_int;
            m_user         = username;
            m_pass         = pass;
            // https is off unless the attribute is exactly "true". events and cloud are on when
            // absent and off for any other value, for example "false" or "TRUE".
            m_https        = ((https  != null) && (https.equals("true") == true));
            m_eventsEnabled = ((events == null) || (events.equals("true") == true));
            m_cloudEnabled  = ((cloud  == null) || (cloud.equals("true") == true));
        }

        // Collect WhiteHash children of this element
        //
        int depth     = 0;
        int eventType = parser.next();

        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                {
                    String tag = parser.getName();

                    // Only direct children named WhiteHash are read; every other or deeper tag
                    // still raises depth, so its END_TAG keeps the count balanced.
                    if (depth != 0 || tag.equals("WhiteHash") == false)
                    {
                        ++depth;
                        break;
                    }
                    ++depth;

                    String sha1   = parser.getAttributeValue(null, "sha1");
                    String sha256 = parser.getAttributeValue(null, "sha256");
                    // A WhiteHash lacking either attribute is silently skipped.
                    if (sha1 != null && sha256 != null)
                    {
                        m_whiteHashes.put(sha1, sha256);
                    }
                    break;
                }

                case XmlPullParser.END_TAG:
                {
                    --depth;
                    // depth goes negative only at the server element's own END_TAG, so parsing
                    // stops with the parser positioned on it.
                    if (depth < 0) return;
                    break;
                }

                default:
                    break;
            }

            eventType = parser.next();
        }
    }

    /**
     * Each byte becomes two lowercase hex digits with no separators, for example 0x0A gives "0a".
     */
    private String bytesToHexFormatted(byte[] bytes)
    {
        final StringBuilder builder = new StringBuilder(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++)
        {
            // Masking with 0xFF turns a negative byte such as -10 into 246, which gives "f6"
            // instead of a sign-extended value.
            String temp = Integer.toHexString(bytes[i] & 0xFF);
            if (temp.length() == 1)
            {
                temp = "0" + temp;
            }
            builder.append(temp.toLowerCase());
        }

        return builder.toString();
    }

    /**
     * Derives a 16-byte MD5 key from key, then decodes data laid out as '1' + Base64. The decoded
     * bytes are XORed with the repeating key; the first resulting byte n says how many filler
     * bytes follow it, and the rest is the UTF-8 password. For example, XORed bytes [2, x, y, 'a',
     * 'b'] give an out length of 5 - 2 - 1 = 2, so the result is "ab".
     */
    private String openAdHoc(String key, String data) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        // Use FIXED key for in-file obfuscation
        //
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(key.getBytes("UTF-8"));
        byte[] secret = md.digest();

        // If password starts with '1', obfuscation was applied, else an empty password is returned
        //
        if (data.length() > 0 && data.charAt(0) == '1')
        {
            byte[] buf = Base64.decode(data.substring(1), Base64.DEFAULT);
            for (int i = 0; i < buf.length; ++i)
            {
                // i % 16 repeats the 16-byte key across buffers longer than the key.
                buf[i] ^= secret[i % secret.length];
            }

            int trash = buf[0];
            // If the first byte is negative or larger than the remaining length, the array size or
            // copy index goes out of range and the throw makes construction fail.
            byte[] out = new byte[buf.length - trash - 1];
            for (int i = 0; i < out.length; ++i)
            {
                out[i] = buf[trash + 1 + i];
            }

            return new String(out, "UTF8");
        }
        else
        {
            return "";
        }

    }
}
