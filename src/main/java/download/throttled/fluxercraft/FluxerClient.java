/*
 * Wraps a blocking HTTP client that calls a JSON REST API with a stored token and turns the
 * replies into the records of FluxerModels. Each public method builds a URL from BASE_URL and
 * passes it to request. request sends a GET or a POST depending on whether a body is given, and
 * throws IOException for any status outside 200–299. The caller then picks fields out of the body
 * with the Json helper, dropping entries without an id and using the id when a name is missing.
 * The token and HttpClient are fixed at construction, so one instance serves every call.
 */
package download.throttled.fluxercraft;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Raw HTTP client for the Fluxer REST API.
 * Uses {@link java.net.http.HttpClient} — no external deps.
 */
public final class FluxerClient {

    /**
     * Read once when the class loads, so the fluxer.api system property must be set before this
     * class is first used; every endpoint appends its own path to this base.
     */
    private static final String BASE_URL = System.getProperty("fluxer.api", "https://api.fluxer.app/v1");
    /**
     * Serves as both the connect timeout and the per-request timeout, so a call that gets no
     * response within ten seconds fails with an IOException.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final String token;
    private final HttpClient http;

    public FluxerClient(String token) {
        this.token = token;
        // Redirects are never followed, so a 3xx reply falls outside 200–299 in request and
        // becomes an IOException.
        this.http  = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    // ── Internal ────────────────────────────────────────────────────────────

    private String request(String url, String jsonBody) throws IOException {
        // The token goes into the Authorization header exactly as given, with no scheme prefix,
        // and the JSON content type is sent on GETs as well.
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(TIMEOUT)
                .header("Authorization", token)
                .header("Content-Type",  "application/json")
                .header("User-Agent",    "FluxerMod/1.0");

        // A null body selects GET; any non-null body, even an empty string, selects a POST encoded
        // as UTF-8.
        if (jsonBody != null) {
            builder.POST(HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8));
        } else {
            builder.GET();
        }

        HttpResponse<String> response;
        try {
            response = http.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the interruption, so callers that catch
            // only IOException still leave the thread marked as interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("Request interrupted", e);
        }

        int code = response.statusCode();
        // Any status outside 2xx, redirects included, becomes an IOException carrying the code and
        // URL, and the body of the error reply is dropped.
        if (code < 200 || code > 299) {
            throw new IOException("HTTP " + code + " for " + url);
        }
        return response.body();
    }

    // ── Public API ──────────────────────────────────────────────────────────

    /** Returns the list of guilds the token can see. */
    public List<FluxerModels.Guild> fetchGuilds() throws IOException {
        // Asks for up to 200 guilds in a single request; no further page is fetched.
        String json = request(BASE_URL + "/users/@me/guilds?limit=200", null);
        List<String> objs = Json.getObjects(json);
        List<FluxerModels.Guild> guilds = new ArrayList<>(objs.size());
        for (String g : objs) {
            String id   = Json.getString(g, "id");
            String name = Json.getString(g, "name");
            // Entries without an id are skipped because no later call could address them, and a
            // missing name is shown as the id.
            if (id == null) continue;
            if (name == null) name = id;
            guilds.add(new FluxerModels.Guild(id, name));
        }
        return guilds;
    }

    /** Returns the list of text channels in a guild. */
    public List<FluxerModels.Channel> fetchChannels(String guildId) throws IOException {
        // guildId is put into the path as given, with no encoding.
        String json = request(BASE_URL + "/guilds/" + guildId + "/channels", null);
        List<String> objs = Json.getObjects(json);
        List<FluxerModels.Channel> channels = new ArrayList<>();
        for (String c : objs) {
            String id   = Json.getString(c, "id");
            String name = Json.getString(c, "name");
            String typeStr = Json.getScalar(c, "type");
            if (id == null) continue;
            if (name == null) name = id;
            // type defaults to 0 when it is absent or not an integer, so such entries are kept as
            // text channels; for example "2" parses to 2 and is skipped, while "5" is kept.
            int type = 0;
            try { if (typeStr != null) type = Integer.parseInt(typeStr); } catch (NumberFormatException ignored) {}
            if (type != 0 && type != 5) continue;   // only text channels
            channels.add(new FluxerModels.Channel(id, name, type));
        }
        return channels;
    }

    /** Fetches recent messages from a channel. */
    public List<FluxerModels.FluxerMessage> fetchMessages(String channelId, String afterId) throws IOException {
        String url;
        // An empty afterId is treated like null. With a last id the call asks for up to 50
        // messages after it; without one, as on first entry, it asks for the 20 most recent.
        if (afterId != null && !afterId.isEmpty()) {
            url = BASE_URL + "/channels/" + channelId + "/messages?limit=50&after=" + afterId;
        } else {
            url = BASE_URL + "/channels/" + channelId + "/messages?limit=20";
        }
        String json = request(url, null);
        List<String> objs = Json.getObjects(json);
        List<FluxerModels.FluxerMessage> msgs = new ArrayList<>(objs.size());
        for (String m : objs) {
            String id      = Json.getString(m, "id");
            String content = Json.getString(m, "content");
            if (id == null) continue;
            if (content == null) content = "";
            String author = "unknown";
            String authorObj = Json.getObjectField(m, "author");
            if (authorObj != null) {
                String global = Json.getString(authorObj, "global_name");
                String uname  = Json.getString(authorObj, "username");
                // A global_name that is missing or equal to the string "null" falls back to
                // username, and with neither the author stays "unknown".
                if (global != null && !global.equals("null")) author = global;
                else if (uname != null) author = uname;
            }
            msgs.add(new FluxerModels.FluxerMessage(id, author, content));
        }
        // Reverse the API order so the newest message comes last
        Collections.reverse(msgs);
        // pollNow relies on this order, because it takes the id of the last element as the next
        // afterId.
        return msgs;
    }

    /** Sends a message to a channel. */
    public void sendMessage(String channelId, String text) throws IOException {
        // Only backslashes and double quotes are escaped, backslashes first so the ones added for
        // quotes are not doubled again; for example a"b\ becomes a\"b\\.
        String escaped = text.replace("\\", "\\\\").replace("\"", "\\\"");
        String body = "{\"content\":\"" + escaped + "\"}";
        // The reply is status-checked but not parsed, so only a failure reaches the caller.
        request(BASE_URL + "/channels/" + channelId + "/messages", body);
    }
}
