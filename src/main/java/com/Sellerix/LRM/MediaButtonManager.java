/*
 * Declares native key-down and key-up hooks; LRMActivity treats a true return as consumed.
 */
package com.Sellerix.LRM;

public class MediaButtonManager
{
    public static native boolean onKeyDown(int qtKey);
    public static native boolean onKeyUp  (int qtKey);
}
