/*
 * Runs every test once for each APIProtocol, using a server and client that APIFactory builds for
 * that protocol. Each protocol's server starts on the first test that needs it and is reused by
 * later tests. The server has a 500 ms timeout, before- and after-request hooks, a default handler
 * and, for Thrift, an input converter. Its resources cover the normal paths and the edge cases:
 * never answering, answering soon from another thread, answering after the timeout, throwing, and
 * echoing connection data.
 */
package common.api;

import static common.api.NotesFixture.GSON;
import static common.api.NotesFixture.STORE;
import static common.api.NotesFixture.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import common.api.NotesFixture.Note;
import common.api.NotesFixture.NoteItem;
import common.api.NotesFixture.Notes;
import common.api.impl.thrift.ThriftAPIRequest;
import common.api.impl.websocket.WSRequest;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Each protocol's server and client, made by APIFactory, around the same resources and handlers.
 */
@RunWith(Parameterized.class)
public class APIServerTest {

    /**
     * Static, so the port survives the new test instance JUnit creates for each test. It maps each
     * protocol to its running server's port.
     */
    private static final Map<APIProtocol, Integer> PORTS = new EnumMap<>(APIProtocol.class);

    @Parameters(name = "{0}")
    public static Object[] protocols() {
        return APIProtocol.values();
    }

    @Parameter
    public APIProtocol protocol;

    /**
     * No single test may run longer than 30 seconds.
     */
    @Rule
    public Timeout deadline = Timeout.seconds(30);

    private APIClient<Note> client;

    /**
     * Each late-answer test sets a fresh future before its call. The late handler completes it
     * with null if responding raised nothing, or with the throwable if it did.
     */
    private static volatile CompletableFuture<Throwable> lateAnswer;

    private int serve() {
        APIResource slow = new APIResource("/slow");
        // This action never responds, so only the server timeout ends the call.
        slow.setAction("GET", (req, resp) -> { });
        APIResource later = new APIResource("/later");
        later.setAction("GET", (req, resp) -> new Thread(() -> {
            try {
                Thread.sleep(20);
                resp.respond(new APIResponse<>(APIStatus.OK, "later"));
            } catch (InterruptedException ex) {
            }
        }).start());
        APIResource late = new APIResource("/late");
        late.setAction("GET", (req, resp) -> new Thread(() -> {
            try {
                // 700 ms is past the 500 ms server timeout, so this reply comes after the client
                // has already got ERROR.
                Thread.sleep(700);
                resp.respondJSON("late");
                lateAnswer.complete(null);
            } catch (Throwable ex) {
                lateAnswer.complete(ex);
            }
        }).start());
        APIResource broken = new APIResource("/broken");
        broken.setAction("GET", (req, resp) -> { throw new IllegalStateException("broken"); });
        APIResource counted = new APIResource("/counted");
        counted.setAction("GET", (req, resp) -> {
            APIResponse<Note> answer = new APIResponse<>();
            answer.setStatus(APIStatus.OK);
            // The tag carries the "session" connection data, so the client can see what reached
            // the action.
            answer.addContent(new Note("counted", req.getConnectionData("session")));
            answer.setTotal(7L);
            resp.respond(answer);
        });
        APIContainer container = new APIContainer()
                .addResource(new Notes("/notes")).addResource(new NoteItem("/notes/{id}"))
                .addResource(slow).addResource(counted).addResource(later).addResource(late).addResource(broken);

        APIServer server = APIFactory.createAPIServer(protocol);
        server.setConfiguration("127.0.0.1", 0);
        server.setContainer(container);
        server.setTimeout(500L);
        // A response sent here answers the request and keeps the action from running.
        server.setBeforeRequest((req, resp) -> {
            if (req.getParams("reject") != null)
                resp.respond(new APIResponse<>(APIStatus.FORBIDDEN, "rejected"));
        });
        // Every answer passes through this hook and gains the X-After header.
        server.setAfterRequest((req, resp, content) -> content.setHeader("X-After", "seen"));
        // Requests that no resource matches get this NOT_FOUND with the message "default".
        server.setDefaultHandler((req, resp) -> resp.respond(new APIResponse<>(APIStatus.NOT_FOUND, "default")));
        if (protocol == APIProtocol.THRIFT)
            server.setInputConverter(input -> {
                common.api.impl.thrift.APIRequest raw = (common.api.impl.thrift.APIRequest) input;
                // Thrift requests for "/converted" are rewritten to "/counted" before routing; all
                // others pass through unchanged.
                return new ThriftAPIRequest("/converted".equals(raw.resource) ? raw.setResource("/counted") : raw);
            });
        return server.startRandomPort();
    }

    @Before
    public void connect() {
        Integer port = PORTS.get(protocol);
        if (port == null)
            PORTS.put(protocol, port = serve());
        // WebSocket uses "ws"; every other protocol uses its lower-cased name, so HTTP becomes
        // "http".
        String scheme = protocol == APIProtocol.WEBSOCKET ? "ws" : protocol.name().toLowerCase();
        client = APIFactory.createAPIClient(protocol, scheme + "://127.0.0.1:" + port, Note.class);
    }

