/*
 * Serves a small JSON API on the loopback address under /v1/, answering from a seed file read once
 * at start. Each request is matched to a user by its Authorization header equalling a user's
 * token, then routed by path to guild lists, a guild's channels, or a channel's messages, each
 * gated by the user's guild membership. Posted messages take the next id above the highest seen so
 * far and are appended to the seed's messages array in memory, never written back to the file. The
 * handler is synchronized, so requests that read or change lastId and that array run one at a
 * time.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Fluxer REST API: a small server on 127.0.0.1 that answers the four calls the
 * mod makes, from a seed file (users with tokens, guilds with members and channels, messages),
 * keeping posted messages in memory. Usage: FluxerApiServer PORT SEED_FILE
 */
public final class FluxerApiServer {

    private static final Pattern CHANNELS = Pattern.compile("/guilds/([^/]+)/channels");
    private static final Pattern MESSAGES = Pattern.compile("/channels/([^/]+)/messages");

    private final JsonObject seed;
    private long lastId;

    private FluxerApiServer(JsonObject seed) {
        this.seed = seed;
        for (JsonElement m : seed.getAsJsonArray("messages")) lastId = Math.max(lastId, id(m));
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Fluxer API stand-in on http://127.0.0.1:" + args[0] + "/v1");
    }

    public static HttpServer start(int port, Path seedFile) throws IOException {
        FluxerApiServer api = new FluxerApiServer(new JsonParser().parse(Files.readString(seedFile)).getAsJsonObject());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/", api::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/v1".length());
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        boolean post = ex.getRequestMethod().equals("POST");
        JsonObject user = find("users", "token", ex.getRequestHeaders().getFirst("Authorization"));
        Matcher channels = CHANNELS.matcher(path);
        Matcher messages = MESSAGES.matcher(path);
        JsonElement reply = null;
        if (user == null) {
            reply(ex, 401, error("401: Unauthorized"));
            return;
        }
        if (!post && path.equals("/users/@me/guilds")) {
            JsonArray guilds = new JsonArray();
            for (JsonElement g : seed.getAsJsonArray("guilds")) {
                if (isMember(user, g.getAsJsonObject())) guilds.add(pick(g.getAsJsonObject(), "id", "name"));
            }
            reply = limit(guilds, query);
        } else if (!post && channels.matches()) {
            JsonObject guild = memberGuild(user, channels.group(1));
            if (guild != null) reply = guild.getAsJsonArray("channels");
        } else if (messages.matches() && channel(user, messages.group(1)) != null) {
            reply = post ? post(user, messages.group(1), ex) : messages(messages.group(1), query);
        }
        if (reply == null) reply(ex, 404, error("404: Not Found"));
        else reply(ex, 200, reply);
    }

    /** The channel's messages, newest first; with after, the oldest ones after that id. */
    private JsonArray messages(String channelId, Map<String, String> query) {
        long after = Long.parseLong(query.getOrDefault("after", "-1"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement m : seed.getAsJsonArray("messages")) {
            JsonObject msg = m.getAsJsonObject();
            if (msg.get("channel_id").getAsString().equals(channelId) && id(msg) > after) found.add(msg);
        }
        found.sort(Comparator.comparingLong(FluxerApiServer::id));
        int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
        List<JsonObject> page = query.containsKey("after")
            ? found.subList(0, Math.min(limit, found.size()))
            : found.subList(Math.max(0, found.size() - limit), found.size());
        JsonArray out = new JsonArray();
        for (int i = page.size() - 1; i >= 0; i--) out.add(view(page.get(i)));
        return out;
    }

    private JsonObject post(JsonObject user, String channelId, HttpExchange ex) {
        JsonObject body = new JsonParser().parse(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject msg = new JsonObject();
        msg.addProperty("id", String.valueOf(++lastId));
        msg.addProperty("channel_id", channelId);
        msg.addProperty("author_id", user.get("id").getAsString());
        msg.add("content", body.get("content"));
        seed.getAsJsonArray("messages").add(msg);
        return view(msg);
    }

    /** A stored message as the API shows it, with its author's object in place of author_id. */
    private JsonObject view(JsonObject msg) {
        JsonObject out = pick(msg, "id", "channel_id", "content");
        out.add("author", pick(find("users", "id", msg.get("author_id").getAsString()), "id", "username", "global_name"));
        return out;
    }

    private JsonObject memberGuild(JsonObject user, String guildId) {
        JsonObject guild = find("guilds", "id", guildId);
        return guild != null && isMember(user, guild) ? guild : null;
    }

    private JsonObject channel(JsonObject user, String channelId) {
        for (JsonElement g : seed.getAsJsonArray("guilds")) {
            for (JsonElement c : g.getAsJsonObject().getAsJsonArray("channels")) {
                if (c.getAsJsonObject().get("id").getAsString().equals(channelId)) {
                    return isMember(user, g.getAsJsonObject()) ? c.getAsJsonObject() : null;
                }
            }
        }
        return null;
    }

    private static boolean isMember(JsonObject user, JsonObject guild) {
        for (JsonElement member : guild.getAsJsonArray("members")) {
            if (member.equals(user.get("id"))) return true;
        }
        return false;
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonElement e : seed.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject out = new JsonObject();
        for (String key : keys) out.add(key, from.get(key));
        return out;
    }

    private static JsonArray limit(JsonArray all, Map<String, String> query) {
        int limit = Integer.parseInt(query.getOrDefault("limit", "200"));
        JsonArray out = new JsonArray();
        for (int i = 0; i < Math.min(limit, all.size()); i++) out.add(all.get(i));
        return out;
    }

    private static long id(JsonElement msg) {
        return Long.parseLong(msg.getAsJsonObject().get("id").getAsString());
    }

    private static JsonObject error(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("message", message);
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static void reply(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
