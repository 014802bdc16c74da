/*
 * Splits a URL's query string into URL-decoded name/value pairs.
 */
package com.taltavel.yad.util;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class URLUtils {
    /**
     * The query's name/value pairs, URL-decoded as UTF-8. A name without '=' maps to "".
     */
    public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
        // LinkedHashMap keeps the pairs in query order. A repeated name keeps its first position
        // but takes the last value. A URL with no query gives an empty map.
        Map<String, String> pairs = new LinkedHashMap<>();
        String query = url.getQuery();
        if (query == null) {
            return pairs;
        }
        // "a=1&b&c=x%20y" gives a=1, b="" and c="x y". An empty piece, as in "a=1&&b=2", maps ""
        // to "".
        for (String pair : query.split("&")) {
            int idx = pair.indexOf('=');
            String name = idx < 0 ? pair : pair.substring(0, idx);
            // Only the first '=' splits a pair, so "k=a=b" gives the value "a=b". URLDecoder also
            // turns '+' into a space.
            String value = idx < 0 ? "" : pair.substring(idx + 1);
            pairs.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return pairs;
    }
}
