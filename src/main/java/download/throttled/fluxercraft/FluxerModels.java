package download.throttled.fluxercraft;

/**
 * Data records for the Fluxer API responses.
 */
public final class FluxerModels {

    /**
     * A namespace for the records only; never instantiated.
     */
    private FluxerModels() {}

    // ── GET /users/@me/guilds ────────────────────────────────────────────

    public record Guild(String id, String name) {}

    // ── GET /guilds/{guild_id}/channels ──────────────────────────────────

    public record Channel(String id, String name, int type) {
        // types 0 and 5 are treated as text channels
        public boolean isTextChannel() { return type == 0 || type == 5; }
    }

    // ── GET /channels/{channel_id}/messages ──────────────────────────────

    public record FluxerMessage(String id, String author, String content) {}
}
