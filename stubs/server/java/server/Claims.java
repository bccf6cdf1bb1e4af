// Stands in for the app's server: claim codes (check one, redeem one: the user joins its class) and
// new accounts (by email and password with a claim code, or from the registration screen).
package server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Date;

/**
 * A claim code (claimcodes.json) names a class; it is valid until it expires. A signed-in user who
 * redeems it joins the class, if it is of the organisation they are signed in to. A new account
 * needs a free user name without spaces (an email address when it comes with a claim code), a
 * name and a password of 6 characters or more; it joins the claim code's class and organisation,
 * or without a code the registration organisation (server.json). Failures are a 400 with the
 * broken rule as the message.
 */
public class Claims {

    private final State state;
    private final Books books;

    Claims(State state, Books books) {
        this.state = state;
        this.books = books;
    }

    /** The valid code's class, or null after answering why the code is not valid. */
    private JsonObject classOf(Call call, String code) throws IOException {
        State.ClaimCode claimCode = state.claimCodes.get(code);
        if (claimCode == null) {
            call.fail(400, "This claim code is not valid");
            return null;
        }
        if (State.format(new Date()).compareTo(claimCode.expires) >= 0) {
            call.fail(400, "This claim code has expired");
            return null;
        }
        return books.group(claimCode.idClass);
    }

    /** Param claimCode: the code's type and the name of its class. */
    void check(Call call) throws IOException {
        JsonObject group = classOf(call, call.param("claimCode"));
        if (group == null) {
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("type", state.claimCodes.get(call.param("claimCode")).type);
        reply.addProperty("classname", group.get("name").getAsString());
        call.reply(200, reply.toString());
    }

    /** Params claimCode and type: the signed-in user joins the class; count is the books added. */
    void redeem(Call call) throws IOException {
        State.Session session = state.signedIn(call);
        if (session == null) {
            return;
        }
        JsonObject group = classOf(call, call.param("claimCode"));
        if (group == null) {
            return;
        }
        if (!group.get("organization").getAsString().equals(session.organization.id)) {
            call.fail(400, "This claim code is for another school");
            return;
        }
        int count = books.join(session, group);
        if (count < 0) {
            call.fail(400, "You are already in this class");
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("count", count);
        call.reply(200, reply.toString());
    }

    /** Param email: 200 when an account uses it, else 400. */
    void emailRegistered(Call call) throws IOException {
        State.User user = state.findUser(call.param("email"));
        if (user == null || user.guest) {
            call.fail(400, "No account uses this email");
            return;
        }
        call.reply(200, "{\"message\":\"An account uses this email\"}");
    }

    /** Params claimCode, type, email, password, displayName and the device's. */
    void registerWithClaimCode(Call call) throws IOException {
        if (!call.param("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            call.fail(400, "The email address is not valid");
            return;
        }
        create(call, call.param("email"), call.param("claimCode"));
    }

    /** Params username, password, displayName, claimCode (optional) and the device's. */
    void register(Call call) throws IOException {
        create(call, call.param("username"), call.param("claimCode").isEmpty() ? null : call.param("claimCode"));
    }

    /**
     * Makes the account when the rules allow and answers as a login does, with count, the books of
     * the claim code's class (none when code is null).
     */
    private void create(Call call, String username, String code) throws IOException {
        String message = null;
        if (!username.matches("\\S+")) {
            message = "The username cannot be empty or contain spaces";
        } else if (state.findUser(username) != null) {
            message = "Provided username is already registered. Please log in";
        } else if (call.param("displayName").trim().isEmpty()) {
            message = "The name is missing";
        } else if (call.param("password").length() < 6) {
            message = "The password must be at least 6 characters";
        }
        if (message != null) {
            call.fail(400, message);
            return;
        }
        JsonObject group = null;
        if (code != null && (group = classOf(call, code)) == null) {
            return;
        }
        JsonObject reply;
        synchronized (state) {
            State.User user = new State.User();
            long last = 0;
            for (String id : state.users.keySet()) {
                last = Math.max(last, Long.parseLong(id));
            }
            user.idUser = String.valueOf(last + 1);
            user.username = username;
            user.password = call.param("password");
            user.displayName = call.param("displayName").trim();
            user.UserType = "1";
            user.organizations.add(group != null ? group.get("organization").getAsString() : state.registrationOrganization);
            state.users.put(user.idUser, user);
            if (!call.param("idDevice").isEmpty()) {
                State.Device device = new State.Device();
                device.idDevice = call.param("idDevice");
                device.name = call.param("name");
                device.os = call.param("os");
                device.firstLoginDate = State.format(new Date());
                state.devicesOf(user).add(device);
            }
            State.Session session = state.newSession(user, state.organizations.get(user.organizations.get(0)), null);
            reply = Accounts.entry(session);
            reply.addProperty("count", group != null ? books.join(session, group) : 0);
        }
        call.reply(200, reply.toString());
    }
}
