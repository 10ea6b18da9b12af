/*
 * Adds nothing to the imported notification service, since its body is empty.
 */
package com.Sellerix.evomobile;

import com.Sellerix.LRM.NotificationService;

public class NotificationServiceOEM extends NotificationService {

}
