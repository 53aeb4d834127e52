/*
 * Provides the notes API that the tests serve and call. It has a Note model, NoteStore as an
 * in-memory service, and the Notes and NoteItem resources with a blueprint wrapping them. Both
 * resources read and write the one static STORE, so every server in the same JVM shares the same
 * notes. There are also helpers for building a request and for finding a free port.
 */
package common.api;

import com.google.gson.Gson;

import common.api.annotation.APIMethod;
import common.api.annotation.APIRoute;
import common.api.annotation.CreationRequire;
import common.api.annotation.Updatable;
import common.api.impl.websocket.WSRequest;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The notes API that the tests serve: a model, its in-memory service and its resources.
 */
public class NotesFixture {

    static final Gson GSON = new Gson();
    /**
     * Static and shared by every resource and test in the JVM, so notes created in one test stay
     * visible to later ones.
     */
    static final NoteStore STORE = new NoteStore();

    /**
     * Text is required on creation, and both text and tag can be updated. The id is neither, so
     * updateAttr never changes it.
     */
    public static class Note extends APIModel<String> {
        @CreationRequire @Updatable public String text;
        @Updatable public String tag;

        public Note(String text, String tag) {
            this.text = text;
            this.tag = tag;
        }
    }

    public static class NoteStore extends APIModelService<String, Note> {
        /**
         * Sorted by id string, so notes are iterated in that order.
         */
        final Map<String, Note> notes = new ConcurrentSkipListMap<>();
        /**
         * Only create changes this counter, and create is synchronized, so two creates never get
         * the same id.
         */
        int next;

        /**
         * A null note gives NOT_FOUND with no content; any other note gives OK with that note as
         * the only content.
         */
        private APIResponse<Note> found(Note note) {
            APIResponse<Note> resp = new APIResponse<>(note == null ? APIStatus.NOT_FOUND : APIStatus.OK, null);
            if (note != null) resp.addContent(note);
            return resp;
        }

        @Override
        public synchronized APIResponse create(Note note) {
            if (!validate(note)) return new APIResponse<>(APIStatus.INVALID, "text is required");
            // Ids are "n" plus a running count: "n1", "n2", and so on.
            note.id = "n" + (++next);
            notes.put(note.id, note);
            return found(note);
        }

        @Override
        public APIResponse get(String id) {
            return found(notes.get(id));
        }

        @Override
        public APIResponse update(String id, Note updated) {
            Note note = notes.get(id);
            // An unknown id changes nothing and answers NOT_FOUND.
            if (note != null) updateAttr(note, updated);
            return found(note);
        }

        @Override
        public APIResponse delete(String id) {
            // Delete answers with the removed note, or NOT_FOUND if the id was absent.
            return found(notes.remove(id));
        }

        @Override
        public APIResponse query(Note example, long offset, long limit, boolean ascending) {
            List<Note> matched = new ArrayList<>();
            for (Note note : notes.values())
                if (example.tag == null || example.tag.equals(note.tag)) matched.add(note);
            APIResponse<Note> resp = found(null);
            resp.setStatus(APIStatus.OK);
            resp.setContent(matched.subList((int) Math.min(offset, matched.size()), (int) Math.min(offset + limit, matched.size())));
            resp.setTotal((long) matched.size());
            return resp;
        }
    }

    public static class Notes extends APIResource {
        public Notes(String name) {
            super(name);
        }

        @APIMethod(name = "GET")
        public void query(APIRequest req, APIResponder resp) {
            // The request needs "q" as a JSON note, plus "offset" and "limit" as numbers that
            // Long.parseLong can read.
            resp.respond(STORE.query(GSON.fromJson(req.getParams("q"), Note.class),
                    Long.parseLong(req.getParams("offset")), Long.parseLong(req.getParams("limit")), true));
        }

        @APIMethod(name = "POST")
        public void create(APIRequest req, APIResponder resp) {
            resp.respond(STORE.create(GSON.fromJson(req.getContent(), Note.class)));
        }
    }

    /**
     * The id comes from the {id} variable in the resource's path.
     */
    public static class NoteItem extends APIResource {
        public NoteItem(String name) {
            super(name);
        }

        @APIMethod(name = "GET")
        public void get(APIRequest req, APIResponder resp) {
            resp.respond(STORE.get(req.getVar("id")));
        }

        @APIMethod(name = "PUT")
        public void update(APIRequest req, APIResponder resp) {
            resp.respond(STORE.update(req.getVar("id"), GSON.fromJson(req.getContent(), Note.class)));
        }

        @APIMethod(name = "DELETE")
        public void delete(APIRequest req, APIResponder resp) {
            resp.respond(STORE.delete(req.getVar("id")));
        }
    }

    /**
     * Each APIRoute field puts a resource at its path under the "/v1" prefix, so the routes become
     * "/v1/notes" and "/v1/notes/{id}".
     */
    public static class NotesBlueprint extends APIBlueprint {
        @APIRoute(path = "/notes") Notes notes;
        @APIRoute(path = "/notes/{id}") NoteItem item;

        public NotesBlueprint() {
            super("/v1");
        }
    }

    /**
     * WSRequest is used as the request for every protocol's client and for the container's
     * routing.
     */
    static WSRequest request(String method, String resource, String content) {
        WSRequest req = new WSRequest();
        req.method = method;
        req.resource = resource;
        req.content = content;
        return req;
    }

    static int freePort() throws Exception {
        // The socket binds port 0 and is closed on return, so the caller gets a port number that
        // is now free to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
