/*
 * Tests APIModelService in two ways. Locally, it checks validate and updateAttr, which work from
 * the CreationRequire and Updatable annotations on model fields. Remotely, it runs one create,
 * get, update, query and delete sequence through the HTTP service and the WebSocket service. Each
 * of those services talks to a real server of its protocol, which serves the shared notes
 * resources.
 */
package common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import common.api.NotesFixture.Note;
import common.api.NotesFixture.NoteItem;
import common.api.NotesFixture.NoteStore;
import common.api.NotesFixture.Notes;
import common.api.annotation.CreationRequire;
import common.api.annotation.Updatable;
import common.api.impl.http.HTTPAPIService;
import common.api.impl.websocket.WSAPIService;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class APIModelServiceTest {

    /**
     * A model outside the notes fixture, with a private annotated field, shows that the same
     * checks apply to any APIModel.
     */
    static class Badge extends APIModel<String> {
        @CreationRequire @Updatable private String label;

        Badge(String label) {
            this.label = label;
        }
    }

    @Test
    public void validateNeedsCreationFieldsAndUpdateCopiesOnlySetUpdatableFields() {
        NoteStore store = new NoteStore();
        // Text is the only creation-required field, so a missing text fails and a missing tag
        // passes.
        assertFalse(store.validate(new Note(null, "tag")));
        assertTrue(store.validate(new Note("text", null)));

        Note note = new Note("text", "old");
        note.id = "n1";
        Note changes = new Note(null, "new");
        changes.id = "n2";
        // The changes have text null, tag "new" and id "n2", so only the tag is copied. The text
        // stays "text" and the id stays "n1", since id is not updatable.
        assertTrue(store.updateAttr(note, changes));
        assertEquals("text", note.text);
        assertEquals("new", note.tag);
        assertEquals("n1", note.id);
        // Changes with no field set copy nothing and return false.
        assertFalse(store.updateAttr(note, new Note(null, null)));

        // The raw type lets the note store validate and update a Badge.
        APIModelService badges = store;
        assertFalse(badges.validate(new Badge(null)));
        Badge badge = new Badge("old");
        assertTrue(badges.updateAttr(badge, new Badge("new")));
        assertEquals("new", badge.label);
    }

    /**
     * Port 0 with startRandomPort binds any free port and returns the one it got.
     */
    private static int serve(APIProtocol protocol) {
        APIServer server = APIFactory.createAPIServer(protocol);
        server.setConfiguration("127.0.0.1", 0);
        server.setContainer(new APIContainer().addResource(new Notes("/notes")).addResource(new NoteItem("/notes/{id}")));
        return server.startRandomPort();
    }

    /**
     * A response that crosses the wire holds its content as a list of maps, so fields are read by
     * name.
     */
    private static Object field(APIResponse resp, int index, String name) {
        return ((Map) ((List) resp.getContent()).get(index)).get(name);
    }

    private static void createGetUpdateQueryDelete(APIModelService<String, Note> service) {
        // The store is shared by both protocol tests, so a tag unique to each run keeps the query
        // to this run's notes. The non-ASCII character also checks that the encoding survives the
        // trip.
        String tag = "tag € " + System.nanoTime();
        // The note has no text, so create answers INVALID.
        assertEquals(APIStatus.INVALID, service.create(new Note(null, tag)).getStatus());
        String first = (String) field(service.create(new Note("first", tag)), 0, "id");
        String second = (String) field(service.create(new Note("second", tag)), 0, "id");
        service.create(new Note("other", "other"));

        assertEquals("first", field(service.get(first), 0, "text"));

        // The update carries only a tag, so the returned note keeps its text "first".
        APIResponse updated = service.update(first, new Note(null, tag));
        assertEquals(APIStatus.OK, updated.getStatus());
        assertEquals("first", field(updated, 0, "text"));

        // The query skips one match and takes one, and the test expects the second note created.
        APIResponse page = service.query(new Note(null, tag), 1, 1, true);
        assertEquals(APIStatus.OK, page.getStatus());
        assertEquals(1, page.getContent().size());
        assertEquals(second, field(page, 0, "id"));

        assertEquals(APIStatus.OK, service.delete(first).getStatus());
        assertEquals(APIStatus.NOT_FOUND, service.get(first).getStatus());
        // A deleted id answers NOT_FOUND with null content.
        assertNull(service.get(first).getContent());
    }

    @Test
    public void httpServiceWorksAgainstHTTPServer() throws Exception {
        createGetUpdateQueryDelete(new HTTPAPIService<String, Note>("http://127.0.0.1:" + serve(APIProtocol.HTTP) + "/notes"));
    }

    @Test
    public void webSocketServiceWorksAgainstWSServer() throws Exception {
        createGetUpdateQueryDelete(new WSAPIService<String, Note>("ws://127.0.0.1:" + serve(APIProtocol.WEBSOCKET), "/notes"));
    }
}
