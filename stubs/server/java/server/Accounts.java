// Stands in for the app's server: sign-in (password, guest, OAuth), the devices of an account and
// password resets.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Sign-in: a login reply is one object, or an array with one object per organisation when the
 * user is in several. Status 1 means the account's devices are at their limit: the token then
 * serves only to list the devices and release one, which lets this device in.
 */
public class Accounts {

    private final State state;

    Accounts(State state) {
        this.state = state;
    }

    /** Headers USERNAME and PASSWORD; a wrong pair is refused with 403. */
    void login(Call call) throws IOException {
        State.User user = state.findUser(call.header("USERNAME"));
        if (user == null || user.guest || !user.password.equals(call.header("PASSWORD"))) {
            call.fail(403, "Wrong user name or password");
            return;
        }
        reply(call, user);
    }

    /** The shared guest account. */
    void loginAsGuest(Call call) throws IOException {
        for (State.User user : state.users.values()) {
            if (user.guest) {
                reply(call, user);
                return;
            }
        }
        call.fail(403, "No guest access");
    }

    /** The OAuth token comes from the sign-in service, which this stand-in cannot ask. */
    void oauthLogin(Call call) throws IOException {
        call.fail(401, "The sign-in service's token cannot be checked here");
    }

    void devices(Call call) throws IOException {
        State.Session session = state.signedIn(call);
        if (session == null) {
            return;
        }
        JsonArray list = new JsonArray();
        synchronized (state) {
            for (State.Device device : state.devicesOf(session.user)) {
                JsonObject item = new JsonObject();
                item.addProperty("idDevice", device.idDevice);
                item.addProperty("name", device.name);
                item.addProperty("os", device.os);
                item.addProperty("firstLoginDate", device.firstLoginDate);
                list.add(item);
            }
        }
        call.reply(200, list.toString());
    }

    /** Releases one of the account's devices; a device waiting at login takes its place. */
    void setInactiveDevice(Call call) throws IOException {
        State.Session session = state.signedIn(call);
        if (session == null) {
            return;
        }
        synchronized (state) {
            List<State.Device> devices = state.devicesOf(session.user);
            if (!devices.removeIf(device -> device.idDevice.equals(call.param("idDevice")))) {
                call.fail(404, "No such device");
                return;
            }
            State.Device waiting = session.pending;
            if (waiting != null && devices.size() < state.deviceLimitOf(session.user)) {
                waiting.firstLoginDate = State.format(new Date());
                devices.add(waiting);
                for (State.Session other : state.sessions.values()) {
                    if (other.pending == waiting) {
                        other.pending = null;
                    }
                }
            }
        }
        call.reply(200, "{\"message\":\"Device released\"}");
    }

    /** Param email: an account's user name; the owner is sent a reset token (here: it is kept). */
    void forgetPassword(Call call) throws IOException {
        State.User user = state.findUser(call.param("email"));
        if (user == null || user.guest) {
            call.fail(404, "No account uses this email");
            return;
        }
        String token = UUID.randomUUID().toString();
        synchronized (state) {
            state.passwordResets.put(user.username, token);
        }
        System.out.println("Server stand-in: password reset for " + user.username + ", token " + token);
        call.reply(200, "{\"message\":\"A link to reset the password was sent\"}");
    }

    /**
     * Lets the request's device in (params idDevice, name, os) and answers with a session per
     * organisation of the user.
     */
    private void reply(Call call, State.User user) throws IOException {
        if (call.param("idDevice").isEmpty()) {
            call.fail(400, "No device");
            return;
        }
        JsonArray entries = new JsonArray();
        synchronized (state) {
            State.Device pending = admit(user, call);
            for (String id : user.organizations) {
                State.Session session = state.newSession(user, state.organizations.get(id), pending);
                entries.add(entry(session));
            }
        }
        call.reply(200, entries.size() == 1 ? entries.get(0).toString() : entries.toString());
    }

    /** Null when the device is (now) one of the user's; else the device, left waiting. */
    private State.Device admit(State.User user, Call call) {
        List<State.Device> devices = state.devicesOf(user);
        for (State.Device device : devices) {
            if (device.idDevice.equals(call.param("idDevice"))) {
                return null;
            }
        }
        State.Device device = new State.Device();
        device.idDevice = call.param("idDevice");
        device.name = call.param("name");
        device.os = call.param("os");
        if (devices.size() < state.deviceLimitOf(user)) {
            device.firstLoginDate = State.format(new Date());
            devices.add(device);
            return null;
        }
        return device;
    }

    static JsonObject entry(State.Session session) {
        JsonObject entry = new JsonObject();
        entry.addProperty("Status", session.pending == null ? 0 : 1);
        entry.addProperty("Token", session.token);
        entry.addProperty("ApiKey", session.organization.ApiKey);
        entry.addProperty("Username", session.user.username);
        entry.addProperty("TokenExpiryDate", State.format(session.expiry));
        entry.addProperty("idUser", session.user.idUser);
        entry.addProperty("Key", UUID.randomUUID().toString());
        entry.addProperty("ServerTime", String.valueOf(System.currentTimeMillis() / 1000));
        entry.addProperty("UserType", session.user.UserType);
        entry.addProperty("OrganizationName", session.organization.OrganizationName);
        // A string holding the JSON object, as the app reads it.
        entry.addProperty("Settings", session.organization.Settings.toString());
        return entry;
    }
}
