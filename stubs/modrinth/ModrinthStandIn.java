// Stand-in for the Modrinth web API (not reachable here): an HTTP server on 127.0.0.1 whose every
// answer is computed from a catalog JSON file (stubs/modrinth-catalog.json by default).
//   GET /v2/search?query&facets&index&offset&limit   projects of the facet's type, filtered and sorted
//   GET /v2/project/{id}/version                       that project's versions, newest first
//   GET /data/{id}/{filename}                          a version file: placeholder bytes
// Run: java modrinth.ModrinthStandIn [port, 0 for a free one] [catalog.json]
package modrinth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public final class ModrinthStandIn {
    private final List<JsonObject> projects;
    private final HttpServer server;

    public ModrinthStandIn(Path catalog, int port) throws IOException {
        this.projects = JsonParser.parseString(Files.readString(catalog)).getAsJsonObject().getAsJsonArray("projects")
            .asList().stream().map(JsonElement::getAsJsonObject).toList();
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v2/search", exchange -> answer(exchange, () -> search(query(exchange))));
        server.createContext("/v2/project/", exchange -> answer(exchange, () -> versions(exchange.getRequestURI().getPath())));
        server.createContext("/data/", exchange -> answer(exchange, () -> file(exchange.getRequestURI().getPath())));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path catalog = Path.of(args.length > 1 ? args[1] : "stubs/modrinth-catalog.json");
        System.out.println(new ModrinthStandIn(catalog, port).baseUrl());
    }

    /** The API base, for the setting aerosync.modrinth.api. */
    public String baseUrl() {
        return origin() + "/v2";
    }

    private String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private Optional<byte[]> search(Map<String, String> query) {
        String text = query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        // Only project_type facets count here and every other facet, such as categories or game
        // versions, is dropped, though Modrinth filters by them.
        List<String> types = JsonParser.parseString(query.getOrDefault("facets", "[]")).getAsJsonArray().asList().stream()
            .flatMap(group -> group.getAsJsonArray().asList().stream()).map(JsonElement::getAsString)
            .filter(facet -> facet.startsWith("project_type:")).map(facet -> facet.substring("project_type:".length())).toList();
        Comparator<JsonObject> byDownloads = Comparator.comparingLong(project -> -project.get("downloads").getAsLong());
        Comparator<JsonObject> order = switch (query.getOrDefault("index", "relevance")) {
            case "downloads" -> byDownloads;
            case "newest" -> Comparator.comparing((JsonObject project) -> project.get("date_created").getAsString()).reversed();
            case "updated" -> Comparator.comparing((JsonObject project) -> project.get("date_modified").getAsString()).reversed();
            // Relevance here is a title match first and then downloads, not Modrinth's own search
            // ranking.
            default -> Comparator.comparing((JsonObject project) -> !contains(project, "title", text)).thenComparing(byDownloads);
        };
        List<JsonObject> found = projects.stream()
            .filter(project -> types.isEmpty() || types.contains(project.get("project_type").getAsString()))
            .filter(project -> contains(project, "title", text) || contains(project, "description", text))
            .sorted(order).toList();
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
        JsonArray hits = new JsonArray();
        found.stream().skip(offset).limit(limit).forEach(project -> {
            JsonObject hit = project.deepCopy();
            // Modrinth's hits carry a versions field listing the project's game versions, and
            // these hits have none.
            hit.remove("versions");
            hit.add("project_id", hit.remove("id"));
            hits.add(hit);
        });
        JsonObject body = new JsonObject();
        body.add("hits", hits);
        body.addProperty("offset", offset);
        body.addProperty("limit", limit);
        body.addProperty("total_hits", found.size());
        return Optional.of(body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Whether the field holds the lower-case text, ignoring case. */
    private static boolean contains(JsonObject project, String field, String text) {
        return project.get(field).getAsString().toLowerCase(Locale.ROOT).contains(text);
    }

    /** /v2/project/{id}/version: the versions newest first, their files served by this stand-in. */
    private Optional<byte[]> versions(String path) {
        String[] parts = path.split("/");
        if (parts.length != 5 || !parts[4].equals("version")) return Optional.empty();
        return project(parts[3]).map(project -> {
            JsonArray versions = new JsonArray();
            project.getAsJsonArray("versions").asList().stream().map(JsonElement::getAsJsonObject)
                .sorted(Comparator.comparing((JsonObject version) -> version.get("date_published").getAsString()).reversed())
                .forEach(stored -> {
                    JsonObject version = stored.deepCopy();
                    version.addProperty("project_id", project.get("id").getAsString());
                    for (JsonElement file : version.getAsJsonArray("files")) {
                        String filename = file.getAsJsonObject().get("filename").getAsString();
                        file.getAsJsonObject().addProperty("url", origin() + "/data/" + project.get("id").getAsString() + "/" + filename);
                    }
                    versions.add(version);
                });
            return versions.toString().getBytes(StandardCharsets.UTF_8);
        });
    }

    /** /data/{id}/{filename}: placeholder bytes made from the project and the file name. */
    private Optional<byte[]> file(String path) {
        String[] parts = path.split("/");
        if (parts.length != 4) return Optional.empty();
        return project(parts[2]).filter(project -> project.getAsJsonArray("versions").asList().stream()
                .flatMap(version -> version.getAsJsonObject().getAsJsonArray("files").asList().stream())
                .anyMatch(file -> file.getAsJsonObject().get("filename").getAsString().equals(parts[3])))
            .map(project -> fileContent(project.get("id").getAsString(), parts[3]));
    }

    private static byte[] fileContent(String projectId, String filename) {
        return ("stand-in file " + filename + " of project " + projectId + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private Optional<JsonObject> project(String idOrSlug) {
        return projects.stream()
            .filter(project -> project.get("id").getAsString().equals(idOrSlug) || project.get("slug").getAsString().equals(idOrSlug))
            .findFirst();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** Answers 200 with the body, 404 when there is none, 400 when the request can't be read. */
    private static void answer(HttpExchange exchange, Supplier<Optional<byte[]>> answer) throws IOException {
        try (exchange) {
            Optional<byte[]> body;
            try {
                body = answer.get();
            } catch (RuntimeException e) {
                // A request that can't be read gets 400 with no body here, whereas Modrinth
                // answers with a JSON error body.
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            byte[] bytes = body.orElse("{\"error\":\"not_found\"}".getBytes(StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(body.isPresent() ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
