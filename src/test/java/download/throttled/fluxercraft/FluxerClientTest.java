/*
 * Checks FluxerClient against a local HTTP server that FluxerApiServer builds from
 * stubs/seed.json. The server is started fresh for each test, so a message sent in one test is not
 * seen by another; steve-token and alex-token are accepted, and wrong is refused with 401.
 */
package download.throttled.fluxercraft;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.FluxerApiServer;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** FluxerClient against the Fluxer API stand-in, which serves the example seed on the port of the fluxer.api setting. */
class FluxerClientTest {

    private HttpServer server;

    @BeforeEach
    void start() throws IOException {
        // The port comes from the fluxer.api URL, which is where the client's requests are
        // expected to arrive.
        server = FluxerApiServer.start(URI.create(System.getProperty("fluxer.api")).getPort(), Path.of("stubs/seed.json"));
    }

    @AfterEach
    void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    void readsTheTokensGuildsAndOnlyTextAndAnnouncementChannels() throws IOException {
        assertEquals(List.of(new FluxerModels.Guild("2001", "Block Party")), new FluxerClient("steve-token").fetchGuilds());
        assertEquals(List.of(new FluxerModels.Channel("3001", "general", 0), new FluxerModels.Channel("3002", "announcements", 5)),
            new FluxerClient("alex-token").fetchChannels("2001"));
    }

    @Test
    void messagesComeNewestLastAndAnAuthorWithoutGlobalNameShowsItsUsername() throws IOException {
        FluxerClient client = new FluxerClient("alex-token");
        assertEquals(List.of(
                new FluxerModels.FluxerMessage("4001", "Alex the Builder", "Welcome to the \"Block Party\"!"),
                new FluxerModels.FluxerMessage("4002", "steve", "hi {all} [here]"),
                new FluxerModels.FluxerMessage("4003", "Alex the Builder", "who is online?")),
            client.fetchMessages("3001", null));
        // The second argument is the id to read after: after 4002, only 4003 is left.
        assertEquals(List.of("4003"), client.fetchMessages("3001", "4002").stream().map(FluxerModels.FluxerMessage::id).toList());
    }

    @Test
    void aRefusedTokenEndsInHttp401() {
        IOException e = assertThrows(IOException.class, () -> new FluxerClient("wrong").fetchGuilds());
        assertTrue(e.getMessage().startsWith("HTTP 401"), e.getMessage());
    }

    @Test
    void sentQuotesAndBackslashesArriveIntact() throws IOException {
        FluxerClient client = new FluxerClient("steve-token");
        client.sendMessage("3001", "say \"hi\" C:\\dir\\ \\\"");
        // General ends at 4003 in the seed, so the message just sent is the first one after it,
        // and its quotes and backslashes must come back unchanged.
        assertEquals(new FluxerModels.FluxerMessage("4005", "steve", "say \"hi\" C:\\dir\\ \\\""),
            client.fetchMessages("3001", "4003").get(0));
    }
}
