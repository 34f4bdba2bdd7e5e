package download.throttled.fluxercraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Minimal JSON reader for the Fluxer API responses, working on the raw text.
 * Only an object's own top-level keys are read; nested objects, arrays and strings are skipped
 * whole, so their braces, brackets and quotes never end the object early.
 */
final class Json {

    /**
     * Static helpers only; never instantiated.
     */
    private Json() {}

    /** Returns the text of each object in a top-level array; empty when the text is no array. */
    static List<String> getObjects(String json) {
        List<String> objs = new ArrayList<>();
        int i = skipWs(json, 0);
        if (i >= json.length() || json.charAt(i) != '[') return objs;
        i = skipWs(json, i + 1);
        while (i < json.length() && json.charAt(i) != ']') {
            int end = skipValue(json, i);
            if (json.charAt(i) == '{') objs.add(json.substring(i, end));
            i = skipWs(json, end);
            if (i < json.length() && json.charAt(i) == ',') i = skipWs(json, i + 1);
        }
        return objs;
    }

    /** Returns the decoded string under key, or null when the key is absent or holds no string. */
    static String getString(String obj, String key) {
        String raw = field(obj, key);
        return raw != null && raw.startsWith("\"") ? decode(raw) : null;
    }

    /** Returns a number, boolean or null under key as its text (a string decoded); null for an object or array. */
    static String getScalar(String obj, String key) {
        String raw = field(obj, key);
        if (raw == null || raw.startsWith("{") || raw.startsWith("[")) return null;
        return raw.startsWith("\"") ? decode(raw) : raw;
    }

    /** Returns the text of the object under key, or null when the key is absent or holds no object. */
    static String getObjectField(String obj, String key) {
        String raw = field(obj, key);
        return raw != null && raw.startsWith("{") ? raw : null;
    }

    // ── Internal ────────────────────────────────────────────────────────────

    /** Returns the raw value text of key among the object's own top-level keys. */
    private static String field(String obj, String key) {
        int i = skipWs(obj, 0);
        if (i >= obj.length() || obj.charAt(i) != '{') return null;
        i = skipWs(obj, i + 1);
        while (i < obj.length() && obj.charAt(i) == '"') {
            int keyEnd = skipValue(obj, i);
            String name = decode(obj.substring(i, keyEnd));
            i = skipWs(obj, keyEnd);
            if (i >= obj.length() || obj.charAt(i) != ':') return null;
            int start = skipWs(obj, i + 1);
            int end = skipValue(obj, start);
            if (name.equals(key)) return obj.substring(start, end);
            i = skipWs(obj, end);
            if (i < obj.length() && obj.charAt(i) == ',') i = skipWs(obj, i + 1);
        }
        return null;
    }

    /** Returns the index just past the value that starts at i. */
    private static int skipValue(String s, int i) {
        int depth = 0;
        boolean inString = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') {
                    inString = false;
                    if (depth == 0) return i + 1;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (depth == 0) return i;
                if (--depth == 0) return i + 1;
            } else if (depth == 0 && (c == ',' || Character.isWhitespace(c))) {
                return i;
            }
        }
        return i;
    }

    private static int skipWs(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    /** Decodes a quoted JSON string, quotes included, into its text. */
    private static String decode(String quoted) {
        StringBuilder out = new StringBuilder();
        for (int i = 1; i < quoted.length() - 1; i++) {
            char c = quoted.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            c = quoted.charAt(++i);
            switch (c) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    out.append((char) Integer.parseInt(quoted.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> out.append(c);   // \" \\ \/
            }
        }
        return out.toString();
    }
}
