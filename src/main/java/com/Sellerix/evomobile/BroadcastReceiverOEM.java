/*
 * Subclasses the imported broadcast receiver with an empty body, so it adds nothing of its own.
 */
package com.Sellerix.evomobile;

import com.Sellerix.LRM.BroadcastReceiver;

public class BroadcastReceiverOEM extends BroadcastReceiver {

}
