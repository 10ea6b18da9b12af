package com.Sellerix.stubs;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Part of the Qt side's stand-in: writes the files that the Qt side writes for the services, in
 * the app's files folder (servers.xml with each password encoded as that file format stores it).
 */
public class QtFiles {
    public static File write(Context context, String name, String content) throws Exception {
        File file = new File(context.getFilesDir(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(Context context, String name) throws Exception {
        return new String(Files.readAllBytes(new File(context.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    /** A Server element; extra holds the rest of its attributes and children follow it. */
    public static String server(int id, int port, String user, String password, String extra, String children) throws Exception {
        String name = "Server" + id, host = "127.0.0.1", layout = "1", nextLayout = "2";
        return "<Server id=\"" + id + "\" name=\"" + name + "\" host=\"" + host + "\" port=\"" + port
            + "\" username=\"" + user + "\" passwordE=\"" + passwordE(name + host + user + id + port + nextLayout + layout, password)
            + "\" layout=\"" + layout + "\" nextLayout=\"" + nextLayout + "\" " + extra + ">" + children + "</Server>";
    }

    /** The password as servers.xml stores it: '1', then Base64 of a counted filler and the text, masked with MD5(key). */
    static String passwordE(String key, String password) throws Exception {
        byte[] secret = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        byte[] text = password.getBytes(StandardCharsets.UTF_8);
        byte[] buf = new byte[3 + text.length];
        buf[0] = 2;
        buf[1] = 7;
        buf[2] = 9;
        System.arraycopy(text, 0, buf, 3, text.length);
        for (int i = 0; i < buf.length; ++i)
            buf[i] ^= secret[i % secret.length];
        return "1" + Base64.encodeToString(buf, Base64.NO_WRAP);
    }
}
