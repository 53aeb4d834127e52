/*
 * Checks how APIContainer picks an action handler from a request's method and path. It covers
 * plain resources, resources with an {id} variable, nested paths, a path without a leading slash
 * and a blueprint's prefixed paths. On a match, the variable parts of the path are written into
 * the request and read back with getVar.
 */
package common.api;

import static common.api.NotesFixture.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import common.api.NotesFixture.NoteItem;
import common.api.NotesFixture.Notes;
import common.api.NotesFixture.NotesBlueprint;
import common.api.impl.websocket.WSRequest;

import org.junit.Test;

public class APIContainerTest {

    @Test
    public void routesResourcesVariablesAndNestedPaths() {
        APIResource notes = new Notes("/notes");
        APIResource item = new NoteItem("/notes/{id}");
        APIResource tags = new APIResource("/notes/{id}/tags");
        // The tags resource gets its only action from a lambda instead of an annotated method, so
        // only GET resolves for it.
        tags.setAction("GET", (req, resp) -> { });
        APIContainer container = new APIContainer().addResource(notes).addResource(item).addResource(tags);

        assertSame(notes.getAction("POST"), container.getActionHandler(request("POST", "/notes", null)));

        WSRequest req = request("GET", "/notes/n7", null);
        assertSame(item.getAction("GET"), container.getActionHandler(req));
        assertEquals("n7", req.getVar("id"));

        req = request("GET", "/notes/n8/tags", null);
        assertSame(tags.getAction("GET"), container.getActionHandler(req));
        assertEquals("n8", req.getVar("id"));

        // The path lacks its leading slash yet still reaches the same nested handler.
        req = request("GET", "notes/n9/tags", null);
        assertSame(tags.getAction("GET"), container.getActionHandler(req));
        assertEquals("n9", req.getVar("id"));

        // An unknown path and a known path with a method it has no action for both give null.
        assertNull(container.getActionHandler(request("GET", "/unknown", null)));
        assertNull(container.getActionHandler(request("PATCH", "/notes", null)));
    }

    @Test
    public void blueprintServesItsResourcesUnderItsName() {
        APIContainer container = new APIContainer().addBlueprint(new NotesBlueprint());

        assertNotNull(container.getActionHandler(request("POST", "/v1/notes", null)));
        WSRequest req = request("DELETE", "/v1/notes/n3", null);
        assertNotNull(container.getActionHandler(req));
        assertEquals("n3", req.getVar("id"));
        // A blueprint's resources answer only under its name, so the bare path is not registered.
        assertNull(container.getActionHandler(request("POST", "/notes", null)));
    }
}
