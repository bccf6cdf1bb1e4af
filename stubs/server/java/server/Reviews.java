// Stands in for the app's server: a teacher's review of the work handed in to their assignments
// (who submitted, who is awaited), returned feedback, ending an assignment and reminders.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * A teacher (user type 4) reviews the assignments of the classes they are in, in the organisation
 * of their session: each student's latest submission, and the class's other students as awaited.
 * Returning graded work keeps the marks and the graded answers with the submission; ending an
 * assignment sets its close date to now, after which no work is taken; returned work and reminders
 * reach the students as notifications.
 */
public class Reviews {

    private final State state;
    private final Books books;

    Reviews(State state, Books books) {
        this.state = state;
        this.books = books;
    }

    /** The date format of due and close dates: yyyy-MM-dd'T'HH:mm:ss.SSS'Z', UTC. */
    private static SimpleDateFormat utc() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Whether the assignment's close date has passed. */
    static boolean closed(State.Assignment assignment) {
        try {
            return assignment.closeDate != null && !new Date().before(utc().parse(assignment.closeDate));
        } catch (ParseException e) {
            throw new IllegalStateException("Unreadable close date of " + assignment._id, e);
        }
    }

    /** The session of a teacher, or null after answering why not. */
    private State.Session teacher(Call call) throws IOException {
        State.Session session = state.signedIn(call);
        if (session != null && !"4".equals(session.user.UserType)) {
            call.fail(403, "Not a teacher");
            return null;
        }
        return session;
    }

    /** The assignments of the teacher's classes in the session's organisation. */
    private List<State.Assignment> assignments(State.Session session) {
        List<State.Assignment> own = new ArrayList<>();
        for (State.Assignment assignment : state.assignments.values()) {
            if (Books.inClass(session, books.group(assignment.idClass))) {
                own.add(assignment);
            }
        }
        return own;
    }

    /** The teacher's assignment of the param idAssignment, or null after a 404. */
    private State.Assignment assignment(Call call, State.Session session) throws IOException {
        State.Assignment assignment = state.assignments.get(call.param("idAssignment"));
        if (assignment == null || !assignments(session).contains(assignment)) {
            call.fail(404, "No such assignment");
            return null;
        }
        return assignment;
    }

    /** Each student's latest submission to the assignment, by idUser. */
    private Map<String, State.Submission> latest(State.Assignment assignment) {
        Map<String, State.Submission> latest = new LinkedHashMap<>();
        for (State.Submission submission : state.submissions) {
            if (submission.idAssignment.equals(assignment._id)) {
                latest.remove(submission.idUser);
                latest.put(submission.idUser, submission);
            }
        }
        return latest;
    }

    /** The class's students (its members who are no teachers) who have handed in nothing yet. */
    private List<State.User> awaited(State.Assignment assignment) {
        List<State.User> awaited = new ArrayList<>();
        Map<String, State.Submission> latest = latest(assignment);
        for (JsonElement member : books.group(assignment.idClass).getAsJsonArray("members")) {
            State.User user = state.users.get(member.getAsString());
            if (!"4".equals(user.UserType) && !latest.containsKey(user.idUser)) {
                awaited.add(user);
            }
        }
        return awaited;
    }

    private static String name(State.User user) {
        return user.displayName != null ? user.displayName : user.username;
    }

    private static JsonObject student(State.User user) {
        JsonObject student = new JsonObject();
        student.addProperty("idUser", user.idUser);
        student.addProperty("studentname", name(user));
        return student;
    }

    /** An assignment as the review tab reads it; closeDate is null while it is open. */
    private JsonObject describe(State.Assignment assignment) {
        JsonObject book = books.entry(assignment.idBook);
        JsonObject entry = new JsonObject();
        entry.addProperty("idAssignment", assignment._id);
        entry.addProperty("idClass", assignment.idClass);
        entry.add("classname", books.group(assignment.idClass).get("name"));
        entry.add("color", book.get("Color"));
        entry.addProperty("idActivity", assignment.activity);
        entry.addProperty("activityName", assignment.activityName);
        entry.addProperty("dueDate", assignment.dueDate);
        entry.addProperty("closeDate", assignment.closeDate);
        entry.addProperty("idBook", assignment.idBook);
        entry.addProperty("zip", assignment.idBook);
        entry.add("bookname", book.get("Book"));
        return entry;
    }

    /** The teacher's assignments, each with its awaited students in "students" (idUser, studentname). */
    void awaiting(Call call) throws IOException {
        State.Session session = teacher(call);
        if (session == null) {
            return;
        }
        JsonArray list = new JsonArray();
        synchronized (state) {
            for (State.Assignment assignment : assignments(session)) {
                JsonObject entry = describe(assignment);
                JsonArray students = new JsonArray();
                awaited(assignment).forEach(user -> students.add(student(user)));
                entry.add("students", students);
                list.add(entry);
            }
        }
        call.reply(200, list.toString());
    }

    /**
     * The teacher's assignments, each with its students' latest submissions in "submissions":
     * idUser, studentname, submittedDate (epoch seconds), idSubmission, base and score (null until
     * returned), feedback (returned) and the url of the answers.
     */
    void submissions(Call call) throws IOException {
        State.Session session = teacher(call);
        if (session == null) {
            return;
        }
        JsonArray list = new JsonArray();
        synchronized (state) {
            for (State.Assignment assignment : assignments(session)) {
                JsonObject entry = describe(assignment);
                JsonArray submissions = new JsonArray();
                for (State.Submission submission : latest(assignment).values()) {
                    JsonObject item = student(state.users.get(submission.idUser));
                    try {
                        item.addProperty("submittedDate", new SimpleDateFormat(State.DATE_FORMAT).parse(submission.date).getTime() / 1000);
                    } catch (ParseException e) {
                        throw new IllegalStateException("Unreadable date of " + submission._id, e);
                    }
                    item.addProperty("idSubmission", submission._id);
                    item.addProperty("base", submission.base);
                    item.addProperty("score", submission.score);
                    item.addProperty("feedback", submission.feedback);
                    item.addProperty("url", "http://" + call.header("Host") + "/reviews/answers?idSubmission=" + submission._id);
                    submissions.add(item);
                }
                entry.add("submissions", submissions);
                list.add(entry);
            }
        }
        call.reply(200, list.toString());
    }

