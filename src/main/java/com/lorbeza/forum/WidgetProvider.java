/*
 * Receives the widget's periodic updates and its click broadcasts. onUpdate and the refresh action
 * both start UpdateService with the widget id as an extra, while the home and topic actions open a
 * browser. Functions holds the helpers that both classes use: toggling the loading flipper and
 * checking connectivity. topiclink carries the topic URL from the service to the topic click.
 */
package com.lorbeza.forum;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * These match the actions UpdateService puts on its click intents; onReceive compares them
     * ignoring case.
     */
    public static String ACTION_REFRESH = "com.lorbeza.forum.refresh";
    public static String ACTION_HOME = "com.lorbeza.forum.gotohome";
    public static String ACTION_GOTOTOPIC = "com.lorbeza.forum.gototopic";
    public static String TAG = "LORBEZA";
    /**
     * Default value until UpdateService stores a topic URL; it is read when the content area is
     * tapped, and one value is shared by all widget instances.
     */
    public static String topiclink = "http://" + TAG + ".com/forum/";

    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Log.d(TAG, "static updateWidget(): starting update service......");
        // Each call is a new start command, and the service runs their fetches one after another.
        context.startService(new Intent(context, UpdateService.class).putExtra("appWidgetId", appWidgetId));
    }

    @Override // android.appwidget.AppWidgetProvider, android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches system update broadcasts to onUpdate; this app's own actions
        // are handled below.
        super.onReceive(context, intent);
        Log.d(TAG, "onReceive..................................................");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int appWidgetId = extras.getInt("appWidgetId", 0);
            Log.d(TAG, "WIDGET_ID = " + appWidgetId);
            // 0 is the default for a missing id, so broadcasts without this extra are ignored
            // here.
            if (appWidgetId != 0) {
                if (intent.getAction().equalsIgnoreCase(ACTION_REFRESH)) {
                    boolean online = Functions.isOnline(context);
                    // When offline, the user gets a toast and no service is started.
                    if (!online) {
                        Toast.makeText(context, R.string.str_connection_error, Toast.LENGTH_LONG).show();
                    } else {
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        updateWidget(context, appWidgetManager, appWidgetId);
                    }
                }
                if (intent.getAction().equalsIgnoreCase(ACTION_HOME)) {
                    Log.d(TAG, "onReceive -> GO HOME...............");
                    String url = "http://" + TAG.toLowerCase() + ".com";
                    Uri link = Uri.parse(url);
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
                    // receiver context.
                    Intent passIntent = new Intent(Intent.ACTION_VIEW, link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(link);
                    context.startActivity(passIntent);
                }
                if (intent.getAction().equalsIgnoreCase(ACTION_GOTOTOPIC)) {
                    Log.d(TAG, "onReceive -> GO HOME...............");
                    // Opens whatever URL the last completed fetch stored.
                    Uri topicUri = Uri.parse(topiclink);
                    Intent topicIntent = new Intent(Intent.ACTION_VIEW, topicUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(topicUri);
                    context.startActivity(topicIntent);
                }
            }
        }
    }

    @Override // android.appwidget.AppWidgetProvider
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate...............");
        // An empty array starts nothing.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public static class Functions {
        /**
         * True shows the flipper and hides the refresh button; false does the reverse. The
         * change is pushed to the widget immediately.
         */
        public static void Anim(Context context, boolean status, RemoteViews remoteViews, int WidgetId) {
            if (status) {
                remoteViews.setViewVisibility(R.id.flipper, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.imageButtonRefresh, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.flipper, View.GONE);
                remoteViews.setViewVisibility(R.id.imageButtonRefresh, View.VISIBLE);
            }
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            // updateAppWidget replaces the widget's views with remoteViews as a whole, so any text
            // and click bindings the caller set go along with the visibility change.
            widgetManager.updateAppWidget(WidgetId, remoteViews);
        }

        public static boolean isOnline(Context context) {
            // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
            NetworkInfo nInfo = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no active network, so both checks
            // are needed.
            if (nInfo != null && nInfo.isConnected()) {
                Log.v("status", "ONLINE");
                return true;
            }
            Log.v("status", "OFFLINE");
            return false;
        }
    }
}
