/*
 * Checks a WSGateway that forwards client calls to a backend WebSocket server that has registered
 * with it. The first pass starts a gateway, registers the backend and waits for the gateway to
 * write its conf file. The second pass starts a new gateway that finds the file and skips
 * registering, and must still route the same call. Both passes read a note created directly in the
 * shared store.
 */
package common.api;

import static common.api.NotesFixture.STORE;
import static common.api.NotesFixture.freePort;
import static common.api.NotesFixture.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.api.NotesFixture.Note;
import common.api.NotesFixture.NotesBlueprint;
import common.api.impl.websocket.WSClient;
import common.api.impl.websocket.WSGateway;
import common.api.impl.websocket.WSServer;

import java.io.File;
import java.net.URI;
import java.util.Collections;

import org.junit.Test;

public class WSGatewayTest {

    /**
     * A relative path, so the file is created in the working directory. Its existence shows that
     * the gateway has saved a registration.
     */
    private static final File CONF = new File("gateway.conf");

    private static String textThroughGateway(String id) throws Exception {
        int port = freePort(), regPort = freePort();
        // Clients use one port, and backends register on the other.
        WSGateway gateway = new WSGateway("127.0.0.1", port, regPort);
        gateway.start();
        if (!CONF.exists())
            WSGateway.register(Collections.singletonList("/v1/notes"), "127.0.0.1", regPort, "127.0.0.1", serveBackend());
        // The wait lasts at most 50 checks of 100 ms, which is 5 seconds, for the conf file to
        // appear.
        for (int i = 0; i < 50 && !CONF.exists(); i++)
            Thread.sleep(100);

        WSClient<Note> client = new WSClient<>(new URI("ws://127.0.0.1:" + port), Note.class);
        try {
            APIResponse<Note> resp = client.call(request("GET", "/v1/notes/" + id, null));
            assertEquals(APIStatus.OK, resp.getStatus());
            return resp.getFirst().text;
        } finally {
            client.close();
        }
    }

    private static int serveBackend() {
        WSServer backend = new WSServer();
        backend.setConfiguration("127.0.0.1", 0);
        // The backend serves the blueprint, so "/v1/notes/{id}" is reachable through the gateway.
        backend.setContainer(new APIContainer().addBlueprint(new NotesBlueprint()));
        return backend.startRandomPort();
    }

    @Test
    public void registeredServerAnswersThroughTheGatewayAndItsRestoredCopy() throws Exception {
        // The file is deleted before and after the test so that each run starts with a fresh
        // registration.
        CONF.delete();
        try {
            Note note = new Note("behind the gateway", null);
            // Creating the note directly in the shared store makes it visible to the backend
            // running in the same JVM.
            STORE.create(note);
            String id = note.id;
            assertEquals("behind the gateway", textThroughGateway(id));
            assertTrue(CONF.exists());
            assertEquals("behind the gateway", textThroughGateway(id));
        } finally {
            CONF.delete();
        }
    }
}
