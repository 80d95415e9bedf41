package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * A small working stand-in for the chat server that the chat library (ChatController, ChatDataSource)
 * talks to, for the tests and the example: plain JDK, on 127.0.0.1, everything kept in memory.
 *
 * <p>Every request but the static map carries {@code jwt=} (checked when setJwt was given) and most
 * {@code thread=} (missing: the thread {@value #DEFAULT_THREAD}, used when threads are off).
 * <ul>
 * <li>GET /messages?thread&amp;limit&amp;after&amp;before: the newest {@code limit} messages with
 * after &lt; createdAt &lt; before (seconds), oldest first, as
 * {@code {messages, hasMore, closed, unread, welcome, emptyMessageText}}; hasMore: more lie between
 * after and the page; unread: the user's unread messages in all threads.</li>
 * <li>POST /messages?thread, body {@code {text, data, action, userInfo, image?: {name, contentType, data (base64)}}}:
 * stores the user's message (an image becomes its attachment) and answers it; see rejectNextSend.</li>
 * <li>POST /read?thread: marks the thread's agent and system messages read; answers {@code {unread}}.</li>
 * <li>GET /threads: {@code {threads: [...]}}, the latest active first.</li>
 * <li>GET /files/ID: a stored file's bytes.</li>
 * <li>GET /maps/api/staticmap?center=LAT,LON&amp;size=WxH&amp;markers=...: a PNG of that size coloured
 * by the coordinates, with a red dot at the centre when markers are asked for.</li>
 * </ul>
 *
 * <p>A message is the JSON object the library reads (Message.fromJson); the server sets its id,
 * threadUuid, senderType, read and createdAt (when not given; times are made unique within a thread):
 * <pre>
 * message:    {text, senderName, createdAt, showAvatar (default true), showComposer, avatar: {url},
 *              attachments: [attachment], cardAttachments: [attachment],
 *              location: {latitude, longitude, name, radius},
 *              template: {type: "card" | "richLink" | "carousel" | "picker", card: card, items: [card]}}
 * attachment: {id, name, url, previewUrl, contentType, size, dimensions: [width, height]} (addFile makes one)
 * card:       {title, subtitle, url, linkTitle, imageId (an id of cardAttachments), target (default "blank"),
 *              webViewHeight ("full" (default), "tall", "compact"), centered, showComposer, disableInput,
 *              choices: [choice]}
 * choice:     {type: "postback" (default) | "url", title, text (default: title), payload, action, url,
 *              target, webViewHeight}
 * thread:     {title, description, showIcon (default true), closed} (putThread)
 * </pre>
 */
public class ChatServer {

    public static final String DEFAULT_THREAD = "default";

    private static final Comparator<Map<String, Object>> BY_TIME = new Comparator<Map<String, Object>>() {
        @Override
        public int compare(Map<String, Object> a, Map<String, Object> b) {
            return Long.compare(time(a, "createdAt"), time(b, "createdAt"));
        }
    };

    private static class ChatThread {
        final Map<String, Object> info = new LinkedHashMap<>();
        final List<Map<String, Object>> messages = new ArrayList<>();
    }

    private static class StoredFile {
        final String contentType;
        final byte[] data;

        StoredFile(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    private static class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Answer json(int status, Object value) {
            return new Answer(status, "application/json; charset=utf-8",
                    Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    private final HttpServer http;
    private final Map<String, ChatThread> threads = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private int nextId = 1;
    private String jwt;
    private String welcomeMessage;
    private String emptyMessageText;
    private int rejectNextSend;

    /** A server on 127.0.0.1 at that port (0: any free one); start() opens it. */
    public ChatServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The base url to give ChatSdk.initialize (and ChatSdk.setMapsUrl). */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Requests must carry this token as jwt= from now on (null: any). */
    public synchronized void setJwt(String jwt) {
        this.jwt = jwt;
    }

    /** The text an empty thread is greeted with (null: none). */
    public synchronized void setWelcomeMessage(String text) {
        welcomeMessage = text;
    }

    /** The text of system messages that the chat shows centred, as a placeholder. */
    public synchronized void setEmptyMessageText(String text) {
        emptyMessageText = text;
    }

    /** Makes the next message the user sends fail with this HTTP status. */
    public synchronized void rejectNextSend(int status) {
        rejectNextSend = status;
    }

    /** Sets a thread's title, description, showIcon or closed from a JSON object, making the thread if new. */
    public synchronized void putThread(String thread, String json) {
        thread(thread).info.putAll(Json.parseObject(json));
    }

    /** Puts an agent's message (a JSON object) into a thread (null: the default one); answers it as stored. */
    public String postAgentMessage(String thread, String json) {
        return postMessage(thread, "agent", json);
    }

    /** Puts a message of any sender ("agent", "system", "user") into a thread; answers it as stored. */
    public synchronized String postMessage(String thread, String senderType, String json) {
        return Json.write(store(thread, senderType, Json.parseObject(json)));
    }

    /** Keeps a file and answers its attachment (id, name, url, contentType, size, dimensions of an image) as JSON. */
    public synchronized String addFile(String name, String contentType, byte[] data) {
        return Json.write(file(name, contentType, data));
    }

    /** What the user sent to a thread (null: the default one), oldest first, as JSON objects. */
    public synchronized List<String> getUserMessages(String thread) {
        List<String> sent = new ArrayList<>();
        for (Map<String, Object> m : messages(thread)) {
            if ("user".equals(m.get("senderType"))) {
                sent.add(Json.write(m));
            }
        }
        return sent;
    }

    /** The agent and system messages of a thread that the user hasn't read (null: all threads). */
    public synchronized int getUnreadCount(String thread) {
        int count = 0;
        for (Map.Entry<String, ChatThread> t : threads.entrySet()) {
            for (Map<String, Object> m : t.getValue().messages) {
                if ((thread == null || thread.equals(t.getKey())) && Boolean.FALSE.equals(m.get("read"))) {
                    count++;
                }
            }
        }
        return count;
    }

    private void answer(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            String request = exchange.getRequestMethod() + " " + path;
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals("/maps/api/staticmap")) {
                answer = new Answer(200, "image/png", staticMap(query));
            } else {
                answer = answer(request, query, body);
            }
        } catch (RuntimeException e) {
            answer = Answer.json(400, Collections.singletonMap("error", String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer.body);
        out.close();
    }

    private synchronized Answer answer(String request, Map<String, String> query, byte[] body) {
        if (jwt != null && !jwt.equals(query.get("jwt"))) {
            return Answer.json(401, Collections.singletonMap("error", "bad jwt"));
        }
        String thread = query.get("thread");
        if (request.equals("GET /messages")) {
            return Answer.json(200, history(thread, number(query.get("limit"), 20),
                    number(query.get("after"), 0), number(query.get("before"), Long.MAX_VALUE)));
        } else if (request.equals("POST /messages")) {
            if (rejectNextSend != 0) {
                int status = rejectNextSend;
                rejectNextSend = 0;
                return Answer.json(status, Collections.singletonMap("error", "rejected"));
            }
            Map<String, Object> message = Json.parseObject(new String(body, StandardCharsets.UTF_8));
            @SuppressWarnings("unchecked")
            Map<String, Object> image = (Map<String, Object>) message.remove("image");
            if (image != null) {
                message.put("attachments", Collections.singletonList(file((String) image.get("name"),
                        (String) image.get("contentType"), Base64.getDecoder().decode((String) image.get("data")))));
            }
            return Answer.json(200, store(thread, "user", message));
        } else if (request.equals("POST /read")) {
            for (Map<String, Object> m : messages(thread)) {
                m.put("read", true);
            }
            return Answer.json(200, Collections.singletonMap("unread", getUnreadCount(null)));
        } else if (request.equals("GET /threads")) {
            return Answer.json(200, Collections.singletonMap("threads", threadList()));
        } else if (request.startsWith("GET /files/") && files.containsKey(request.substring(11))) {
            StoredFile file = files.get(request.substring(11));
            return new Answer(200, file.contentType, file.data);
        }
        return Answer.json(404, Collections.singletonMap("error", "no " + request));
    }

    private Map<String, Object> history(String thread, long limit, long after, long before) {
        ChatThread t = threads.get(thread == null ? DEFAULT_THREAD : thread);
        List<Map<String, Object>> between = new ArrayList<>();
        for (Map<String, Object> m : messages(thread)) {
            if (time(m, "createdAt") > after && time(m, "createdAt") < before) {
                between.add(m);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("messages", between.subList((int) Math.max(0, between.size() - limit), between.size()));
        answer.put("hasMore", between.size() > limit);
        answer.put("closed", t != null && Boolean.TRUE.equals(t.info.get("closed")));
        answer.put("unread", getUnreadCount(null));
        answer.put("welcome", welcomeMessage);
        answer.put("emptyMessageText", emptyMessageText);
        return answer;
    }

    private List<Map<String, Object>> threadList() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, ChatThread> t : threads.entrySet()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("threadUuid", t.getKey());
            item.put("showIcon", true);
            item.putAll(t.getValue().info);
            item.put("unreadCount", getUnreadCount(t.getKey()));
            List<Map<String, Object>> messages = t.getValue().messages;
            if (!messages.isEmpty()) {
                Map<String, Object> last = messages.get(messages.size() - 1);
                List<?> attachments = (List<?>) last.get("attachments");
                String text = (String) last.get("text");
                item.put("lastMessage", (text == null || text.isEmpty()) && attachments != null && !attachments.isEmpty()
                        ? ((Map<?, ?>) attachments.get(0)).get("name") : text);
                item.put("authorName", last.get("senderName"));
                item.put("authorType", last.get("senderType"));
                item.put("timestamp", last.get("createdAt"));
            }
            list.add(item);
        }
        // The latest active first; threads without messages last
        Collections.sort(list, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Long.compare(time(b, "timestamp"), time(a, "timestamp"));
            }
        });
        return list;
    }

    /** A thread's messages; none for a thread not made yet (reading one doesn't make it). */
    private List<Map<String, Object>> messages(String uuid) {
        ChatThread t = threads.get(uuid == null ? DEFAULT_THREAD : uuid);
        return t == null ? new ArrayList<Map<String, Object>>() : t.messages;
    }

    private ChatThread thread(String uuid) {
        String key = uuid == null ? DEFAULT_THREAD : uuid;
        ChatThread t = threads.get(key);
        if (t == null) {
            t = new ChatThread();
            threads.put(key, t);
        }
        return t;
    }

    private Map<String, Object> store(String thread, String senderType, Map<String, Object> message) {
        ChatThread t = thread(thread);
        long newest = t.messages.isEmpty() ? 0 : time(t.messages.get(t.messages.size() - 1), "createdAt");
        long at = message.get("createdAt") instanceof Number ? ((Number) message.get("createdAt")).longValue()
                : Math.max(System.currentTimeMillis() / 1000, newest + 1);
        while (takenIn(t, at)) {
            at++;
        }
        message.put("id", "m" + nextId++);
        message.put("threadUuid", thread == null ? DEFAULT_THREAD : thread);
        message.put("senderType", senderType);
        message.put("createdAt", at);
        message.put("read", senderType.equals("user"));
        t.messages.add(message);
        Collections.sort(t.messages, BY_TIME);
        return message;
    }

    private static boolean takenIn(ChatThread t, long time) {
        for (Map<String, Object> m : t.messages) {
            if (time(m, "createdAt") == time) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> file(String name, String contentType, byte[] data) {
        String id = "f" + nextId++;
        files.put(id, new StoredFile(contentType, data));
        Map<String, Object> attachment = new LinkedHashMap<>();
        attachment.put("id", id);
        attachment.put("name", name);
        attachment.put("url", getUrl() + "/files/" + id);
        attachment.put("contentType", contentType);
        attachment.put("size", (long) data.length);
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image != null) {
                attachment.put("dimensions", Arrays.asList((long) image.getWidth(), (long) image.getHeight()));
            }
        } catch (IOException e) {
            // Not an image: no dimensions
        }
        return attachment;
    }

    private static byte[] staticMap(Map<String, String> query) {
        String[] size = query.get("size").split("x");
        String[] center = query.get("center").split(",");
        double lat = Double.parseDouble(center[0]);
        double lon = Double.parseDouble(center[1]);
        int width = Integer.parseInt(size[0]);
        int height = Integer.parseInt(size[1]);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color((int) ((lat + 90) / 180 * 255), (int) ((lon + 180) / 360 * 255), 160));
        g.fillRect(0, 0, width, height);
        if (query.containsKey("markers")) {
            g.setColor(Color.RED);
            g.fillOval(width / 2 - 8, height / 2 - 8, 16, 16);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    private static long time(Map<String, Object> m, String key) {
        Object t = m.get(key);
        return t instanceof Number ? ((Number) t).longValue() : 0;
    }

    private static long number(String s, long fallback) {
        return s == null ? fallback : Long.parseLong(s);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
