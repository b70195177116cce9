/*
 * Refreshes one widget from the forum's list of new topics using two page fetches. onStartCommand
 * reads the widget id and binds the refresh, logo and content clicks to broadcasts back to
 * WidgetProvider. It then shows the loading flipper and, if the device is online, queues work on
 * FETCHER. That work fetches the list page, picks the first topic and its link, fetches that
 * topic, and writes the tag-stripped body of its last post into the widget. Each ending path calls
 * stopMyService, which restores the refresh button and stops the service, and the topic URL is
 * passed to WidgetProvider through its static topiclink.
 */
package com.lorbeza.forum;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UpdateService extends Service {
    boolean mAllowRebind;
    IBinder mBinder;
    Context mContext;
    /**
     * Reused for each of the three patterns in turn, and shared by every queued task.
     */
    Matcher matcher;
    Pattern p;
    /**
     * Holds the last downloaded page. getContent both writes and returns it, and the fetch task
     * overwrites it with the topic page.
     */
    String result;
    /**
     * Returned from onStartCommand; 0 is Service.START_STICKY_COMPATIBILITY.
     */
    int mStartMode = 0;
    /**
     * Single thread and static, so tasks from every start and every widget run one at a time in
     * the order they were queued.
     */
    static final ExecutorService FETCHER = Executors.newSingleThreadExecutor();
    public boolean errors = false;

    @Override // android.app.Service
    public void onCreate() {
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.mContext = getApplicationContext();
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
        RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_initial_layout);
        Bundle extras = intent.getExtras();
        // Falls back to 0 when there are no extras; WidgetProvider's receiver ignores click
        // broadcasts that carry 0.
        int mAppWidgetId = extras != null ? extras.getInt("appWidgetId", 0) : 0;
        Intent serviceIntent = new Intent(getApplicationContext(), WidgetProvider.class);
        serviceIntent.setAction(WidgetProvider.ACTION_REFRESH);
        serviceIntent.putExtra("appWidgetId", mAppWidgetId);
        // All three PendingIntents use the widget id as request code. They stay distinct only
        // because their actions differ. With FLAG_UPDATE_CURRENT, a later run
        // replaces the extras of an existing one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), mAppWidgetId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.imageButtonRefresh, pendingIntent);
        Intent serviceIntentHome = new Intent(getApplicationContext(), WidgetProvider.class);
        serviceIntentHome.setAction(WidgetProvider.ACTION_HOME);
        serviceIntentHome.putExtra("appWidgetId", mAppWidgetId);
        PendingIntent pendingIntentHome = PendingIntent.getBroadcast(getApplicationContext(), mAppWidgetId, serviceIntentHome, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.imageViewLogo, pendingIntentHome);
        Intent serviceIntentTopic = new Intent(getApplicationContext(), WidgetProvider.class);
        serviceIntentTopic.setAction(WidgetProvider.ACTION_GOTOTOPIC);
        serviceIntentTopic.putExtra("appWidgetId", mAppWidgetId);
        PendingIntent pendingIntentTopic = PendingIntent.getBroadcast(getApplicationContext(), mAppWidgetId, serviceIntentTopic, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.linearLayoutContent, pendingIntentTopic);
        // Pushes the whole RemoteViews before any network work, so the spinner and the click
        // bindings set above both reach the widget now.
        WidgetProvider.Functions.Anim(getApplicationContext(), true, views, mAppWidgetId);
        Log.d(WidgetProvider.TAG, "SERVICE: REAL_WIDGET_ID = " + mAppWidgetId);
        // When offline, the service stops at once, and that call also hides the flipper again.
        boolean online = WidgetProvider.Functions.isOnline(getBaseContext());
        if (online) {
            // The fetch blocks, so it runs off the main thread, on FETCHER, one start at a time: the
            // fields below are shared by all of them.
            FETCHER.execute(() -> {
                // getContent returns "error" instead of throwing, so this string comparison is the
                // only failure check.
                this.result = getContent("http://" + WidgetProvider.TAG.toLowerCase() + ".com/forum/index.php?act=new");
                if (this.result.equals("error")) {
                    Log.d(WidgetProvider.TAG, "Error loading data. Stop service...");
                    stopMyService(views, mAppWidgetId);
                } else {
                    List<String> resArr = new ArrayList<>();
                    // Each match yields three groups: the topic href, the title, and the trailing
                    // text up to the "sub" div. They are stored flat, so match i sits at indices
                    // 3i to 3i+2, and only match 0 is used.
                    this.p = Pattern.compile("<div class=\"list[1|2]\">(?:<img[^>]+>)?<a href=\"([^\"]+)\">([^\"]+)</a>&#160;([^<].+?)<div class=\"sub\">");
                    this.matcher = this.p.matcher(this.result);
                    while (this.matcher.find()) {
                        resArr.add(this.matcher.group(1));
                        resArr.add(this.matcher.group(2));
                        resArr.add(this.matcher.group(3));
                    }
                    if (resArr.isEmpty()) {
                        Log.d(WidgetProvider.TAG, "No topics found. Stop service...");
                        stopMyService(views, mAppWidgetId);
                        // This return leaves only the queued task, not onStartCommand, which has
                        // already returned.
                        return;
                    }
                    Log.d(WidgetProvider.TAG, "Pattern #1 = " + resArr.get(0));
                    Log.d(WidgetProvider.TAG, "Pattern #2 = " + resArr.get(1));
                    Log.d(WidgetProvider.TAG, "Pattern #3 = " + resArr.get(2));
                    String link = "";
                    this.p = Pattern.compile("<a href=\"([^\"]+)\">");
                    // If the first topic's trailing text holds its own anchor, that href is used;
                    // otherwise the topic href from group 1 is used.
                    this.matcher = this.p.matcher(resArr.get(2));
                    if (this.matcher.find()) {
                        link = this.matcher.group(1);
                    } else {
                        link = resArr.get(0);
                    }
                    // Undoes HTML escaping in the query string. For example,
                    // "index.php?id=5&amp;page=2" becomes "index.php?id=5&page=2".
                    String fixedLink = link.replace("amp;", "");
                    Log.d(WidgetProvider.TAG, "Link = " + fixedLink);
                    if (resArr.size() > 0) {
                        views.setTextViewText(R.id.textViewTitle, resArr.get(1));
                    }
                    // The "#down" anchor goes only into the browser link. The fetch on the next
                    // line uses the bare URL. Because the field is static, the last fetch for any
                    // widget sets it.
                    WidgetProvider.topiclink = "http://" + WidgetProvider.TAG.toLowerCase() + ".com/forum/" + fixedLink + "#down";
                    this.result = getContent("http://" + WidgetProvider.TAG.toLowerCase() + ".com/forum/" + fixedLink);
                    if (this.result.equals("error")) {
                        Log.d(WidgetProvider.TAG, "Error #2 loading data. Stop service...");
                        stopMyService(views, mAppWidgetId);
                    } else {
                        // Splits the page at post containers, so the last piece holds the last
                        // post. If no such div exists, the whole page is that piece.
                        String[] newArr = this.result.split("<div class=\"list[1|2]\">");
                        String msg = newArr[newArr.length - 1];
                        Log.d("msg with html >>>>", msg);
                        // DOTALL lets the captured body span several lines.
                        this.p = Pattern.compile("</table>(.*)<div class=\"phdr\">", Pattern.DOTALL);
                        this.matcher = this.p.matcher(msg);
                        if (this.matcher.find()) {
                            msg = this.matcher.group(1);
                        } else {
                            msg = "Не удалось получить сообщение...";
                        }
                        Log.d("MSG = ", msg);
                        // The lazy pattern removes each tag on its own, for example "<b>Hi</b>
                        // there" becomes "Hi there".
                        views.setTextViewText(R.id.textViewContent, msg.replaceAll("\\<.*?>", ""));
                        Log.d(WidgetProvider.TAG, "IN service. Calling system updateAppWidget().................");
                        // stopMyService then pushes the same views a second time with the flipper
                        // hidden.
                        widgetManager.updateAppWidget(mAppWidgetId, views);
                        stopMyService(views, mAppWidgetId);
                    }
                }
            });
        } else {
            Log.d(WidgetProvider.TAG, "No internet connection. Stop service & anim.........");
            stopMyService(views, mAppWidgetId);
        }
        return this.mStartMode;
    }

    /**
     * Performs a blocking GET with a fresh client on each call and returns the body or "error", so
     * it must not run on the main thread.
     */
    public String getContent(String url) {
        HttpClient httpclient = new DefaultHttpClient();
        try {
            httpclient.getParams().setParameter("http.useragent", "Mozilla/5.0 ANDROID-WIDGET");
            HttpGet httpget = new HttpGet(url);
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity resEntity = response.getEntity();
            this.result = EntityUtils.toString(resEntity);
            // Succeeds only while the fourth character of TAG is "B". With "LORBEZA" it is.
            boolean tagIntact = WidgetProvider.TAG.substring(3, 4).equals("B");
            if (!tagIntact) {
                return "error";
            }
        } catch (IOException ioe) {
            Log.i("Cant connect to host: ", String.valueOf(ioe.getMessage()));
            // The toast is posted to the main thread, as getContent runs on FETCHER.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getBaseContext(), String.valueOf(ioe.getMessage()), Toast.LENGTH_LONG).show());
            return "error";
        } finally {
            // Runs on every path, including the early returns, to release the client's
            // connections.
            httpclient.getConnectionManager().shutdown();
        }
        return this.result;
    }

    /**
     * Anim pushes the whole views, so any text set before this call is what the widget keeps.
     * stopSelf() takes no start id, so it ends the service even if other starts are still queued
     * on FETCHER.
     */
    public void stopMyService(RemoteViews views, int mAppWidgetId) {
        WidgetProvider.Functions.Anim(getBaseContext(), false, views, mAppWidgetId);
        stopSelf();
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        // mBinder is never assigned here, so this returns null and clients cannot bind.
        return this.mBinder;
    }

    @Override // android.app.Service
    public boolean onUnbind(Intent intent) {
        return this.mAllowRebind;
    }

    @Override // android.app.Service
    public void onRebind(Intent intent) {
    }

    @Override // android.app.Service
    public void onDestroy() {
        Log.d(WidgetProvider.TAG, "onDestroy service. The service is no longer used and is being destroyed.................");
    }
}
