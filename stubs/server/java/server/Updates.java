// Stands in for the app's server: the app's latest and minimum versions, and the users'
// notifications (assignments, returned feedback and others).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * The client update check compares the asking app's version with the latest and minimum ones;
 * notifications are those of the session's user in the session's organisation.
 */
public class Updates {

    private final State state;

    Updates(State state) {
        this.state = state;
    }

    /** Param version; updateType 3 below the minimum, 2 below the latest, else 0. */
    void clientUpdate(Call call) throws IOException {
        String version = call.param("version");
        if (version.isEmpty()) {
            call.fail(400, "No version");
            return;
        }
        JsonObject reply = new JsonObject();
        synchronized (state) {
            State.Client client = state.client;
            reply.addProperty("updateType", compare(version, client.minimum) < 0 ? 3
                    : compare(version, client.latest) < 0 ? 2 : 0);
            reply.addProperty("version", client.latest);
            reply.addProperty("url", client.url);
            reply.addProperty("changelog", client.changelog);
            reply.addProperty("minimum", client.minimum);
        }
        call.reply(200, reply.toString());
    }

    void notifications(Call call) throws IOException {
        State.Session session = state.signedIn(call);
        if (session == null) {
            return;
        }
        JsonArray list = new JsonArray();
        synchronized (state) {
            for (JsonObject notification : state.notifications) {
                if (notification.get("idUser").getAsString().equals(session.user.idUser)
                        && notification.get("idOrganization").getAsString().equals(session.organization.id)) {
                    list.add(notification);
                }
            }
        }
        call.reply(200, list.toString());
    }

    /** Dotted versions by their numbers: 3.0.10 is after 3.0.9; a missing part counts as 0. */
    static int compare(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int x = i < as.length ? Integer.parseInt(as[i].trim()) : 0;
            int y = i < bs.length ? Integer.parseInt(bs[i].trim()) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }
}
