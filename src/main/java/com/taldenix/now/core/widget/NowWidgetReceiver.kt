/*
 * Connects app-widget broadcasts to a NowWidget instance through Glance's GlanceAppWidgetReceiver.
 */
package com.taldenix.now.core.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Registers [NowWidget] with the launcher's AppWidgetHost (declared in the manifest). */
class NowWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = NowWidget()
}
