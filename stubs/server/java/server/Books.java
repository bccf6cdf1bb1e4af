// Stands in for the app's server: the classes with their books, the store (catalogue, tags, search),
// book versions, covers, the book zips with their MD5 and the reader library zip.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Books come from books.json with their files in books/&lt;idBook&gt;/&lt;Version&gt;/, covers from
 * covers/, classes (members and books) and each organisation's catalogue from classes.json, the
 * reader library from library/. A user sees the books of their classes in the organisation of
 * their session, and that organisation's catalogue (class "zzzz", which the app shows as the
 * catalogue); only class books can be downloaded. The zips are built at start, a book's as
 * contents/&lt;idBook&gt;/... the way the app extracts it, and each MD5 is that of the bytes served.
 */
public class Books {

    private static final Gson GSON = new Gson();

    private final State state;
    private final Path covers;
    private final Map<String, JsonObject> books = new LinkedHashMap<>();
    final JsonObject[] classes;
    private final JsonObject catalogues;
    /** Zips and page counts by "idBook/Version". */
    private final Map<String, byte[]> zips = new HashMap<>();
    private final Map<String, Long> pages = new HashMap<>();
    private final byte[] library;
    /** The books each device holds, by idDevice. */
    private final Map<String, Set<String>> deviceBooks = new HashMap<>();

    Books(State state, Path data) throws IOException {
        this.state = state;
        covers = data.resolve("covers");
        for (JsonObject book : read(data.resolve("books.json"), JsonObject[].class)) {
            String idBook = book.get("idBook").getAsString();
            books.put(idBook, book);
            for (JsonElement version : book.getAsJsonArray("Versions")) {
                String key = idBook + "/" + version.getAsJsonObject().get("Version").getAsString();
                Path folder = data.resolve("books").resolve(key);
                zips.put(key, zip(folder, "contents/" + idBook + "/"));
                try (Stream<Path> files = Files.list(folder)) {
                    pages.put(key, files.filter(file -> file.toString().endsWith(".html") && !file.endsWith("toc.html")).count());
                }
            }
        }
        JsonObject groups = read(data.resolve("classes.json"), JsonObject.class);
        classes = GSON.fromJson(groups.get("classes"), JsonObject[].class);
        catalogues = groups.getAsJsonObject("catalogues");
        library = zip(data.resolve("library"), "");
    }

