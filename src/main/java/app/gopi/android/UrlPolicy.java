package app.gopi.android;

import java.net.URI;
import java.util.Locale;

/**
 * The server address and page rules: which origin the app talks to, and which URLs are its pages.
 */
final class UrlPolicy {
    private UrlPolicy() {}
    /**
     * Example: " Gopi.Example/events?x#y " gives "https://gopi.example". Plain http is taken only
     * in the debug build and only for this machine, which is how it reaches the stand-in server.
     */
    static String server(String input, boolean debug) {
        String value = input == null ? "" : input.trim();
        if (value.isEmpty()) return "";
        URI u = parse(value.contains("://") ? value : "https://" + value);
        if (u == null || u.getScheme() == null || u.getHost() == null) return "";
        String scheme = u.getScheme().toLowerCase(Locale.ROOT), host = u.getHost().toLowerCase(Locale.ROOT);
        if (!"https".equals(scheme) && !(debug && "http".equals(scheme) && loopback(host))) return "";
        return scheme + "://" + host + (u.getPort() == -1 ? "" : ":" + u.getPort());
    }
    /**
     * A stored http:// address of any host but loopback becomes https:// with the same rest.
     */
    static String upgradedServer(String stored) {
        if (stored == null || !stored.regionMatches(true, 0, "http://", 0, 7)) return stored;
        URI u = parse(stored);
        return u != null && u.getHost() != null && loopback(u.getHost().toLowerCase(Locale.ROOT)) ? stored : "https://" + stored.substring(7);
    }
    /**
     * Equal scheme and host, case aside, and equal port, no port meaning the scheme's default.
     */
    static boolean sameOrigin(String a, String b) { String origin = origin(a); return origin != null && origin.equals(origin(b)); }
    /**
     * A page of the server at base: its origin, and not under /api/, which is no page.
     */
    static boolean publicPage(String base, String url) { return sameOrigin(base, url) && !parse(url).getPath().startsWith("/api/"); }
    private static boolean loopback(String host) { return "localhost".equals(host) || "127.0.0.1".equals(host) || "[::1]".equals(host); }
    /**
     * Example: "HTTPS://Gopi.Example" gives "https://gopi.example:443"; null when there is no
     * scheme or host.
     */
    private static String origin(String url) {
        URI u = parse(url);
        if (u == null || u.getScheme() == null || u.getHost() == null) return null;
        String scheme = u.getScheme().toLowerCase(Locale.ROOT);
        return scheme + "://" + u.getHost().toLowerCase(Locale.ROOT) + ":" + (u.getPort() != -1 ? u.getPort() : "https".equals(scheme) ? 443 : "http".equals(scheme) ? 80 : -1);
    }
    private static URI parse(String value) { try { return new URI(value); } catch (Exception invalid) { return null; } }
}
