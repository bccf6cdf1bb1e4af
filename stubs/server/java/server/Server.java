// Stands in for the app's server: a small HTTP server on the JDK's own, answering the requests
// PageWerkzApp makes. Run on its own: java server.Server [port] [data folder]; tests: start(0).
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Routes requests by method and path (below the base address) to the areas' handlers; a route
 * ending in "/*" takes any file of that folder.
 */
public class Server {

    public interface Route {
        void handle(Call call) throws IOException;
    }

    public static final int DEFAULT_PORT = 8750;
    public static final Path DATA = Paths.get("stubs", "server", "data");

    public final State state;
    private final HttpServer http;
    private final Map<String, Route> routes = new HashMap<>();

    private Server(int port, Path data) throws IOException {
        state = State.load(data);
        Accounts accounts = new Accounts(state);
        // All routes, one line each: method, path, handler.
        route("POST", "login", accounts::login);
        route("POST", "login/guest", accounts::loginAsGuest);
        route("POST", "login/oauth", accounts::oauthLogin);
        route("GET", "devices", accounts::devices);
        route("POST", "devices/inactive", accounts::setInactiveDevice);
        Books books = new Books(state, data);
        route("GET", "channels", books::channels);
        route("GET", "books", books::allBooks);
        route("GET", "books/tags", books::tags);
        route("GET", "books/search", books::search);
        route("GET", "books/book", books::book);
        route("GET", "books/versions", books::versions);
        route("POST", "books/device", books::device);
        route("GET", "zips/*", books::zip);
        route("GET", "thumbnails/*", books::cover);
        route("GET", "libraries", books::libraries);
        route("GET", "library/main.zip", books::library);
        route("POST", "password/forgot", accounts::forgetPassword);
        Claims claims = new Claims(state, books);
        route("GET", "claimcodes/check", claims::check);
        route("POST", "claimcodes/redeem", claims::redeem);
        route("GET", "register/email", claims::emailRegistered);
        route("POST", "register/claim", claims::registerWithClaimCode);
        route("POST", "register", claims::register);
        Updates updates = new Updates(state);
        route("GET", "client/update", updates::clientUpdate);
        route("GET", "notifications", updates::notifications);
        route("GET", "teacherportal/index.html", new Portal(data)::page);
        Submissions submissions = new Submissions(state, books);
        route("GET", "assignments", submissions::assignments);
        route("POST", "submissions", submissions::submit);
        route("POST", "photos", submissions::uploadPhoto);
        route("GET", "photos/*", submissions::photo);
        Reviews reviews = new Reviews(state, books);
        route("GET", "reviews/awaiting", reviews::awaiting);
        route("GET", "reviews/submissions", reviews::submissions);
        route("GET", "reviews/answers", reviews::answers);
        route("GET", "reviews/count", reviews::count);
        route("POST", "reviews/feedback", reviews::feedback);
        route("POST", "reviews/close", reviews::close);
        route("POST", "reviews/remind", reviews::remind);
        LiveBooks liveBooks = new LiveBooks(state, books, data);
        route("GET", "livebooks", liveBooks::classes);
        route("GET", "livebooks/students", liveBooks::students);
        route("GET", "avatars/*", liveBooks::avatar);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            try {
                Call call = new Call(exchange);
                String path = exchange.getRequestURI().getPath().substring(1);
                Route route = routes.get(call.method() + " " + path);
                if (route == null) {
                    // a folder's files: "<folder>/*"
                    route = routes.get(call.method() + " " + path.substring(0, path.lastIndexOf('/') + 1) + "*");
                }
                if (route == null) {
                    call.fail(404, "No such request");
                } else {
                    route.handle(call);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
    }

    private void route(String method, String path, Route route) {
        routes.put(method + " " + path, route);
    }

    /**
     * Starts a server on this machine with the data in stubs/server/data; port 0 takes a free one.
     */
    public static Server start(int port) throws IOException {
        return start(port, DATA);
    }

    public static Server start(int port, Path data) throws IOException {
        Server server = new Server(port, data);
        server.http.start();
        return server;
    }

    /** The base address the app is given, ending in "/". */
    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Server server = start(port, args.length > 1 ? Paths.get(args[1]) : DATA);
        System.out.println("Server stand-in at " + server.url());
    }
}
