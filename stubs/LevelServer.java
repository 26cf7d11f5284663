// Stand-in for the game's level server, which is not rebuilt here: it answers the level text that
// Game.loadFillRect's download(code) asks for. Start it with `java stubs/LevelServer.java PORT FOLDER`;
// a request whose query is code=N gets the file N.txt of FOLDER, any other request 404.
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class LevelServer {
    public static void main(String[] args) throws Exception {
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            File level = new File(folder, query.replaceFirst("^code=", "") + ".txt");
            byte[] body = query.matches("code=-?\\d+") && level.isFile() ? Files.readAllBytes(level.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("Level server on port " + args[0] + ", serving " + folder);
    }
}
