// Stand-in for the BleachCraft Whitelist Bot's sync endpoint (a paid membership service that can't be had here); not the real service.
package whitelistbot;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on this machine whose endpoint http://localhost:PORT/whitelist answers a GET carrying
 * "Authorization: Bearer KEY" with {"players": [{"uuid": ..., "name": ...}, ...]}, the paying members, and any other
 * key with 401. No one pays here, so it lists no members; only a test's own call adds one.
 * Start: {@code WhitelistBot PORT KEY}; it runs until the process is stopped.
 */
public final class WhitelistBot implements AutoCloseable {
    public static final String PATH = "/whitelist";

    private final HttpServer http;
    private final String key;
    private final Map<UUID, String> members = new ConcurrentHashMap<>();

    private WhitelistBot(HttpServer http, String key) {
        this.http = http;
        this.key = key;
    }

    /** Serves the endpoint on the loopback address at the port (0: a free one) for the key. */
    public static WhitelistBot start(int port, String key) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        WhitelistBot bot = new WhitelistBot(http, key);
        http.createContext(PATH, bot::answer);
        http.start();
        return bot;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: WhitelistBot PORT KEY");
            System.exit(2);
        }
        WhitelistBot bot = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Whitelist bot stand-in: http://localhost:" + bot.port() + PATH + " (no members)");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** A member who pays from now on. */
    public void addMember(UUID id, String name) {
        members.put(id, name);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            JsonArray players = new JsonArray();
            members.forEach((id, name) -> {
                JsonObject player = new JsonObject();
                player.addProperty("uuid", id.toString());
                player.addProperty("name", name);
                players.add(player);
            });
            JsonObject reply = new JsonObject();
            reply.add("players", players);
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    /** Stops serving. */
    @Override
    public void close() {
        http.stop(0);
    }
}
