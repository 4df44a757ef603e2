/*
 * A Runnable that binds one widget id, one AppWidgetManager and one RemoteViews object together,
 * so run only has to forward them in a single updateAppWidget call.
 */
package shared.app.core.widget;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import com.valletra.mobiwall.widget.Widget;

/**
 * Pushes the widget's RemoteViews of this update pass to the AppWidgetManager from its own thread.
 * The views are taken when the task is made, so a later pass for another widget id cannot swap
 * them.
 */
public class WidgetUpdateTask implements Runnable {

    public final RemoteViews remoteViews;
    public final AppWidgetManager appWidgetManager;
    public final int widgetId;

    public WidgetUpdateTask(Widget widget, AppWidgetManager appWidgetManager, int widgetId) {
        // Only the reference is taken here, so run sends this object even if the widget's field is
        // reassigned, while edits made to the object before run still show.
        this.remoteViews = widget.remoteViews;
        this.appWidgetManager = appWidgetManager;
        this.widgetId = widgetId;
    }

    @Override
    public void run() {
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }
}