    @After
    public void close() {
        client.close();
    }

    @Test
    public void createsAndGetsANoteByItsId() {
        APIResponse<Note> created = client.call(request("POST", "/notes", GSON.toJson(new Note("round trip €", null))));
        assertEquals(APIStatus.OK, created.getStatus());

        APIResponse<Note> got = client.call(request("GET", "/notes/" + created.getFirst().id, null));
        assertEquals(APIStatus.OK, got.getStatus());
        assertEquals("round trip €", got.getFirst().text);
        assertEquals(APIStatus.NOT_FOUND, client.call(request("GET", "/notes/none", null)).getStatus());
    }

    @Test
    public void beforeRequestAnswerStopsTheAction() {
        // The text is unique per protocol, so the later scan of the shared store finds it only if
        // the rejected action ran anyway.
        String text = "rejected " + protocol;
        WSRequest req = request("POST", "/notes", GSON.toJson(new Note(text, null)));
        req.params.put("reject", "yes");
        APIResponse<Note> resp = client.call(req);
        assertEquals(APIStatus.FORBIDDEN, resp.getStatus());
        assertEquals("rejected", resp.getMessage());
        for (Note note : STORE.notes.values())
            assertFalse(text.equals(note.text));
    }

    @Test
    public void answerKeepsDataTotalAndAfterRequestHeader() {
        APIResponse<Note> resp = client.call(request("GET", "/counted", null));
        assertEquals(APIStatus.OK, resp.getStatus());
        assertEquals("counted", resp.getFirst().text);
        // The total set by the action, 7, must survive the protocol round trip.
        assertEquals(Long.valueOf(7), resp.total);
        assertEquals("seen", resp.getHeaders().get("X-After"));
    }

    @Test
    public void unknownResourceGoesToTheDefaultHandler() {
        APIResponse<Note> resp = client.call(request("GET", "/unknown", null));
        assertEquals(APIStatus.NOT_FOUND, resp.getStatus());
        assertEquals("default", resp.getMessage());
    }

    @Test
    public void actionThatNeverAnswersTimesOut() {
        // With no reply, the 500 ms timeout ends the call with ERROR.
        assertEquals(APIStatus.ERROR, client.call(request("GET", "/slow", null)).getStatus());
    }

    @Test
    public void asynchronousAnswersDoNotWaitForTheTimeout() {
        long start = System.nanoTime();
        assertEquals(APIStatus.OK, client.call(request("GET", "/later", null)).getStatus());
        assertEquals(APIStatus.OK, client.call(request("GET", "/later", null)).getStatus());
        // Nanoseconds divided by 1,000,000 give milliseconds. Two calls of about 20 ms each must
        // finish well inside one 500 ms timeout.
        assertTrue((System.nanoTime() - start) / 1000000 < 500);
    }

    @Test
    public void answerAfterTheTimeoutIsDropped() throws Exception {
        lateAnswer = new CompletableFuture<>();
        // The call fails at the 500 ms timeout. get then waits for the handler's reply at 700 ms
        // and expects null, meaning the dropped reply raised nothing.
        assertEquals(APIStatus.ERROR, client.call(request("GET", "/late", null)).getStatus());
        assertNull(lateAnswer.get());
    }

    @Test
    public void actionThatThrowsStillGetsAnAnswer() {
        // Only HTTP is checked here.
        Assume.assumeTrue(protocol == APIProtocol.HTTP);
        assertEquals(APIStatus.ERROR, client.call(request("GET", "/broken", null)).getStatus());
    }

    /**
     * Binding the port already held by this protocol's server must throw IOException.
     */
    @Test(expected = IOException.class)
    public void secondServerOnATakenPortFailsToStart() throws IOException {
        APIServer server = APIFactory.createAPIServer(protocol);
        server.setConfiguration("127.0.0.1", PORTS.get(protocol));
        server.setContainer(new APIContainer());
        server.start();
    }

    @Test
    public void randomPortStartGivesUpOnAnUnknownHost() {
        // Only WebSocket is checked. startRandomPort returns 0 when the host cannot be resolved.
        Assume.assumeTrue(protocol == APIProtocol.WEBSOCKET);
        APIServer server = APIFactory.createAPIServer(protocol);
        server.setConfiguration("no-such-host.invalid", 0);
        server.setContainer(new APIContainer());
        assertEquals(0, server.startRandomPort());
    }

    @Test
    public void connectionDataSentByTheClientReachesTheAction() {
        // Only gRPC and Thrift carry connection data set on the request.
        Assume.assumeTrue(protocol == APIProtocol.GRPC || protocol == APIProtocol.THRIFT);
        WSRequest req = request("GET", "/counted", null);
        req.putConnectionData("session", "s1");
        APIResponse<Note> resp = client.call(req);
        assertEquals("s1", resp.getFirst().tag);
    }

    @Test
    public void inputConverterBuildsTheRequest() {
        Assume.assumeTrue(protocol == APIProtocol.THRIFT);
        assertEquals(APIStatus.OK, client.call(request("GET", "/converted", null)).getStatus());
    }
}
