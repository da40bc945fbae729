/*
 * Stand-in for the GoPi events server, which is not here: a plain server on the JDK's
 * com.sun.net.httpserver with the pages and API calls that the app makes, on this machine only.
 * Start: java stubs/app/gopi/stub/StandInServer.java 8080
 * Each line typed on its console, a path and a title ("/events?city=Berlin Jazz tonight"), waits
 * as a notification for every session registered for push.
 */
package app.gopi.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StandInServer {
    private static final class Session { boolean interests, registered; final List<String[]> waiting = new ArrayList<>(); }
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final HttpServer http;

    public StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }
    public String address() { return "http://127.0.0.1:" + http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    /** A console line: a path, a space, a title. It waits for every session registered for push. */
    public synchronized void announce(String line) {
        String[] parts = line.trim().split(" ", 2);
        if (parts.length == 2) for (Session s : sessions.values()) if (s.registered) s.waiting.add(parts);
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        Session s = session(x);
        if ("/api/v1/session".equals(path)) send(x, 200, "application/json", "{\"api_version\":1,\"interests_setup_complete\":" + s.interests + "}");
        else if ("/api/v1/push".equals(path) && "POST".equals(method)) {
            s.registered = true;
            StringBuilder list = new StringBuilder();
            for (String[] n : s.waiting) list.append(list.length() == 0 ? "" : ",").append("{\"title\":").append(quote(n[1])).append(",\"path\":").append(quote(n[0])).append('}');
            s.waiting.clear();
            send(x, 200, "application/json", "{\"notifications\":[" + list + "]}");
        } else if ("/api/v1/push".equals(path) && "DELETE".equals(method)) { s.registered = false; s.waiting.clear(); send(x, 200, "application/json", "{}"); }
        else if ("/interests".equals(path) && "POST".equals(method)) { s.interests = true; x.getResponseHeaders().add("Location", "/events?setup=done"); send(x, 303, "text/plain", ""); }
        else if ("/interests".equals(path)) send(x, 200, "text/html", page("Interests", "<form method=\"post\" action=\"/interests\"><button>Done</button></form>"));
        else if ("/events".equals(path) || "/saved".equals(path)) send(x, 200, "text/html", page("/events".equals(path) ? "Events" : "Saved", ""));
        else send(x, 404, "text/plain", "Not found");
    }
    /** The session of the gopi_session cookie; a request without a known one gets a new session. */
    private Session session(HttpExchange x) {
        for (String cookie : String.join(";", x.getRequestHeaders().getOrDefault("Cookie", List.of())).split(";")) {
            Session s = sessions.get(cookie.trim().replaceFirst("^gopi_session=", ""));
            if (cookie.trim().startsWith("gopi_session=") && s != null) return s;
        }
        String id = UUID.randomUUID().toString();
        x.getResponseHeaders().add("Set-Cookie", "gopi_session=" + id + "; Path=/; HttpOnly");
        Session s = new Session();
        sessions.put(id, s);
        return s;
    }
    private static String page(String title, String body) { return "<!doctype html><html lang=\"en\"><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>"; }
    private static String quote(String value) { return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
    private static void send(HttpExchange x, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]));
        System.out.println("GoPi stand-in server at " + server.address() + "; type a path and a title to notify");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) server.announce(line);
    }
}