    /** The submission of the param idSubmission to one of the teacher's assignments, or null after a 404. */
    private State.Submission submission(Call call, State.Session session) throws IOException {
        for (State.Submission submission : state.submissions) {
            if (submission._id.equals(call.param("idSubmission"))
                    && assignments(session).contains(state.assignments.get(submission.idAssignment))) {
                return submission;
            }
        }
        call.fail(404, "No such submission");
        return null;
    }

    /** Param idSubmission: the answers database handed in. */
    void answers(Call call) throws IOException {
        State.Session session = teacher(call);
        if (session == null) {
            return;
        }
        byte[] answers;
        synchronized (state) {
            State.Submission submission = submission(call, session);
            if (submission == null) {
                return;
            }
            answers = submission.answers;
        }
        call.reply(200, "application/octet-stream", answers);
    }

    /** Param idAssignment: {idAssignment, count}, how many students have handed in. */
    void count(Call call) throws IOException {
        State.Session session = teacher(call);
        if (session == null) {
            return;
        }
        JsonObject reply = new JsonObject();
        synchronized (state) {
            State.Assignment assignment = assignment(call, session);
            if (assignment == null) {
                return;
            }
            reply.addProperty("idAssignment", assignment._id);
            reply.addProperty("count", latest(assignment).size());
        }
        call.reply(200, reply.toString());
    }

    /** A notification to the student about the assignment, from the teacher; its details. */
    private JsonObject notify(State.Session session, State.Assignment assignment, String idUser, String type, String message) {
        JsonObject book = books.entry(assignment.idBook);
        JsonObject details = new JsonObject();
        details.add("book", book.get("Book"));
        details.addProperty("idBook", assignment.idBook);
        details.addProperty("bookCover", assignment.idBook + ".png");
        details.addProperty("activityId", assignment.activity);
        details.addProperty("activity", assignment.activityName);
        details.addProperty("displayName", name(session.user));
        try {
            details.addProperty("dueDate", "Due " + new SimpleDateFormat("dd MMM yyyy").format(utc().parse(assignment.dueDate)));
        } catch (ParseException e) {
            throw new IllegalStateException("Unreadable due date of " + assignment._id, e);
        }
        JsonObject notification = new JsonObject();
        notification.addProperty("_id", UUID.randomUUID().toString());
        notification.addProperty("type", type);
        notification.addProperty("idUser", idUser);
        notification.addProperty("idOrganization", session.organization.id);
        notification.addProperty("date", new SimpleDateFormat("dd MMM yyyy HH:mm").format(new Date()));
        notification.addProperty("message", message);
        notification.add("details", details);
        state.notifications.add(notification);
        return details;
    }

    /**
     * Multipart params idSubmission, base and score, and the file "answers" as graded: the work is
     * returned to its student with these marks.
     */
    void feedback(Call call) throws IOException {
        State.Session session = teacher(call);
        if (session == null) {
            return;
        }
        synchronized (state) {
            State.Submission submission = submission(call, session);
            if (submission == null) {
                return;
            }
            if (call.param("base").isEmpty() || call.param("score").isEmpty()) {
                call.fail(400, "No marks");
                return;
            }
            submission.base = call.param("base");
            submission.score = call.param("score");
            submission.feedback = true;
            submission.feedbackAnswers = call.file("answers");
            JsonObject details = notify(session, state.assignments.get(submission.idAssignment), submission.idUser,
                    "feedbackReturn", "Your work has been returned.");
            details.addProperty("score", submission.score);
            details.addProperty("baseScore", submission.base);
        }
        call.reply(200, "{\"message\":\"Returned\"}");
    }

    /** Param idAssignment: the assignment closes now. */
    void close(Call call) throws IOException {
        State.Session session = teacher(call);
        if (session == null) {
            return;
        }
        JsonObject reply = new JsonObject();
        synchronized (state) {
            State.Assignment assignment = assignment(call, session);
            if (assignment == null) {
                return;
            }
            if (!closed(assignment)) {
                assignment.closeDate = utc().format(new Date());
            }
            reply.addProperty("idAssignment", assignment._id);
            reply.addProperty("closeDate", assignment.closeDate);
        }
        call.reply(200, reply.toString());
    }

    /**
     * Params idAssignment, students (idUsers, separated by commas) and message: each of those
     * students still awaited gets the message as a notification; {count} of them.
     */
    void remind(Call call) throws IOException {
        State.Session session = teacher(call);
        if (session == null) {
            return;
        }
        int count = 0;
        synchronized (state) {
            State.Assignment assignment = assignment(call, session);
            if (assignment == null) {
                return;
            }
            List<String> students = Arrays.asList(call.param("students").split(","));
            for (State.User user : awaited(assignment)) {
                if (students.contains(user.idUser)) {
                    notify(session, assignment, user.idUser, "assignment", call.param("message"));
                    count++;
                }
            }
        }
        call.reply(200, "{\"count\":" + count + "}");
    }
}
