/*
 * Checks Json on literal texts, including strings whose braces, brackets and escaped quotes must
 * not end the object that holds them.
 */
package download.throttled.fluxercraft;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonTest {

    @Test
    void readsOnlyTheObjectsOwnTopLevelKeys() {
        String msg = "{\"author\": {\"id\": \"7\", \"username\": \"a\"}, \"id\": \"42\", \"n\": 5}";
        assertEquals("42", Json.getString(msg, "id"));
        assertEquals("7", Json.getString(Json.getObjectField(msg, "author"), "id"));
        assertEquals("5", Json.getScalar(msg, "n"));
        // username appears only inside the nested author object, so a lookup among the top-level
        // keys finds nothing.
        assertNull(Json.getString(msg, "username"));
        assertNull(Json.getString(msg, "absent"));
    }

    @Test
    void stringsHoldingBracesBracketsAndEscapedQuotesDoNotEndAnObject() {
        // The object inside the second object's array is not an element of the top-level array, so
        // exactly two objects are expected.
        List<String> objs = Json.getObjects(
            "[{\"content\": \"a } ] { [ \\\"q\\\" \\\\\", \"id\": \"1\"}, {\"id\": \"2\", \"x\": [1, {\"id\": \"3\"}]}]");
        assertEquals(2, objs.size());
        assertEquals("a } ] { [ \"q\" \\", Json.getString(objs.get(0), "content"));
        assertEquals("1", Json.getString(objs.get(0), "id"));
        assertEquals("2", Json.getString(objs.get(1), "id"));
    }

    @Test
    void decodesEscapes() {
        assertEquals("line\nnext\ttab \u00e9/\"", Json.getString("{\"s\":\"line\\nnext\\ttab \\u00e9\\/\\\"\"}", "s"));
    }

    @Test
    void jsonNullIsNoStringAndAnEmptyArrayHasNoObjects() {
        String author = "{\"global_name\": null, \"username\": \"steve\"}";
        // JSON null is not a quoted string, so getString gives null rather than the text null.
        assertNull(Json.getString(author, "global_name"));
        assertEquals("steve", Json.getString(author, "username"));
        assertTrue(Json.getObjects("[]").isEmpty());
    }
}
