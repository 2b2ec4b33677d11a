/*
 * Redraws the widget instances it is given with an icon and the app name and makes a tap launch
 * the app. It then sends the service the widget-update action.
 */
package jp.quavalor.popinfo.sdk;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public final class PopinfoWidget extends AppWidgetProvider {
	@Override
	public final void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), PopinfoHelper.getResourceId(context, "popinfo_widget", "layout"));

		int resId = PopinfoHelper.getResourceId(context, "popinfo_default_icon", "drawable");
		// A zero id is treated as a missing drawable, so the app's own icon is used instead.
		if (resId == 0) {
			resId = context.getApplicationInfo().icon;
		}

		remoteViews.setImageViewResource(PopinfoHelper.getResourceId(context, "icon", "id"), resId);
		remoteViews.setTextViewText(PopinfoHelper.getResourceId(context, "message", "id"), PopinfoHelper.getAppName(context));

		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Request code 0 with FLAG_UPDATE_CURRENT means repeated updates reuse one matching
		// PendingIntent and refresh its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(PopinfoHelper.getResourceId(context, "background", "id"), pendingIntent);

		// One RemoteViews is applied to every id given, so all those instances look the same.
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
		PopinfoHelper.sendServiceAction(context, "jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET");
	}
}
