/*
 * Forwards key press and release codes to native handlers, which return booleans.
 */
package com.Sellerix.LRM;

public class FiveButtonManager {
    public static native boolean onKeyDown(int keyCode);
    public static native boolean onKeyUp(int keyCode);
}
