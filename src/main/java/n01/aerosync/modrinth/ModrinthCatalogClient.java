/*
 * Talks to the Modrinth API for searches and downloads, and manages the files in the game folder's
 * mods, resourcepacks and shaderpacks folders. Every request goes through get, which turns any
 * status other than 200 into an IOException. Every folder path goes through folderOf. The API base
 * is read again for each request, so a changed system property applies to the next call.
 * getInstalled builds the LocalItem snapshots that toggleLocalItem and deleteLocalItem then act
 * on.
 */
package n01.aerosync.modrinth;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import n01.aerosync.AeroSyncMod;

/**
 * The Modrinth web API (base URL from the system property {@code aerosync.modrinth.api}) and the
 * local files of each category in the game folder.
 */
public final class ModrinthCatalogClient {
    private static final String DISABLED_SUFFIX = ".disabled";
    /**
     * NORMAL follows redirects except from HTTPS to HTTP, and this one client is shared by all
     * calls.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    public record ProjectItem(String id, String projectType, String title, String description, String author, long downloads) {
    }

    public record SearchResult(List<ProjectItem> items, int totalHits) {
    }

    public record LocalItem(Path path, String filename, boolean enabled) {
    }

    private ModrinthCatalogClient() {
    }

    private static String api() {
        return System.getProperty("aerosync.modrinth.api", "https://api.modrinth.com/v2");
    }

    /** Searches one project type; sort is a Modrinth index (downloads, relevance, updated, newest). */
    public static SearchResult search(String query, String category, String sort, int offset, int limit) throws IOException, InterruptedException {
        // Worked example: query "pocket", category "mod", sort "downloads", offset 20 and limit 20
        // give
        // .../search?query=pocket&facets=%5B%5B%22project_type%3Amod%22%5D%5D&index=downloads&offset=20&limit=20,
        // and a space in the query becomes +.
        String url = api() + "/search?query=" + encode(query)
            + "&facets=" + encode("[[\"project_type:" + category + "\"]]")
            + "&index=" + encode(sort) + "&offset=" + offset + "&limit=" + limit;
        JsonObject body = JsonParser.parseString(get(url, HttpResponse.BodyHandlers.ofString())).getAsJsonObject();
        List<ProjectItem> items = new ArrayList<>();
        // Each hit must carry every field read below; a missing one makes get return null, so the
        // call throws NullPointerException rather than IOException.
        for (JsonElement element : body.getAsJsonArray("hits")) {
            JsonObject hit = element.getAsJsonObject();
            items.add(new ProjectItem(hit.get("project_id").getAsString(), hit.get("project_type").getAsString(),
                hit.get("title").getAsString(), hit.get("description").getAsString(),
                hit.get("author").getAsString(), hit.get("downloads").getAsLong()));
        }
        // total_hits counts every match, not only the hits on this page.
        return new SearchResult(items, body.get("total_hits").getAsInt());
    }

    /**
     * Saves the newest version's primary file (else its first file) in the type's folder of the
     * game folder. False when the project has no version or the version no file.
     */
    public static boolean downloadProject(String id, String projectType, Path gameDir) throws IOException, InterruptedException {
        JsonArray versions = JsonParser.parseString(get(api() + "/project/" + encode(id) + "/version", HttpResponse.BodyHandlers.ofString())).getAsJsonArray();
        // Picks the version with the latest date_published; a date that Instant.parse cannot read
        // throws DateTimeParseException.
        Optional<JsonObject> newest = versions.asList().stream().map(JsonElement::getAsJsonObject)
            .max(Comparator.comparing(version -> Instant.parse(version.get("date_published").getAsString())));
        if (newest.isEmpty() || newest.get().getAsJsonArray("files").isEmpty()) return false;
        JsonArray files = newest.get().getAsJsonArray("files");
        JsonObject file = files.asList().stream().map(JsonElement::getAsJsonObject)
            .filter(candidate -> candidate.get("primary").getAsBoolean())
            .findFirst().orElse(files.get(0).getAsJsonObject());
        byte[] content = get(file.get("url").getAsString(), HttpResponse.BodyHandlers.ofByteArray());
        // The folder is created only after the bytes arrive, so a failed or empty download leaves
        // no new folder. An unknown project type throws IllegalArgumentException here, after the
        // network calls.
        Path folder = Files.createDirectories(gameDir.resolve(folderOf(projectType)));
        // getFileName keeps only the last segment, so a filename such as a/b.jar is written as
        // b.jar inside the folder; an existing file with that name is overwritten.
        Files.write(folder.resolve(Path.of(file.get("filename").getAsString()).getFileName()), content);
        return true;
    }

    /** The regular files of the category's folder by name; empty when the folder is missing. */
    public static List<LocalItem> getInstalled(String category, Path gameDir) {
        // The list must be collected inside the try, because the stream holds the directory open
        // until the block ends; Files.list does not descend into subfolders.
        try (Stream<Path> files = Files.list(gameDir.resolve(folderOf(category)))) {
            return files.filter(Files::isRegularFile)
                .map(path -> new LocalItem(path, path.getFileName().toString(), !path.getFileName().toString().endsWith(DISABLED_SUFFIX)))
                .sorted(Comparator.comparing(LocalItem::filename))
                .toList();
        } catch (NoSuchFileException e) {
            return List.of();
        } catch (IOException e) {
            AeroSyncMod.LOGGER.error("Failed listing installed files: {}", e.getMessage(), e);
            return List.of();
        }
    }

    /** Disables an enabled file by adding the .disabled suffix, or enables a disabled one. */
    public static void toggleLocalItem(LocalItem item) throws IOException {
        // Worked example: alpha.jar becomes alpha.jar.disabled, and beta.jar.disabled (17
        // characters) keeps its first 8, giving beta.jar.
        String name = item.enabled()
            ? item.filename() + DISABLED_SUFFIX
            : item.filename().substring(0, item.filename().length() - DISABLED_SUFFIX.length());
        // Without REPLACE_EXISTING the move throws if the new name is taken, and
        // NoSuchFileException if the file is gone; afterwards the item's path is stale.
        Files.move(item.path(), item.path().resolveSibling(name));
    }

    public static void deleteLocalItem(LocalItem item) throws IOException {
        Files.delete(item.path());
    }

    private static String folderOf(String projectType) {
        return switch (projectType) {
            case "mod" -> "mods";
            case "resourcepack" -> "resourcepacks";
            case "shader" -> "shaderpacks";
            default -> throw new IllegalArgumentException("Unknown project type: " + projectType);
        };
    }

    private static <T> T get(String url, HttpResponse.BodyHandler<T> handler) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("User-Agent", "AeroSync/1.0.0").GET().build();
        HttpResponse<T> response = HTTP.send(request, handler);
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode() + " from " + url);
        }
        return response.body();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
