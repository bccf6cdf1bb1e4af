// Stands in for the app's server (its data and sessions): loaded from the JSON files in
// stubs/server/data at start, then kept in memory.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The server's data and state, shared by the request areas.
 */
public class State {

    /** Dates as the app reads them: yyyy-MM-dd'T'HH:mm:ss, this machine's time zone. */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public static class User {
        public String idUser;
        public String username;
        public String password;
        public String UserType;
        /** The name given at registration. */
        public String displayName;
        public boolean guest;
        /** Overrides the server's device limit for this account. */
        public Integer deviceLimit;
        public List<String> organizations = new ArrayList<>();
    }

    public static class Organization {
        public String id;
        public String OrganizationName;
        public String ApiKey;
        public JsonObject Settings;
    }

    public static class Device {
        public String idDevice;
        public String name;
        public String os;
        public String firstLoginDate;
    }

    /** A login's token, for one user in one organisation. */
    public static class Session {
        public String token;
        public User user;
        public Organization organization;
        public Date expiry;
        /** The device waiting for a free place (login Status 1), null once it has one. */
        public Device pending;
    }

    /** A claim code: it puts whoever redeems it in its class, until it expires. */
    public static class ClaimCode {
        public String code;
        public String idClass;
        public String type;
        public String expires;
    }

    /** The app's versions, as the client update check answers them. */
    public static class Client {
        public String latest;
        public String minimum;
        public String url;
        public String changelog;
    }

    /** A teacher's assignment of a book's activity to a class. */
    public static class Assignment {
        public String _id;
        public String idClass;
        public String idBook;
        public String activity;
        public String activityName;
        /** yyyy-MM-dd'T'HH:mm:ss.SSS'Z', UTC. */
        public String dueDate;
        /** As dueDate; null while the assignment is open (Reviews). */
        public String closeDate;
        /** Submissions still taken after the due date (from those who have not submitted). */
        public boolean gracePeriod;
        /** Submitted work may be handed in again. */
        public boolean reSubmission;
    }

    /** A student's work handed in to an assignment: the activity's answers database. */
    public static class Submission {
        public String _id;
        public String idUser;
        public String idOrganization;
        public String idClass;
        public String idAssignment;
        public String idBook;
        public String activity;
        public String date;
        public byte[] answers;
        /** The teacher's marks and graded answers once the work is returned (Reviews). */
        public String base;
        public String score;
        public boolean feedback;
        public byte[] feedbackAnswers;
    }

    public int deviceLimit;
    public long tokenLifetimeSeconds;
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Organization> organizations = new LinkedHashMap<>();
    /** Active devices by idUser. */
    public final Map<String, List<Device>> devices = new HashMap<>();
    public final Map<String, Session> sessions = new HashMap<>();
    public Client client;
    /** Notifications as the app reads them, each for one idUser in one idOrganization. */
    public final List<JsonObject> notifications = new ArrayList<>();
    /** Asked password resets: username to the reset token that was sent. */
    public final Map<String, String> passwordResets = new HashMap<>();
    public final Map<String, Assignment> assignments = new LinkedHashMap<>();
    /** Handed-in work, oldest first. */
    public final List<Submission> submissions = new ArrayList<>();
    /** Claim codes by code. */
    public final Map<String, ClaimCode> claimCodes = new HashMap<>();
    /** The organisation of accounts registered without a claim code. */
    public String registrationOrganization;

    private static final Gson GSON = new Gson();

    public static State load(Path dir) throws IOException {
        State state = new State();
        JsonObject server = read(dir.resolve("server.json"), JsonObject.class);
        state.deviceLimit = server.get("deviceLimit").getAsInt();
        state.tokenLifetimeSeconds = server.get("tokenLifetimeHours").getAsLong() * 3600;
        state.registrationOrganization = server.get("registrationOrganization").getAsString();
        List<Organization> organizations = read(dir.resolve("organizations.json"),
                new TypeToken<List<Organization>>() {}.getType());
        for (Organization organization : organizations) {
            state.organizations.put(organization.id, organization);
        }
        List<User> users = read(dir.resolve("users.json"), new TypeToken<List<User>>() {}.getType());
        for (User user : users) {
            state.users.put(user.idUser, user);
        }
        Map<String, List<Device>> devices = read(dir.resolve("devices.json"),
                new TypeToken<Map<String, List<Device>>>() {}.getType());
        state.devices.putAll(devices);
        state.client = read(dir.resolve("client.json"), Client.class);
        List<JsonObject> notifications = read(dir.resolve("notifications.json"),
                new TypeToken<List<JsonObject>>() {}.getType());
        state.notifications.addAll(notifications);
        List<Assignment> assignments = read(dir.resolve("assignments.json"),
                new TypeToken<List<Assignment>>() {}.getType());
        for (Assignment assignment : assignments) {
            state.assignments.put(assignment._id, assignment);
        }
        // sample work handed in, its answers database in submissions/<_id>.db
        List<Submission> submissions = read(dir.resolve("submissions.json"), new TypeToken<List<Submission>>() {}.getType());
        for (Submission submission : submissions) {
            submission.answers = Files.readAllBytes(dir.resolve("submissions").resolve(submission._id + ".db"));
            state.submissions.add(submission);
        }
        List<ClaimCode> claimCodes = read(dir.resolve("claimcodes.json"), new TypeToken<List<ClaimCode>>() {}.getType());
        for (ClaimCode claimCode : claimCodes) {
            state.claimCodes.put(claimCode.code, claimCode);
        }
        return state;
    }

    private static <T> T read(Path file, java.lang.reflect.Type type) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        }
    }

    public synchronized User findUser(String username) {
        for (User user : users.values()) {
            if (user.username.equalsIgnoreCase(username)) {
                return user;
            }
        }
        return null;
    }

    public synchronized List<Device> devicesOf(User user) {
        return devices.computeIfAbsent(user.idUser, id -> new ArrayList<>());
    }

    public int deviceLimitOf(User user) {
        return user.deviceLimit != null ? user.deviceLimit : deviceLimit;
    }

    /**
     * The session of a request's token (header PASSWORD) and key (header APIKEY), or null when the
     * token is unknown, belongs to another key or has expired.
     */
    public synchronized Session session(Call call) {
        Session session = sessions.get(call.header("PASSWORD"));
        if (session == null || !session.organization.ApiKey.equals(call.header("APIKEY"))
                || !new Date().before(session.expiry)) {
            return null;
        }
        return session;
    }

    /** The request's session; without one, a 401 is sent and null returned. */
    public Session signedIn(Call call) throws IOException {
        Session session = session(call);
        if (session == null) {
            call.fail(401, "Not signed in");
        }
        return session;
    }

    public synchronized Session newSession(User user, Organization organization, Device pending) {
        Session session = new Session();
        session.token = UUID.randomUUID().toString();
        session.user = user;
        session.organization = organization;
        session.expiry = new Date(System.currentTimeMillis() + tokenLifetimeSeconds * 1000);
        session.pending = pending;
        sessions.put(session.token, session);
        return session;
    }

    public static String format(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }
}
