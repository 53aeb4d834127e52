/*
 * Checks that a WebSocket client and a Thrift client created before their server starts still get
 * an answer. One thread starts a POST while the port is still closed. After 1.2 seconds the server
 * starts on that port, and the call must then complete with OK.
 */
package common.api;

import static common.api.NotesFixture.freePort;
import static common.api.NotesFixture.request;
import static org.junit.Assert.assertEquals;

import common.api.NotesFixture.Notes;
import common.api.impl.thrift.ThriftClient;
import common.api.impl.thrift.ThriftServer;
import common.api.impl.websocket.WSClient;
import common.api.impl.websocket.WSServer;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

/**
 * Clients made before their server starts get their answer once it is up.
 */
public class ReconnectTest {

    private static APIResponse callBeforeStart(APIServer server, APIClient<?> client, int port) throws Exception {
        server.setConfiguration("127.0.0.1", port);
        server.setContainer(new APIContainer().addResource(new Notes("/notes")));
        // The call runs on another thread so that this thread can start the server while the call
        // is still waiting.
        CompletableFuture<APIResponse> answer = CompletableFuture.supplyAsync(() -> client.call(request("POST", "/notes", "{\"text\":\"late\"}")));
        Thread.sleep(1200);
        server.start();
        try {
            return answer.get();
        } finally {
            // The client is closed whether or not the answer arrived.
            client.close();
        }
    }

    @Test
    public void webSocketClientReconnectsAndSendsItsQueuedRequest() throws Exception {
        int port = freePort();
        APIResponse resp = callBeforeStart(new WSServer(), new WSClient<>(new URI("ws://127.0.0.1:" + port), Object.class), port);
        assertEquals(APIStatus.OK, resp.getStatus());
    }

    @Test
    public void thriftClientRetriesUntilItsServerIsUp() throws Exception {
        int port = freePort();
        APIResponse resp = callBeforeStart(new ThriftServer(), new ThriftClient<>(new URI("thrift://127.0.0.1:" + port), Object.class), port);
        assertEquals(APIStatus.OK, resp.getStatus());
    }
}
