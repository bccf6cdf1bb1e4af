// Stands in for the app's server: a teacher's live books (the books of the teacher's classes marked
// "live" in classes.json) and the students of those classes, with their avatars.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * A teacher (user type 4) of an organisation with the liveBook setting teaches the classes of the
 * session's organisation they are a member of; the other members are the students. Avatars come
 * from avatars/&lt;idUser&gt;.png.
 */
public class LiveBooks {

    private final State state;
    private final Books books;
    private final Path avatars;

    LiveBooks(State state, Books books, Path data) {
        this.state = state;
        this.books = books;
        avatars = data.resolve("avatars");
    }

    /** The session of a teacher with live books; otherwise a 401 is sent and null returned. */
    private State.Session teacher(Call call) throws IOException {
        State.Session session = state.signedIn(call);
        if (session != null && !(session.user.UserType.equals("4")
                && session.organization.Settings.get("liveBook").getAsBoolean())) {
            call.fail(401, "No live books for this user");
            return null;
        }
        return session;
    }

    /** The classes the teacher teaches: [{_id, name, books}], each book with idClass and endDate. */
    void classes(Call call) throws IOException {
        State.Session session = teacher(call);
        if (session == null) {
            return;
        }
        Map<String, JsonArray> own = books.classBooks(session);
        JsonArray reply = new JsonArray();
        for (JsonObject group : books.classes) {
            if (!Books.inClass(session, group)) {
                continue;
            }
            JsonArray live = new JsonArray();
            for (JsonElement item : group.getAsJsonArray("books")) {
                JsonObject assigned = item.getAsJsonObject();
                if (assigned.has("live") && assigned.get("live").getAsBoolean()) {
                    String idBook = assigned.get("idBook").getAsString();
                    JsonObject book = books.describe(idBook, own.get(idBook), Books.base(call));
                    book.add("idClass", group.get("idClass"));
                    book.add("endDate", assigned.get("endDate"));
                    live.add(book);
                }
            }
            JsonObject entry = new JsonObject();
            entry.add("_id", group.get("idClass"));
            entry.add("name", group.get("name"));
            entry.add("books", live);
            reply.add(entry);
        }
        call.reply(200, reply.toString());
    }

    /** Param idClass, a class the teacher teaches: its students, [{id, username, displayname, avatar}]. */
    void students(Call call) throws IOException {
        State.Session session = teacher(call);
        if (session == null) {
            return;
        }
        JsonObject group = books.group(call.param("idClass"));
        if (group == null || !Books.inClass(session, group)) {
            call.fail(404, "No such class");
            return;
        }
        JsonArray reply = new JsonArray();
        for (JsonElement member : group.getAsJsonArray("members")) {
            State.User user = state.users.get(member.getAsString());
            if (!user.UserType.equals("4")) {
                JsonObject student = new JsonObject();
                student.addProperty("id", user.idUser);
                student.addProperty("username", user.username);
                student.addProperty("displayname", user.displayName == null ? user.username : user.displayName);
                student.addProperty("avatar", Books.base(call) + "avatars/" + user.idUser + ".png");
                reply.add(student);
            }
        }
        call.reply(200, reply.toString());
    }

    /** avatars/&lt;file&gt;: a user's picture, for anyone. */
    void avatar(Call call) throws IOException {
        Path file = avatars.resolve(Books.fileName(call)).normalize();
        if (!file.getParent().equals(avatars.normalize()) || !Files.isRegularFile(file)) {
            call.fail(404, "No such avatar");
            return;
        }
        call.reply(200, "image/png", Files.readAllBytes(file));
    }
}
