/*
 * Drives the widget end to end under Robolectric and supplies the helpers that WidgetProviderTest
 * imports statically. place creates a widget through the shadow AppWidgetManager, then runServices
 * starts each queued service, waits for its fetch and drains the main looper, so the views are
 * updated before widget or text reads them. click also idles the looper, so the provider has
 * handled the click before the caller looks at started activities or services. run prints what the
 * widget shows and what each click opens rather than asserting it.
 */
package com.lorbeza.forum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.ForumServer;

/**
 * The start: Robolectric's home screen places the widget, with the forum stand-in serving
 * stubs/forum.txt, runs the services that the widget starts, and clicks the widget as a user
 * would. Run it as README.md says; a plain "mvn test" leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample {

    /** Places a widget, runs the services that the provider asked to start and returns its id. */
    static int place() throws Exception {
        int id = shadowOf(AppWidgetManager.getInstance(app())).createWidget(WidgetProvider.class, R.layout.widget_initial_layout);
        runServices();
        return id;
    }

    /** Runs each service that was asked to start, as Android would, and waits for their fetches. */
    static void runServices() throws Exception {
        startServices();
        // An empty task is submitted to UpdateService.FETCHER and its result awaited; this is how
        // the fetches started by those services are waited for.
        UpdateService.FETCHER.submit(() -> { }).get();
        // Runs what the fetches posted to the main thread, such as the widget's view update.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void startServices() {
        // getNextStartedService removes the intent it returns, so the loop ends when the queue is
        // empty and also picks up services started while earlier ones run.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            // Each service is created and given one start command (flags 0, start id 1) but never
            // destroyed.
            Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
        }
    }

    /** The widget's view of the given id, as the home screen shows it. */
    static View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
    }

    static void click(int id, int viewId) {
        // The click goes out as a broadcast that is delivered on the main looper, so the looper is
        // idled before returning.
        widget(id).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(int id, int viewId) {
        // Throws ClassCastException if viewId is not a TextView in the widget's layout.
        return ((TextView) widget(id).findViewById(viewId)).getText().toString();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void run() throws Exception {
        HttpServer forum = ForumServer.start(Paths.get("stubs/forum.txt"));
        try {
            int id = place();
            show(id);
            click(id, R.id.imageViewLogo);
            System.out.println("Logo opens: " + shadowOf(app()).getNextStartedActivity().getDataString());
            click(id, R.id.linearLayoutContent);
            System.out.println("Content opens: " + shadowOf(app()).getNextStartedActivity().getDataString());
            click(id, R.id.imageButtonRefresh);
            // peek leaves the intent queued, so the runServices call below still starts it; a
            // missing extra reads as 0.
            System.out.println("Refresh starts UpdateService for widget " + shadowOf(app()).peekNextStartedService().getIntExtra("appWidgetId", 0));
            runServices();
            show(id);
        } finally {
            // Stopped in finally so port 80 is freed even if a step throws.
            forum.stop(0);
        }
    }

    static void show(int id) {
        System.out.println("Widget " + id + ": [" + text(id, R.id.textViewTitle) + "] " + text(id, R.id.textViewContent));
    }
}
