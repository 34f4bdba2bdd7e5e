/*
 * Keeps one session's cached guilds and channels, the entered channel and the id of the last
 * message shown, and runs all network work on a single daemon scheduler thread. Command methods
 * copy the lists under the object lock, check numbers on the caller's thread, then queue the fetch
 * and report the result through chatPrinter. Entering a channel runs one immediate poll that shows
 * recent messages and records lastId, then schedules pollNow every two seconds, and each poll asks
 * only for messages after lastId. Because one thread runs every task, fetches, sends and polls
 * never overlap.
 */
package download.throttled.fluxercraft;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Holds the mutable state for an active Fluxer session:
 *   – the client instance (built from the user's token)
 *   – cached guild/channel lists
 *   – the currently entered channel id + last seen message id
 *
 * A scheduled background thread polls for new messages and fires
 * a chat message into the player's HUD for each new one.
 */
public final class FluxerState {

    /**
     * Used as both the first delay and the period, so the first repeat comes two seconds after the
     * immediate poll in cmdEnter.
     */
    private static final int POLL_INTERVAL_SECONDS = 2;

    private final FluxerClient client;

    /**
     * Guarded by this, as are curGuildIdx, chanId, lastId and pollTask; background tasks write
     * them while command handlers read them.
     */
    private final List<FluxerModels.Guild>   guilds   = new ArrayList<>();
    private final List<FluxerModels.Channel> channels = new ArrayList<>();

    /**
     * Index of the guild whose channels are cached, or -1 before any load; cmdEnter compares
     * against it to skip a second fetch.
     */
    private int    curGuildIdx = -1;
    /**
     * An empty string, not null, means no channel entered or no message seen yet; cmdSend and
     * pollNow test isEmpty.
     */
    private String chanId      = "";
    private String lastId      = "";

    private final Consumer<String> chatPrinter;
    /**
     * A single daemon thread, so it does not keep the JVM alive and queued tasks run one at a
     * time.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "fluxer-poller");
                t.setDaemon(true);
                return t;
            });
    private ScheduledFuture<?> pollTask;

    public FluxerState(String token, Consumer<String> chatPrinter) {
        this.client      = new FluxerClient(token);
        this.chatPrinter = chatPrinter;
    }

    // ── Guild / channel loading ──────────────────────────────────────────

    public void loadGuildsAsync() {
        // The fetch runs outside the lock and only the list swap holds it, so cmdGlist never waits
        // on the network.
        scheduler.execute(() -> {
            try {
                List<FluxerModels.Guild> result = client.fetchGuilds();
                synchronized (this) {
                    // Replaces the whole list, so loading again adds no duplicates.
                    guilds.clear();
                    guilds.addAll(result);
                }
                chatPrinter.accept("§a[Fluxer] Loaded " + result.size() + " guild(s). Use §e/fluxer glist§a to list them.");
            } catch (IOException e) {
                chatPrinter.accept("§c[Fluxer] Failed to load guilds: " + e.getMessage());
            }
        });
    }

    // ── /fluxer glist ────────────────────────────────────────────────────

    public synchronized void cmdGlist() {
        if (guilds.isEmpty()) {
            chatPrinter.accept("§c[Fluxer] No guilds loaded. Did you set a token?");
            return;
        }
        chatPrinter.accept("§6--- Guilds ---");
        for (int i = 0; i < guilds.size(); i++) {
            chatPrinter.accept("§e  " + (i+1) + "§7) §f" + guilds.get(i).name());
        }
    }

    // ── /fluxer clist <guild_num> ────────────────────────────────────────

    public void cmdClist(int gnum) {
        List<FluxerModels.Guild> snap;
        // The number is checked against a copy, so a load finishing in the meantime cannot change
        // which guild index gnum-1 points to.
        synchronized (this) { snap = new ArrayList<>(guilds); }

        // For example, with 3 guilds the numbers 1 to 3 pass, while 0 or 4 get the error.
        if (gnum < 1 || gnum > snap.size()) {
            chatPrinter.accept("§c[Fluxer] Invalid guild number. Use /fluxer glist.");
            return;
        }
        FluxerModels.Guild g = snap.get(gnum - 1);
        scheduler.execute(() -> {
            try {
                List<FluxerModels.Channel> result = client.fetchChannels(g.id());
                synchronized (this) {
                    channels.clear();
                    channels.addAll(result);
                    // curGuildIdx is recorded together with the channels so cmdEnter knows which
                    // guild they belong to.
                    curGuildIdx = gnum - 1;
                }
                chatPrinter.accept("§6--- Channels in §f" + g.name() + " §6---");
                for (int i = 0; i < result.size(); i++) {
                    chatPrinter.accept("§e  " + (i+1) + "§7) §f#" + result.get(i).name());
                }
                // An empty list means fetchChannels kept no channel, since it drops every type
                // other than 0 or 5.
                if (result.isEmpty()) chatPrinter.accept("§c[Fluxer] No text channels in " + g.name());
            } catch (IOException e) {
                chatPrinter.accept("§c[Fluxer] Failed to load channels: " + e.getMessage());
            }
        });
    }

    // ── /fluxer enter <guild_num> <chan_num> ─────────────────────────────

    public void cmdEnter(int gnum, int cnum) {
        List<FluxerModels.Guild>   gSnap;
        List<FluxerModels.Channel> cSnap;
        int curGuild;
        synchronized (this) {
            gSnap   = new ArrayList<>(guilds);
            cSnap   = new ArrayList<>(channels);
            curGuild = curGuildIdx;
        }

        if (gnum < 1 || gnum > gSnap.size()) {
            chatPrinter.accept("§c[Fluxer] Invalid guild number. Use /fluxer glist.");
            return;
        }
        FluxerModels.Guild g = gSnap.get(gnum - 1);
        // Channels are fetched again only if the cache belongs to another guild; for example,
        // after clist 2, enter 2 3 reuses the cache while enter 1 3 fetches guild 1 first.
        boolean needLoad = (curGuild != gnum - 1);

        scheduler.execute(() -> {
            try {
                List<FluxerModels.Channel> chans = cSnap;
                if (needLoad) {
                    chans = client.fetchChannels(g.id());
                    synchronized (this) {
                        channels.clear();
                        channels.addAll(chans);
                        curGuildIdx = gnum - 1;
                    }
                }
                // The channel number is checked here on the scheduler thread, because the list may
                // only exist after the fetch above.
                if (cnum < 1 || cnum > chans.size()) {
                    chatPrinter.accept("§c[Fluxer] Invalid channel number. Use /fluxer clist " + gnum);
                    return;
                }
                FluxerModels.Channel ch = chans.get(cnum - 1);
                // chanId is set before polling starts so pollNow sees the new channel, and the
                // empty lastId makes the first fetch return the latest 20 messages.
                synchronized (this) {
                    chanId = ch.id();
                    lastId = "";   // set by the first poll
                }
                chatPrinter.accept("§a=== §f#" + ch.name() + " §7in §f" + g.name() + " §a===");

                // Show recent messages and set lastId, then poll for new ones
                pollNow();
                // startPolling cancels any earlier repeating task, so entering another channel
                // leaves just one poller.
                startPolling();
            } catch (IOException e) {
                chatPrinter.accept("§c[Fluxer] Failed to enter channel: " + e.getMessage());
            }
        });
    }

    // ── /fluxer send <text> ──────────────────────────────────────────────

    public void cmdSend(String text) {
        String cid;
        // Only the channel id is copied now; the send itself is queued, so any error appears later
        // through chatPrinter.
        synchronized (this) { cid = chanId; }
        if (cid.isEmpty()) {
            chatPrinter.accept("§c[Fluxer] No channel selected. Use /fluxer enter <guild#> <chan#> first.");
            return;
        }
        scheduler.execute(() -> {
            try {
                client.sendMessage(cid, text);
            } catch (IOException e) {
                chatPrinter.accept("§c[Fluxer] Failed to send: " + e.getMessage());
            }
        });
    }

    // ── /fluxer leave ────────────────────────────────────────────────────

    public void cmdLeave() {
        // Polling is stopped before chanId is cleared, and any poll that starts after this finds
        // chanId empty and returns at once.
        stopPolling();
        synchronized (this) {
            chanId = "";
            lastId = "";
        }
        chatPrinter.accept("§7[Fluxer] Left channel.");
    }

    // ── Background polling ───────────────────────────────────────────────

    private synchronized void startPolling() {
        // Cancelling first keeps at most one repeating task.
        stopPolling();
        pollTask = scheduler.scheduleAtFixedRate(
                this::pollNow,
                POLL_INTERVAL_SECONDS,
                POLL_INTERVAL_SECONDS,
                TimeUnit.SECONDS);
    }

    public synchronized void stopPolling() {
        if (pollTask != null) {
            // cancel(false) lets a poll that is already running finish and only stops future runs.
            pollTask.cancel(false);
            pollTask = null;
        }
    }

    /**
     * Shared by cmdEnter and the repeating task, both on the scheduler thread, so two polls never
     * run at the same time.
     */
    private void pollNow() {
        String cid, lid;
        synchronized (this) { cid = chanId; lid = lastId; }
        if (cid.isEmpty()) return;

        try {
            List<FluxerModels.FluxerMessage> msgs = client.fetchMessages(cid, lid);
            // An empty reply leaves lastId unchanged, so the next poll asks after the same id.
            if (msgs.isEmpty()) return;

            // The last element is the newest because fetchMessages reverses the API order; for
            // example, messages 7, 8 and 9 print in that order and set lastId to 9.
            String newLastId = msgs.get(msgs.size() - 1).id();
            synchronized (this) { lastId = newLastId; }

            for (FluxerModels.FluxerMessage m : msgs) {
                chatPrinter.accept("§6<" + m.author() + ">§f " + m.content());
            }
        } catch (IOException ignored) {
            // Polling errors are silently ignored
        }
    }

    /**
     * True once guilds are cached or a channel has been entered.
     */
    public synchronized boolean hasToken() { return !guilds.isEmpty() || !chanId.isEmpty(); }

    public synchronized String activeChanId() { return chanId; }

    public void shutdown() {
        stopPolling();
        // shutdownNow interrupts the poller thread and drops queued tasks; because the scheduler
        // stays shut, later calls that queue work on this state are rejected.
        scheduler.shutdownNow();
    }
}
