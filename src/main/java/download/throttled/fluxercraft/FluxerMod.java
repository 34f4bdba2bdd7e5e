/*
 * Client entry point that owns the one current session. It registers the commands, replaces the
 * FluxerState whenever a token is set, and shuts that state down when the client stops. Every chat
 * line from the session goes through printToChat, which defers the write with mc.execute instead
 * of doing it on the calling thread.
 */
package download.throttled.fluxercraft;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class FluxerMod implements ClientModInitializer {

    /**
     * Set in onInitializeClient, so getInstance returns null before that point.
     */
    private static FluxerMod INSTANCE;
    /**
     * volatile so a reader on another thread sees the latest replacement; the field is only ever
     * swapped as a whole here.
     */
    private volatile FluxerState state;   // null when no token is set

    public static FluxerMod getInstance() { return INSTANCE; }

    @Override
    public void onInitializeClient() {
        INSTANCE = this;
        FluxerCommand.register(this);

        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            if (state != null) state.shutdown();
        });
    }

    // ──────────────────────────────────────────────────────────────────────
    // Called by the command handlers

    /** Stores a new token, then triggers a guild load. */
    public void setToken(String token, FabricClientCommandSource src) {
        // The old session is shut down first, even when the new token turns out to be blank, so an
        // empty token also ends the current session.
        if (state != null) {
            state.shutdown();
            state = null;
        }
        if (token == null || token.isBlank()) {
            FluxerCommand.send(src, "§c[Fluxer] Token cannot be empty.");
            return;
        }
        FluxerCommand.send(src, "§a[Fluxer] Token accepted. Fetching guilds…");
        // printToChat is passed as the sink, so the state's background thread reaches chat only
        // through the deferred call below.
        state = new FluxerState(token, this::printToChat);
        state.loadGuildsAsync();
    }

    public FluxerState getState() { return state; }

    // ──────────────────────────────────────────────────────────────────────
    // Printing to the player's chat HUD

    private void printToChat(String message) {
        class_310 mc = class_310.method_1551();
        if (mc == null) return;
        // Deferring lets the scheduler thread call this method; the null check runs when the
        // deferred task executes, not when it is queued.
        mc.execute(() -> {
            if (mc.field_1705 != null) {
                mc.field_1705.method_1743().method_1812(class_2561.method_43470(message));
            }
        });
    }

}
