/*
 * Builds the client-side /fluxer command tree and routes each subcommand to FluxerMod or to the
 * FluxerState it holds. register only hooks the registration callback; the tree itself is built
 * when that callback fires. Every executor returns 1 even on failure and reports problems as chat
 * feedback instead of throwing. Number arguments are taken as words and parsed here so a bad value
 * gives a readable message, while range checks are left to FluxerState. Commands that need a
 * session get it through requireState, which tells the player to set a token when there is none.
 */
package download.throttled.fluxercraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

/**
 * Registers all /fluxer subcommands with the Fabric client command dispatcher.
 */
public final class FluxerCommand {

    /**
     * Private constructor, since only static members are used.
     */
    private FluxerCommand() {}

    public static void register(FluxerMod mod) {
        // The dispatcher comes from the event, so the tree is added whenever the event fires
        // rather than when register is called; registryAccess is not used.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
            build(dispatcher, mod)
        );
    }

    private static void build(CommandDispatcher<FabricClientCommandSource> d, FluxerMod mod) {
        d.register(
            ClientCommandManager.literal("fluxer")

                // ── /fluxer token <token> ───────────────────────────────────
                .then(ClientCommandManager.literal("token")
                    .then(ClientCommandManager.argument("tok", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            // greedyString takes the rest of the line, so a token containing
                            // spaces arrives whole; setToken rejects a blank one.
                            String tok = StringArgumentType.getString(ctx, "tok");
                            mod.setToken(tok, ctx.getSource());
                            return 1;
                        })))

                // ── /fluxer glist ───────────────────────────────────────────
                .then(ClientCommandManager.literal("glist")
                    .executes(ctx -> {
                        // Checks the state by hand instead of through requireState, but prints the
                        // same message.
                        FluxerState st = mod.getState();
                        if (st == null) {
                            send(ctx.getSource(), "§c[Fluxer] No token set. Use /fluxer token <token>");
                        } else {
                            // cmdGlist only reads the cached guild list and does no fetch, so it
                            // shows nothing until loadGuildsAsync has finished.
                            st.cmdGlist();
                        }
                        return 1;
                    }))

                // ── /fluxer clist <guild_num> ────────────────────────────────
                .then(ClientCommandManager.literal("clist")
                    .then(ClientCommandManager.argument("guild", StringArgumentType.word())
                        .executes(ctx -> {
                            FluxerState st = requireState(mod, ctx.getSource());
                            if (st == null) return 1;
                            // A null result means the argument didn't parse and the player was
                            // already told. Range checks against the lists happen in FluxerState.
                            Integer g = parseIntArg(ctx.getSource(), StringArgumentType.getString(ctx, "guild"), "guild");
                            if (g == null) return 1;
                            // cmdClist checks g against the guild list and then fetches channels
                            // in the background, so the listing arrives later in chat.
                            st.cmdClist(g);
                            return 1;
                        })))

                // ── /fluxer enter <guild_num> <chan_num> ─────────────────────
                .then(ClientCommandManager.literal("enter")
                    .then(ClientCommandManager.argument("guild", StringArgumentType.word())
                        .then(ClientCommandManager.argument("chan", StringArgumentType.word())
                            .executes(ctx -> {
                                FluxerState st = requireState(mod, ctx.getSource());
                                if (st == null) return 1;
                                Integer g = parseIntArg(ctx.getSource(), StringArgumentType.getString(ctx, "guild"), "guild");
                                // Both numbers are parsed before either is checked, so two bad
                                // arguments produce two error messages.
                                Integer c = parseIntArg(ctx.getSource(), StringArgumentType.getString(ctx, "chan"), "chan");
                                if (g == null || c == null) return 1;
                                // cmdEnter reloads channels when g differs from the guild listed
                                // last, so c always refers to the order that /fluxer clist g would
                                // show.
                                st.cmdEnter(g, c);
                                return 1;
                            }))))

                // ── /fluxer send <text> ──────────────────────────────────────
                .then(ClientCommandManager.literal("send")
                    .then(ClientCommandManager.argument("text", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            FluxerState st = requireState(mod, ctx.getSource());
                            if (st == null) return 1;
                            // The text is passed on unchanged; cmdSend refuses it when no channel
                            // has been entered.
                            st.cmdSend(StringArgumentType.getString(ctx, "text"));
                            return 1;
                        })))

                // ── /fluxer leave ────────────────────────────────────────────
                .then(ClientCommandManager.literal("leave")
                    .executes(ctx -> {
                        FluxerState st = mod.getState();
                        // Unlike the other session commands, leave stays silent when there is no
                        // session.
                        if (st != null) st.cmdLeave();
                        return 1;
                    }))

                // ── /fluxer help ─────────────────────────────────────────────
                .then(ClientCommandManager.literal("help")
                    .executes(ctx -> {
                        sendHelp(ctx.getSource());
                        return 1;
                    }))

                // ── bare /fluxer ─────────────────────────────────────────────
                .executes(ctx -> {
                    // A bare /fluxer shows the same help as /fluxer help.
                    sendHelp(ctx.getSource());
                    return 1;
                })
        );
    }

    /**
     * Returns the current state, or tells the player a token is needed and returns null; callers
     * must stop on null.
     */
    private static FluxerState requireState(FluxerMod mod, FabricClientCommandSource src) {
        FluxerState st = mod.getState();
        if (st == null) {
            send(src, "§c[Fluxer] No token set. Use /fluxer token <token>");
        }
        return st;
    }

    /**
     * Returns null on a parse failure. Numbers are 1-based as listed, so 0 and negatives pass here
     * and are rejected later by the range check.
     */
    private static Integer parseIntArg(FabricClientCommandSource src, String raw, String name) {
        try {
            // For example "3" gives 3 and "-1" gives -1, which is rejected later; "x", or a value
            // above Integer.MAX_VALUE, gives the message and null.
            return Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            send(src, "§c[Fluxer] <" + name + "> must be a number.");
            return null;
        }
    }

    /**
     * Package-private because FluxerMod.setToken also sends its replies through it; the §
     * sequences inside messages are kept as part of the string.
     */
    static void send(FabricClientCommandSource src, String msg) {
        src.sendFeedback(class_2561.method_43470(msg));
    }

    private static void sendHelp(FabricClientCommandSource src) {
        // The help lines are fixed strings, so a subcommand added to build needs its own line
        // here.
        send(src, "§6[Fluxer] Commands:");
        send(src, "§e  /fluxer token <token>    §7– set your Fluxer token");
        send(src, "§e  /fluxer glist             §7– list guilds");
        send(src, "§e  /fluxer clist <guild#>    §7– list channels in a guild");
        send(src, "§e  /fluxer enter <g#> <c#>   §7– enter a channel (enables live updates)");
        send(src, "§e  /fluxer send <text>        §7– send a message to active channel");
        send(src, "§e  /fluxer leave              §7– leave active channel");
    }
}
