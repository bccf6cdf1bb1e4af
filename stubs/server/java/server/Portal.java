// Stands in for the app's server: the teacher portal's web page, a file in the data folder.
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Serves the portal page. The app puts the user's name, token and API key after "#/" in its
 * address, where only the page's script reads them.
 */
public class Portal {

    private final Path page;

    Portal(Path data) {
        page = data.resolve("teacherportal").resolve("index.html");
    }

    void page(Call call) throws IOException {
        byte[] bytes = Files.readAllBytes(page);
        call.exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        call.exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = call.exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
