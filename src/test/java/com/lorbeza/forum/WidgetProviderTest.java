/*
 * Each test writes a topic file, places a widget with the WidgetExample helpers, and checks the
 * text it shows or the intents its clicks start. ForumServer rereads the file on every request, so
 * a test can change the forum's topics between fetches without a restart. A new server is started
 * on port 80 before each test and stopped after it. Tests that stop it part-way start a new one
 * before they end, so that stopForum has a running server to stop. Offline cases are made by
 * clearing the shadow ConnectivityManager's active network.
 */
package com.lorbeza.forum;

import static com.lorbeza.forum.WidgetExample.app;
import static com.lorbeza.forum.WidgetExample.click;
import static com.lorbeza.forum.WidgetExample.place;
import static com.lorbeza.forum.WidgetExample.runServices;
import static com.lorbeza.forum.WidgetExample.startServices;
import static com.lorbeza.forum.WidgetExample.text;
import static com.lorbeza.forum.WidgetExample.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stubs.ForumServer;

/** The widget's jobs and the error paths they rest on, against the forum stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Path data;
    HttpServer forum;

    @Before
    public void startForum() throws Exception {
        // A new, empty file in a folder that the rule deletes after each test.
        data = folder.newFile("forum.txt").toPath();
        forum = ForumServer.start(data);
    }

    @After
    public void stopForum() {
        forum.stop(0);
    }

    void write(String topics) throws Exception {
        // Overwrites the whole file; the next request the widget makes sees the new topics.
        Files.writeString(data, topics);
    }

    void goOffline() {
        // With no active network the provider treats the device as offline for the rest of this
        // test.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The address of the VIEW intent that the last click opened. */
    String opened() {
        // Removes the intent from the queue; if no activity was started this is null and the next
        // line throws.
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened.getDataString();
    }

    /**
     * Idle means the flipper is gone and the refresh button is shown again.
     */
    void assertIdle(int id) {
        assertEquals(View.GONE, widget(id).findViewById(R.id.flipper).getVisibility());
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.imageButtonRefresh).getVisibility());
    }

    @Test
    public void placedWidgetShowsNewestTopicAndItsNewestMessage() throws Exception {
        // Two topics; the last one is the newest, and its last message "сергей: ответ" is shown
        // without the author part.
        write("Старая тема\nольга: раз\n\nНовая тема\nольга: вопрос\nсергей: ответ\n");
        int id = place();
        assertEquals("Новая тема", text(id, R.id.textViewTitle));
        assertEquals("ответ", text(id, R.id.textViewContent));
        assertIdle(id);

        // A forum that is slow to answer keeps the flipper showing, and the start does not wait.
        forum.stop(0);
        // A socket with backlog 1 that never accepts: the connection is queued but no answer
        // comes, so the fetch hangs.
        try (ServerSocket slow = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"))) {
            // If the service wrongly blocked on the fetch, startServices would hang; closing the
            // socket after 20 seconds ends that fetch so the test cannot hang forever.
            Executors.newSingleThreadScheduledExecutor().schedule(() -> { slow.close(); return null; }, 20, TimeUnit.SECONDS);
            int waiting = shadowOf(AppWidgetManager.getInstance(app())).createWidget(WidgetProvider.class, R.layout.widget_initial_layout);
            startServices();
            // The flipper is still visible right after the start, so the service returned without
            // waiting for the fetch.
            assertEquals(View.VISIBLE, widget(waiting).findViewById(R.id.flipper).getVisibility());
        }
        // Leaving the try block closed the socket, so the hung fetch fails; this waits for it
        // before port 80 is bound again.
        runServices();
        forum = ForumServer.start(data);
    }

    @Test
    public void refreshClickRunsUpdateOnlineAndToastsOffline() throws Exception {
        write("Тема 1\nа: раз\n");
        int id = place();
        write("Тема 1\nа: раз\n\nТема 2\nб: два\n");
        click(id, R.id.imageButtonRefresh);
        // The refresh click starts UpdateService for this widget's id; peek leaves the intent for
        // runServices.
        assertEquals(id, shadowOf(app()).peekNextStartedService().getIntExtra("appWidgetId", 0));
        runServices();
        assertEquals("Тема 2", text(id, R.id.textViewTitle));
        assertEquals("два", text(id, R.id.textViewContent));

        goOffline();
        click(id, R.id.imageButtonRefresh);
        // Offline, the click only shows a toast and starts no service.
        assertEquals(app().getString(R.string.str_connection_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void logoClickOpensForum() throws Exception {
        write("Тема\nа: раз\n");
        click(place(), R.id.imageViewLogo);
        assertEquals("http://lorbeza.com", opened());
    }

    @Test
    public void contentClickOpensLastPageOfNewestTopic() throws Exception {
        // Six messages with five per page gives ceil(6/5) = 2 pages, so the forum's list links
        // page 2, and the widget opens that page at #down.
        write("Длинная тема\nа: 1\nб: 2\nа: 3\nб: 4\nа: 5\nб: 6\n");
        click(place(), R.id.linearLayoutContent);
        assertEquals("http://lorbeza.com/forum/index.php?id=1&page=2#down", opened());
    }

    @Test
    public void contentClickOnOnePageTopicOpensTopicLink() throws Exception {
        // The newest topic has one message and so one page; the list carries no page link, and the
        // widget opens the topic's own link.
        write("Тема\nа: раз\n\nКороткая тема\nб: два\n");
        click(place(), R.id.linearLayoutContent);
        assertEquals("http://lorbeza.com/forum/index.php?id=2#down", opened());
    }

    @Test
    public void topicWithoutMessagesShowsFallbackText() throws Exception {
        // A topic with no messages has an empty author in the list, and the widget then shows its
        // fallback text.
        write("Пустая тема\n");
        assertEquals("Не удалось получить сообщение...", text(place(), R.id.textViewContent));
    }

    @Test
    public void failedFetchKeepsLoadingTextAndShowsRefresh() throws Exception {
        String loading = app().getString(R.string.str_wait_loading);
        // An empty file gives no topics, so the fetch finds nothing and the loading text stays.
        write("");
        int noTopics = place();
        assertEquals(loading, text(noTopics, R.id.textViewContent));
        assertIdle(noTopics);

        forum.stop(0);
        int unreachable = place();
        // With the server stopped, the connection error's message reaches the toast.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Connection refused"));
        assertEquals(loading, text(unreachable, R.id.textViewContent));
        assertIdle(unreachable);

        write("Тема\nа: раз\n");
        forum = ForumServer.start(data);
        // The server has a topic again, but offline no fetch is made, so the loading text stays.
        goOffline();
        int offline = place();
        assertEquals(loading, text(offline, R.id.textViewContent));
        assertIdle(offline);
    }

    @Test
    public void clickBroadcastWithoutWidgetIdIsIgnored() {
        // ACTION_HOME without an appWidgetId extra and ACTION_GOTOTOPIC with id 0
        // (AppWidgetManager.INVALID_APPWIDGET_ID) must both start no activity.
        app().sendBroadcast(new Intent(app(), WidgetProvider.class).setAction(WidgetProvider.ACTION_HOME));
        app().sendBroadcast(new Intent(app(), WidgetProvider.class).setAction(WidgetProvider.ACTION_GOTOTOPIC).putExtra("appWidgetId", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
