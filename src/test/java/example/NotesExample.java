/*
 * Starts a server for the protocol named in the first argument, on the port given in the second,
 * with two note resources backed by an in-memory map. It then calls that server with a client of
 * the same protocol and prints each result. It creates two notes, reads one that exists and asks
 * for one that does not, then exits.
 */
package example;

import com.google.gson.Gson;

import common.api.APIClient;
import common.api.APIContainer;
import common.api.APIFactory;
import common.api.APIProtocol;
import common.api.APIRequest;
import common.api.APIResource;
import common.api.APIResponder;
import common.api.APIResponse;
import common.api.APIServer;
import common.api.APIStatus;
import common.api.annotation.APIMethod;
import common.api.impl.websocket.WSRequest;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves a small notes API over the protocol named and calls it: NotesExample PROTOCOL PORT.
 */
public class NotesExample {

    private static final Gson GSON = new Gson();
    /**
     * The only store. Both resources read and write it.
     */
    private static final Map<String, Note> NOTES = new ConcurrentHashMap<>();

    /**
     * A plain class, not an APIModel, so no annotations decide which fields are required or
     * updatable.
     */
    public static class Note {
        public String id;
        public String text;
    }

    public static class Notes extends APIResource {
        public Notes() {
            super("/notes");
        }

        @APIMethod(name = "GET")
        public void list(APIRequest req, APIResponder resp) {
            APIResponse<Note> answer = new APIResponse<>(APIStatus.OK, "All notes");
            answer.setContent(new ArrayList<>(NOTES.values()));
            resp.respond(answer);
        }

        @APIMethod(name = "POST")
        public void create(APIRequest req, APIResponder resp) {
            Note note = GSON.fromJson(req.getContent(), Note.class);
            // The id is the map size plus one, so the first two notes become "n1" and "n2".
            note.id = "n" + (NOTES.size() + 1);
            NOTES.put(note.id, note);
            APIResponse<Note> answer = new APIResponse<>(APIStatus.OK, "Note created");
            answer.addContent(note);
            resp.respond(answer);
        }
    }

    public static class NoteItem extends APIResource {
        public NoteItem() {
            super("/notes/{id}");
        }

        @APIMethod(name = "GET")
        public void get(APIRequest req, APIResponder resp) {
            Note note = NOTES.get(req.getVar("id"));
            if (note == null) {
                // A missing note answers NOT_FOUND with the requested id in the message.
                resp.respond(new APIResponse<>(APIStatus.NOT_FOUND, "No note " + req.getVar("id")));
                return;
            }
            APIResponse<Note> answer = new APIResponse<>(APIStatus.OK, "Found");
            answer.addContent(note);
            resp.respond(answer);
        }
    }

    private static void print(String call, APIResponse resp) {
        System.out.println(call + " -> " + resp.getStatus() + " " + resp.getMessage() + " " + GSON.toJson(resp.getContent()));
    }

    private static WSRequest request(String method, String resource, String content) {
        WSRequest req = new WSRequest();
        req.method = method;
        req.resource = resource;
        req.content = content;
        return req;
    }

    public static void main(String[] args) throws Exception {
        // The argument must match an APIProtocol constant name exactly, or valueOf throws.
        APIProtocol protocol = APIProtocol.valueOf(args[0]);
        int port = Integer.parseInt(args[1]);

        APIServer server = APIFactory.createAPIServer(protocol);
        server.setConfiguration("127.0.0.1", port);
        server.setContainer(new APIContainer().addResource(new Notes()).addResource(new NoteItem()));
        server.start();

        // WebSocket uses "ws"; every other protocol uses its lower-cased name.
        String scheme = protocol == APIProtocol.WEBSOCKET ? "ws" : protocol.name().toLowerCase();
        APIClient<Note> client = APIFactory.createAPIClient(protocol, scheme + "://127.0.0.1:" + port, Note.class);
        print("POST /notes", client.call(request("POST", "/notes", "{\"text\":\"Buy milk\"}")));
        print("POST /notes", client.call(request("POST", "/notes", "{\"text\":\"Call Ann\"}")));
        // "n2" exists after the two posts. "n9" does not, so it prints NOT_FOUND.
        print("GET /notes/n2", client.call(request("GET", "/notes/n2", null)));
        print("GET /notes/n9", client.call(request("GET", "/notes/n9", null)));
        client.close();
        // Exiting ends the process without stopping the server.
        System.exit(0);
    }
}
