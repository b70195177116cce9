// Stand-in for the lorbeza.com forum, written from what the widget requests: the list of new
// topics (index.php?act=new) and a topic's page (index.php?id=N&page=P). It serves a plain text
// data file, reread on each request: topics are separated by a blank line, a topic's first line
// is its title and each further line one message "author: text"; the last topic is the newest.
// Start: java stubs/ForumServer.java stubs/forum.txt (port 80, so as root).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForumServer {
    static final int PER_PAGE = 5;

    public static HttpServer start(Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/forum/index.php", exchange -> answer(exchange, data));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]));
    }

    static void answer(HttpExchange exchange, Path data) throws IOException {
        List<String[]> topics = new ArrayList<>();
        for (String block : Files.readString(data).strip().split("\n\\s*\n")) {
            if (!block.isBlank()) {
                topics.add(block.strip().split("\n"));
            }
        }
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        Matcher topicQuery = Pattern.compile("id=(\\d+)(?:&page=(\\d+))?").matcher(query);
        StringBuilder html = new StringBuilder("<html><body>\n");
        int status = 200;
        if (query.equals("act=new")) {
            for (int id = topics.size(); id >= 1; id--) {
                String[] topic = topics.get(id - 1);
                int count = topic.length - 1;
                int last = Math.max(1, (count + PER_PAGE - 1) / PER_PAGE);
                html.append(String.format("<div class=\"list%d\"><a href=\"index.php?id=%d\">%s</a>&#160;[%d]",
                        2 - id % 2, id, escape(topic[0]), count));
                if (last > 1) {
                    html.append(String.format(" <a href=\"index.php?id=%d&amp;page=%d\">&gt;&gt;</a>", id, last));
                }
                html.append(String.format("<div class=\"sub\">%s</div></div>\n", count > 0 ? escape(topic[count].split(": ", 2)[0]) : ""));
            }
        } else if (topicQuery.matches() && Integer.parseInt(topicQuery.group(1)) <= topics.size()) {
            String[] topic = topics.get(Integer.parseInt(topicQuery.group(1)) - 1);
            int page = topicQuery.group(2) == null ? 1 : Integer.parseInt(topicQuery.group(2));
            html.append("<div class=\"phdr\">").append(escape(topic[0])).append("</div>");
            for (int i = (page - 1) * PER_PAGE + 1; i < topic.length && i <= page * PER_PAGE; i++) {
                String[] message = topic[i].split(": ", 2);
                html.append(String.format("<div class=\"list%d\"><table><tr><td>%s</td></tr></table>%s</div>",
                        2 - i % 2, escape(message[0]), escape(message[message.length - 1])));
            }
            html.append("<div class=\"phdr\">").append(page).append("</div>");
        } else {
            status = 404;
        }
        byte[] body = html.append("\n</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
