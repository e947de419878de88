package rs.lib.util;

import java.util.Arrays;

/**
 * URL query parameters.
 */
public final class QueryUtil {
    private QueryUtil() {
    }

    /**
     * The value of the parameter, "" for a flag without a value, null when absent.
     */
    public static String queryParam(String url, String name) {
        int q = url.indexOf('?');
        if (q == -1) return null;
        for (String pair : url.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if ((eq == -1 ? pair : pair.substring(0, eq)).equals(name)) {
                return eq == -1 ? "" : pair.substring(eq + 1);
            }
        }
        return null;
    }

    public static String removeParameter(String url, String name) {
        int q = url.indexOf('?');
        if (q == -1) return url;
        StringBuilder sb = new StringBuilder(url.substring(0, q));
        char separator = '?';
        for (String pair : url.substring(q + 1).split("&")) {
            if (pair.equals(name) || pair.startsWith(name + "=")) continue;
            sb.append(separator).append(pair);
            separator = '&';
        }
        return sb.toString();
    }

    /**
     * The same URL with its parameters in name order, so equal requests compare equal.
     */
    public static String normalize(String url) {
        int q = url.indexOf('?');
        if (q == -1) return url;
        String[] pairs = url.substring(q + 1).split("&");
        Arrays.sort(pairs);
        return url.substring(0, q + 1) + String.join("&", pairs);
    }
}