    private static <T> T read(Path file, Class<T> type) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        }
    }

    /** The folder's files and folders, each named prefix + its path in the folder. */
    private static byte[] zip(Path folder, String prefix) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                String name = prefix + folder.relativize(file);
                if (!Files.isDirectory(file)) {
                    out.putNextEntry(new ZipEntry(name));
                    Files.copy(file, out);
                } else if (!name.isEmpty()) {
                    out.putNextEntry(new ZipEntry(name.endsWith("/") ? name : name + "/"));
                }
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The address the app reached this server at, ending in "/". */
    static String base(Call call) {
        return "http://" + call.header("Host") + "/";
    }

    /** The request's last path segment. */
    static String fileName(Call call) {
        String path = call.exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static boolean contains(JsonArray array, String value) {
        for (JsonElement item : array) {
            if (item.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the session's user is in the class, and the class of the session's organisation. */
    static boolean inClass(State.Session session, JsonObject group) {
        return group.get("organization").getAsString().equals(session.organization.id)
                && contains(group.getAsJsonArray("members"), session.user.idUser);
    }

    private static JsonObject classEntry(String name, String idClass, String endDate) {
        JsonObject entry = new JsonObject();
        entry.addProperty("name", name);
        entry.addProperty("idClass", idClass);
        entry.addProperty("endDate", endDate);
        return entry;
    }

    /** The user's class books, each with the user's classes that hold it. */
    Map<String, JsonArray> classBooks(State.Session session) {
        Map<String, JsonArray> found = new LinkedHashMap<>();
        for (JsonObject group : classes) {
            if (!inClass(session, group)) {
                continue;
            }
            for (JsonElement item : group.getAsJsonArray("books")) {
                JsonObject assigned = item.getAsJsonObject();
                found.computeIfAbsent(assigned.get("idBook").getAsString(), id -> new JsonArray())
                        .add(classEntry(group.get("name").getAsString(), group.get("idClass").getAsString(),
                                assigned.get("endDate").getAsString()));
            }
        }
        return found;
    }

    /** The book's entry in books.json. */
    JsonObject entry(String idBook) {
        return books.get(idBook);
    }

    /** A class by its id, or null. */
    JsonObject group(String idClass) {
        for (JsonObject group : classes) {
            if (group.get("idClass").getAsString().equals(idClass)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Puts the session's user in the class (of the session's organisation): the number of its
     * books the user had in none of their classes, or -1 when the user is in it already.
     */
    int join(State.Session session, JsonObject group) {
        JsonArray members = group.getAsJsonArray("members");
        if (contains(members, session.user.idUser)) {
            return -1;
        }
        Map<String, JsonArray> own = classBooks(session);
        members.add(session.user.idUser);
        int count = 0;
        for (JsonElement item : group.getAsJsonArray("books")) {
            if (!own.containsKey(item.getAsJsonObject().get("idBook").getAsString())) {
                count++;
            }
        }
        return count;
    }

    /** The organisation's catalogue less the user's own books. */
    private Map<String, JsonArray> catalogue(State.Session session, Map<String, JsonArray> own) {
        Map<String, JsonArray> found = new LinkedHashMap<>();
        JsonObject catalogue = catalogues.getAsJsonObject(session.organization.id);
        if (catalogue != null) {
            JsonArray inCatalogue = new JsonArray();
            inCatalogue.add(classEntry("zzzz", session.organization.id + "-catalogue",
                    catalogue.get("endDate").getAsString()));
            for (JsonElement id : catalogue.getAsJsonArray("books")) {
                if (!own.containsKey(id.getAsString())) {
                    found.put(id.getAsString(), inCatalogue);
                }
            }
        }
        return found;
    }

    /** What the user sees: class books, then the catalogue. */
    private Map<String, JsonArray> library(State.Session session) {
        Map<String, JsonArray> all = classBooks(session);
        all.putAll(catalogue(session, all));
        return all;
    }

    /** A book as the app reads it, in its latest version. */
    JsonObject describe(String idBook, JsonArray classesOf, String base) {
        JsonObject book = books.get(idBook).deepCopy();
        JsonArray versions = book.remove("Versions").getAsJsonArray();
        JsonObject latest = versions.get(versions.size() - 1).getAsJsonObject();
        String key = idBook + "/" + latest.get("Version").getAsString();
        book.add("Version", latest.get("Version"));
        book.add("VersionReleaseDate", latest.get("VersionReleaseDate"));
        book.addProperty("Size", String.format(Locale.ROOT, "%.1f KB", zips.get(key).length / 1024.0));
        book.addProperty("NumPages", String.valueOf(pages.get(key)));
        book.addProperty("MD5", md5(zips.get(key)));
        book.addProperty("Thumbnail", idBook + ".png");
        book.addProperty("ImageUrl", base + "thumbnails/" + idBook + ".png");
        book.addProperty("Url", base + "zips/" + idBook + ".zip");
        book.add("Classes", classesOf);
        return book;
    }

    private JsonArray describe(Map<String, JsonArray> found, String base) {
        JsonArray list = new JsonArray();
        found.forEach((idBook, classesOf) -> list.add(describe(idBook, classesOf, base)));
        return list;
    }

    /** The user's class books ("Books") and the catalogue ("Catalogue"). */
    void channels(Call call) throws IOException {
        State.Session session = state.signedIn(call);
        if (session == null) {
            return;
        }
        Map<String, JsonArray> own = classBooks(session);
        JsonObject reply = new JsonObject();
        reply.add("Books", describe(own, base(call)));
        reply.add("Catalogue", describe(catalogue(session, own), base(call)));
        call.reply(200, reply.toString());
    }

    /** The store: every book the user sees, in one section. */
    void allBooks(Call call) throws IOException {
        State.Session session = state.signedIn(call);
        if (session == null) {
            return;
        }
        JsonObject reply = new JsonObject();
        reply.add("Your Library", describe(library(session), base(call)));
        call.reply(200, reply.toString());
    }

    void tags(Call call) throws IOException {
        State.Session session = state.signedIn(call);
        if (session == null) {
            return;
        }
        Set<String> tags = new TreeSet<>();
        for (String idBook : library(session).keySet()) {
            books.get(idBook).getAsJsonArray("Tags").forEach(tag -> tags.add(tag.getAsString()));
        }
        call.reply(200, GSON.toJson(tags));
    }

    /**
     * Params query and tags (separated by commas): a book matches when the query is in its title
     * or is one of its tags (any case), and when it has any of the tags given.
     */
    void search(Call call) throws IOException {
        State.Session session = state.signedIn(call);
        if (session == null) {
            return;
        }
        String query = call.param("query").trim().toLowerCase(Locale.ROOT);
        List<String> wanted = new ArrayList<>();
        for (String tag : call.param("tags").split(",")) {
            if (!tag.trim().isEmpty()) {
                wanted.add(tag.trim());
            }
        }
        Map<String, JsonArray> found = new LinkedHashMap<>();
        library(session).forEach((idBook, classesOf) -> {
            JsonObject book = books.get(idBook);
            Set<String> tags = new HashSet<>();
            book.getAsJsonArray("Tags").forEach(tag -> tags.add(tag.getAsString()));
            boolean named = book.get("Book").getAsString().toLowerCase(Locale.ROOT).contains(query)
                    || tags.stream().anyMatch(tag -> tag.equalsIgnoreCase(query));
            if (named && (wanted.isEmpty() || wanted.stream().anyMatch(tags::contains))) {
                found.put(idBook, classesOf);
            }
        });
        JsonObject reply = new JsonObject();
        reply.add("Search results", describe(found, base(call)));
        call.reply(200, reply.toString());
    }

    /** Param idBook: a book the user sees. */
    void book(Call call) throws IOException {
        State.Session session = state.signedIn(call);
        if (session == null) {
            return;
        }
        JsonArray classesOf = library(session).get(call.param("idBook"));
        if (classesOf == null) {
            call.fail(404, "No such book");
            return;
        }
        call.reply(200, describe(call.param("idBook"), classesOf, base(call)).toString());
    }

    /** Param idBook: the versions of a book the user sees, oldest first. */
    void versions(Call call) throws IOException {
        State.Session session = state.signedIn(call);
        if (session == null) {
            return;
        }
        if (!library(session).containsKey(call.param("idBook"))) {
            call.fail(404, "No such book");
            return;
        }
        JsonArray versions = new JsonArray();
        for (JsonElement version : books.get(call.param("idBook")).getAsJsonArray("Versions")) {
            versions.add(version.getAsJsonObject().get("Version"));
        }
        call.reply(200, versions.toString());
    }

    /** Params idBook and idDevice: a class book of the user's is now on the device. */
    void device(Call call) throws IOException {
        State.Session session = state.signedIn(call);
        if (session == null) {
            return;
        }
        if (!classBooks(session).containsKey(call.param("idBook"))) {
            call.fail(401, "Not a book of the user's classes");
            return;
        }
        synchronized (deviceBooks) {
            deviceBooks.computeIfAbsent(call.param("idDevice"), id -> new HashSet<>()).add(call.param("idBook"));
        }
        call.reply(200, "{\"message\":\"Book on device\"}");
    }

    /** zips/&lt;idBook&gt;.zip, param version (the latest when missing): a class book of the user's. */
    void zip(Call call) throws IOException {
        State.Session session = state.signedIn(call);
        if (session == null) {
            return;
        }
        String idBook = fileName(call).replaceFirst("\\.zip$", "");
        JsonObject book = books.get(idBook);
        if (book == null) {
            call.fail(404, "No such book");
            return;
        }
        if (!classBooks(session).containsKey(idBook)) {
            call.fail(401, "Not a book of the user's classes");
            return;
        }
        JsonArray versions = book.getAsJsonArray("Versions");
        String version = call.param("version").isEmpty()
                ? versions.get(versions.size() - 1).getAsJsonObject().get("Version").getAsString()
                : call.param("version");
        byte[] zip = zips.get(idBook + "/" + version);
        if (zip == null) {
            call.fail(404, "No such version");
            return;
        }
        call.reply(200, "application/zip", zip);
    }

    /** thumbnails/&lt;file&gt;: a cover, for anyone. */
    void cover(Call call) throws IOException {
        Path file = covers.resolve(fileName(call)).normalize();
        if (!file.getParent().equals(covers.normalize()) || !Files.isRegularFile(file)) {
            call.fail(404, "No such cover");
            return;
        }
        call.reply(200, "image/png", Files.readAllBytes(file));
    }

    /** The reader library: where to get it and its MD5. */
    void libraries(Call call) throws IOException {
        JsonObject entry = new JsonObject();
        entry.addProperty("UrlAndroid", base(call) + "library/main.zip");
        entry.addProperty("MD5Android", md5(library));
        JsonArray reply = new JsonArray();
        reply.add(entry);
        call.reply(200, reply.toString());
    }

    void library(Call call) throws IOException {
        call.reply(200, "application/zip", library);
    }
}
