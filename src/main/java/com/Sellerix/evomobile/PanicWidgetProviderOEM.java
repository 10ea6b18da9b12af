/*
 * Overrides the imported panic widget provider's hooks to return this app's widget layout resource
 * and two view IDs.
 */
package com.Sellerix.evomobile;

import com.Sellerix.LRM.PanicWidgetProvider;

public class PanicWidgetProviderOEM extends PanicWidgetProvider {

    @Override
    public int widgetId() {
        return R.id.panicWidget;
    }

    @Override
    public int widgetTextId() {
        return R.id.panicText;
    }

    @Override
    public int widgetLayoutId() {
        return R.layout.lrmpanicwidget_layout;
    }
}
