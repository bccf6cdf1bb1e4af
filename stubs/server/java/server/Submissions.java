// Stands in for the app's server: the assignments of a book's activities to classes, the students'
// submissions of their answers to them, and the photos pages upload, kept and served back.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Assignments come from assignments.json, each for one class (classes.json) and one activity of a
 * book. A student sees those of their classes in the organisation of their session and submits the
 * activity's answers database to one: until the due date, again only where resubmission is on;
 * after it, only in a grace period and only once; never once the teacher has ended it (Reviews).
 */
public class Submissions {

    private static final Gson GSON = new Gson();

    private final State state;
    private final Books books;
    /** Uploaded photos by file name. */
    private final Map<String, byte[]> photos = new HashMap<>();

    Submissions(State state, Books books) {
        this.state = state;
        this.books = books;
    }

    /** The user's class of that id in the session's organisation, or null. */
    private JsonObject classOf(State.Session session, String idClass) {
        JsonObject group = books.group(idClass);
        return group != null && Books.inClass(session, group) ? group : null;
    }

    private boolean submitted(State.Session session, State.Assignment assignment) {
        for (State.Submission submission : state.submissions) {
            if (submission.idAssignment.equals(assignment._id) && submission.idUser.equals(session.user.idUser)) {
                return true;
            }
        }
        return false;
    }

    private static boolean overdue(State.Assignment assignment) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new Date().after(format.parse(assignment.dueDate));
        } catch (ParseException e) {
            throw new IllegalStateException("Unreadable due date of " + assignment._id, e);
        }
    }

    /** Params activity (any case) and idBook: the assignments of the user's classes. */
    void assignments(Call call) throws IOException {
        State.Session session = state.signedIn(call);
        if (session == null) {
            return;
        }
        JsonArray list = new JsonArray();
        synchronized (state) {
            for (State.Assignment assignment : state.assignments.values()) {
                JsonObject group = classOf(session, assignment.idClass);
                if (group != null && assignment.idBook.equals(call.param("idBook"))
                        && assignment.activity.equalsIgnoreCase(call.param("activity"))) {
                    JsonObject entry = GSON.toJsonTree(assignment).getAsJsonObject();
                    entry.addProperty("classname", group.get("name").getAsString());
                    entry.addProperty("submitted", submitted(session, assignment));
                    list.add(entry);
                }
            }
        }
        call.reply(200, list.toString());
    }

    /**
     * Multipart params idBook, activity, idClass, idAssignment and the file "answers": the
     * activity's answers database, kept with the student, class, assignment and date.
     */
    void submit(Call call) throws IOException {
        State.Session session = state.signedIn(call);
        if (session == null) {
            return;
        }
        synchronized (state) {
            State.Assignment assignment = state.assignments.get(call.param("idAssignment"));
            if (assignment == null || !assignment.idClass.equals(call.param("idClass"))
                    || classOf(session, assignment.idClass) == null || !assignment.idBook.equals(call.param("idBook"))
                    || !assignment.activity.equalsIgnoreCase(call.param("activity"))) {
                call.fail(404, "No such assignment");
                return;
            }
            if (call.file("answers") == null) {
                call.fail(400, "No answers");
                return;
            }
            if (Reviews.closed(assignment)) {
                call.fail(400, "Closed");
                return;
            }
            boolean again = submitted(session, assignment);
            if (overdue(assignment) ? !assignment.gracePeriod || again : again && !assignment.reSubmission) {
                call.fail(400, again ? "Already submitted" : "Overdue");
                return;
            }
            State.Submission submission = new State.Submission();
            submission._id = "sub-" + (state.submissions.size() + 1);
            submission.idUser = session.user.idUser;
            submission.idOrganization = session.organization.id;
            submission.idClass = assignment.idClass;
            submission.idAssignment = assignment._id;
            submission.idBook = assignment.idBook;
            submission.activity = call.param("activity");
            submission.date = State.format(new Date());
            submission.answers = call.file("answers");
            state.submissions.add(submission);
            call.reply(200, "{\"_id\":\"" + submission._id + "\",\"message\":\"Submitted\"}");
        }
    }

    /** Multipart file "file": a photo, then served at the address in the reply's "url". */
    void uploadPhoto(Call call) throws IOException {
        State.Session session = state.signedIn(call);
        if (session == null) {
            return;
        }
        if (call.file("file") == null) {
            call.fail(400, "No photo");
            return;
        }
        String name;
        synchronized (photos) {
            name = session.user.idUser + "-" + (photos.size() + 1) + ".png";
            photos.put(name, call.file("file"));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("url", "http://" + call.header("Host") + "/photos/" + name);
        call.reply(200, reply.toString());
    }

    /** photos/&lt;name&gt;: an uploaded photo, for anyone (pages show it in an image). */
    void photo(Call call) throws IOException {
        String path = call.exchange.getRequestURI().getPath();
        byte[] photo;
        synchronized (photos) {
            photo = photos.get(path.substring(path.lastIndexOf('/') + 1));
        }
        if (photo == null) {
            call.fail(404, "No such photo");
            return;
        }
        call.reply(200, "image/png", photo);
    }
}
