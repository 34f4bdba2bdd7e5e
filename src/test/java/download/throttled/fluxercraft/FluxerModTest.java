/*
 * Drives the mod end to end. Each test starts a fresh FluxerApiServer from stubs/seed.json and,
 * through client(), a separate JVM that runs ClientHost, which loads the mod from its
 * fabric.mod.json. Chat writes typed lines to that process's standard input and queues each line
 * it prints, so a test types a command and then waits for the reply with expect or next. post adds
 * messages as steve, the way another member would, to check what the polling mod shows.
 */
package download.throttled.fluxercraft;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.ClientHost;
import stubs.FluxerApiServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mod's commands and chat, typed into the client stand-in as a player does, against the Fluxer
 * API stand-in with the example seed.
 */
class FluxerModTest {

    private static final String API = System.getProperty("fluxer.api");

    private HttpServer server;
    private Chat chat;

    @BeforeEach
    void start() throws IOException {
        server = FluxerApiServer.start(URI.create(API).getPort(), Path.of("stubs/seed.json"));
    }

    @AfterEach
    void stop() {
        // chat is null in tests that never call client(), and the in-JVM test keeps its Chat local
        // because that Chat has no process to destroy.
        if (chat != null) chat.process.destroy();
        server.stop(0);
    }

    /** Starts the client stand-in with the mod, as the README does, in a JVM of its own. */
    private Chat client() throws IOException {
        // The child uses the test's own java.home and class path, so it loads the same mod, stub
        // and library classes. Standard error is merged into standard output, so error output
        // reaches Chat as lines too.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfluxer.api=" + API, "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"),
                ClientHost.class.getName())
            .redirectErrorStream(true).start();
        chat = new Chat(process.getInputStream(), process.getOutputStream(), process);
        return chat;
    }

    private static void post(String token, String text) throws IOException {
        new FluxerClient(token).sendMessage("3001", text);
    }

    @Test
    void theClientLoadsTheModAndItsCommands() throws Exception {
        Chat c = client();
        c.type("/fluxer help");
        c.expect("[Fluxer] Commands:");
        c.type("/fluxer nosuch");
        c.expect("Unknown or incomplete command");
    }

    @Test
    void tokenLoadsGuildsUnlessBlankOrRefused() throws Exception {
        Chat c = client();
        // After "token " two spaces remain, and with ClientHost's dispatcher only a greedy
        // argument can take them, so the mod receives a blank token and must answer with its own
        // message.
        c.type("/fluxer token   ");
        c.expect("[Fluxer] Token cannot be empty.");
        c.type("/fluxer token wrong");
        c.expect("Failed to load guilds: HTTP 401");
        c.signIn();
    }

    @Test
    void glistNumbersTheGuilds() throws Exception {
        Chat c = client();
        c.type("/fluxer glist");
        c.expect("[Fluxer] No token set.");
        c.type("/fluxer token wrong");
        c.expect("HTTP 401");
        c.type("/fluxer glist");
        // After the refused token, glist reports no guilds rather than no token, unlike the first
        // glist above.
        c.expect("[Fluxer] No guilds loaded.");
        c.signIn();
        c.type("/fluxer glist");
        c.expect("--- Guilds ---");
        assertEquals("  1) Block Party", c.next());
        assertEquals("  2) Redstone Lab", c.next());
    }

    @Test
    void clistNumbersTheTextChannels() throws Exception {
        Chat c = client();
        c.signIn();
        c.type("/fluxer clist one");
        c.expect("[Fluxer] <guild> must be a number.");
        c.type("/fluxer clist 3");
        c.expect("[Fluxer] Invalid guild number.");
        c.type("/fluxer clist 1");
        c.expect("--- Channels in Block Party ---");
        assertEquals("  1) #general", c.next());
        assertEquals("  2) #announcements", c.next());
    }

    @Test
    void enterShowsTheBacklogThenNewMessages() throws Exception {
        Chat c = client();
        c.signIn();
        c.type("/fluxer enter 3 1");
        c.expect("[Fluxer] Invalid guild number.");
        // Block Party lists two text channels, so channel 3 is refused, and the message points at
        // clist for guild 1.
        c.type("/fluxer enter 1 3");
        c.expect("[Fluxer] Invalid channel number. Use /fluxer clist 1");
        c.type("/fluxer enter 1 1");
        c.expect("=== #general in Block Party ===");
        assertEquals("<Alex the Builder> Welcome to the \"Block Party\"!", c.next());
        assertEquals("<steve> hi {all} [here]", c.next());
        assertEquals("<Alex the Builder> who is online?", c.next());
        // steve's post is made from this test, so it can appear only when the mod fetches new
        // messages; expect waits up to ten seconds for each line.
        post("steve-token", "anyone mining?");
        c.expect("<steve> anyone mining?");
    }

    @Test
    void sendPostsToTheEnteredChannelIntact() throws Exception {
        Chat c = client();
        c.signIn();
        c.type("/fluxer send too early");
        c.expect("[Fluxer] No channel selected.");
        c.enterGeneral();
        c.type("/fluxer send say \"hi\" C:\\dir\\");
        // The quotes and backslashes must survive sending and show unchanged under Alex's name.
        c.expect("<Alex the Builder> say \"hi\" C:\\dir\\");
    }

    @Test
    void plainChatGoesToTheEnteredChannelElseToTheGame() throws Exception {
        Chat c = client();
        c.type("before any token");
        c.expect("<Player> before any token");
        c.signIn();
        c.enterGeneral();
        c.type("to fluxer");
        // next is used rather than expect: the very next line must be the Fluxer line, which shows
        // that the game's <Player> echo did not come first.
        assertEquals("<Alex the Builder> to fluxer", c.next());
        c.type("/fluxer leave");
        c.expect("Left channel.");
        c.type("to the game");
        assertEquals("<Player> to the game", c.next());
    }

    @Test
    void leaveStopsUpdatesAndIsSilentWithoutSession() throws Exception {
        Chat c = client();
        // A leave with no session must print nothing, so the next line shown has to be the help
        // header.
        c.type("/fluxer leave");
        c.type("/fluxer help");
        assertEquals("[Fluxer] Commands:", c.next());
        c.signIn();
        c.enterGeneral();
        c.type("/fluxer leave");
        c.expect("[Fluxer] Left channel.");
        post("steve-token", "after leave");
        // Three seconds with no line shows that steve's later post is no longer polled into the
        // chat.
        assertNull(c.lines.poll(3, TimeUnit.SECONDS));
    }

    @Test
    void bareFluxerShowsHelp() throws Exception {
        Chat c = client();
        c.type("/fluxer");
        c.expect("[Fluxer] Commands:");
        for (String command : new String[] {"token", "glist", "clist", "enter", "send", "leave"}) {
            assertTrue(c.next().startsWith("  /fluxer " + command));
        }
    }

    /** The one run of the client stand-in inside this JVM, so that its threads can be seen. */
    @Test
    void stoppingTheClientEndsPollingAndItsThread() throws Exception {
        // ClientHost reads System.in and prints to System.out, so both are swapped for pipes: the
        // test types into typing and reads what the host prints from shown.
        PipedOutputStream typing = new PipedOutputStream();
        PipedInputStream shown = new PipedInputStream();
        InputStream in = System.in;
        PrintStream out = System.out;
        System.setIn(new PipedInputStream(typing));
        System.setOut(new PrintStream(new PipedOutputStream(shown), true, StandardCharsets.UTF_8));
        // ClientHost.main runs only once in this JVM. A second run would meet class_310's single
        // executor already shut down by stop, and it would add the mixin handlers to the static
        // HEAD map again.
        Thread host = new Thread(() -> {
            try {
                ClientHost.main(new String[0]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        try {
            host.start();
            Chat c = new Chat(shown, typing, null);
            c.signIn();
            c.enterGeneral();
            // A live fluxer-poller thread after entering the channel shows that polling has
            // started, so its end later in the test means something.
            assertNotNull(poller());
            // Closing the pipe ends the host's input, so main leaves its read loop, queues the
            // CLIENT_STOPPING handlers on the client thread, and then stops that thread.
            typing.close();
            host.join(10_000);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        assertFalse(host.isAlive());
        Thread poller = poller();
        // getAllStackTraces lists only live threads, so a poller that has already ended gives
        // null; a poller still running gets two seconds to finish.
        if (poller != null) poller.join(2_000);
        assertFalse(poller != null && poller.isAlive());
    }

    private static Thread poller() {
        return Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.getName().equals("fluxer-poller")).findFirst().orElse(null);
    }

    /** The chat box: lines typed in, lines shown (formatting codes dropped). */
    private static final class Chat {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final OutputStream typing;
        final Process process;

        Chat(InputStream shown, OutputStream typing, Process process) {
            this.typing = typing;
            this.process = process;
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(shown, StandardCharsets.UTF_8))) {
                    // A formatting code is a § and the character after it, so "§cUnknown" becomes
                    // "Unknown".
                    for (String line; (line = r.readLine()) != null; ) lines.add(line.replaceAll("§.", ""));
                } catch (IOException ended) {
                    // the client has stopped
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void type(String line) throws IOException {
            typing.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            typing.flush();
        }

        String next() throws InterruptedException {
            // No line within ten seconds fails the test with the message below.
            String line = lines.poll(10, TimeUnit.SECONDS);
            assertNotNull(line, "nothing more was shown");
            return line;
        }

        void signIn() throws Exception {
            type("/fluxer token alex-token");
            expect("[Fluxer] Loaded 2 guild(s).");
        }

        void enterGeneral() throws Exception {
            type("/fluxer enter 1 1");
            // Waits for the last backlog line, so later next calls see only what comes after the
            // backlog.
            expect("who is online?");
        }

        /** Skips to the first line shown that holds part. */
        void expect(String part) throws InterruptedException {
            for (String line = next(); !line.contains(part); line = next()) { }
        }
    }
}
