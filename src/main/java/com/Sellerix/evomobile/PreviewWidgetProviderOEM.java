/*
 * Overrides the imported preview widget provider's hooks to return this app's preview layout
 * resource, an icon drawable, and the view IDs for the widget's title, image, time, error and
 * slot.
 */
package com.Sellerix.evomobile;

import com.Sellerix.LRM.PreviewWidgetProvider;

public class PreviewWidgetProviderOEM extends PreviewWidgetProvider {

    @Override
    public int widgetId() {
        return R.id.previewWidget;
    }

    @Override
    public int widgetLayoutId() {
        return R.layout.lrmpreviewwidget_layout;
    }

    @Override
    public int notReadyIconId() {
        // Only this hook returns a drawable; the others return layout or view IDs.
        return R.drawable.preview_widget_not_ready_icon;
    }

    @Override
    public int widgetTitleId() {
        return R.id.previewTitle;
    }

    @Override
    public int widgetImageId() {
        return R.id.previewImage;
    }

    @Override
    public int widgetTimeId() {
        return R.id.previewTime;
    }

    @Override
    public int widgetErrorId() {
        return R.id.previewError;
    }

    @Override
    public int widgetSlotId() {
        // The slot hook returns the view named previewId, not a view named after slots.
        return R.id.previewId;
    }
}
