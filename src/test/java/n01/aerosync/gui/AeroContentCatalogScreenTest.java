/*
 * Drives the catalog screen through Main: each test clears the three content folders, starts the
 * mod, then clicks buttons and compares the text lines Main.show returns. Button lines read "
 * [Label] active" or "inactive", and the tab whose button is inactive is the one shown. Clicks are
 * followed by Main.waitForTasks so that searches and downloads finish before the assertions. Tests
 * that check an in-between state call Main.click directly and render before waiting.
 */
package n01.aerosync.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import n01.aerosync.ModrinthStandInTest;
import n01.aerosync.util.AeroToastUtils;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The catalog as the mod list's Config button opens it, over the Modrinth stand-in; the game folder is the working directory. */
class AeroContentCatalogScreenTest extends ModrinthStandInTest {
    /**
     * The path is relative, so it is the mods folder under the working directory, which is the
     * game folder here.
     */
    private static final Path MODS = Path.of("mods");

    @BeforeEach
    void openCatalog() throws Exception {
        // Files.walk lists a folder before its contents, so reverse order puts children first and
        // each folder is empty when it is deleted; the folder itself goes too.
        for (String folder : List.of("mods", "resourcepacks", "shaderpacks")) {
            if (Files.exists(Path.of(folder))) {
                try (Stream<Path> files = Files.walk(Path.of(folder))) {
                    for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
                }
            }
        }
        // configButtonOpensTranslatedCatalog relies on the catalog being the current screen once
        // these two calls return.
        Main.start("n01.aerosync.AeroSyncMod");
        Main.waitForTasks();
    }

    /** Opens one of the eleven copies of the screen from the one open now, as the Config button opens n01's. */
    private static void open(String copy) throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        // Each copy lives under its own package prefix, n01 to n11, so the parameterized tests run
        // against every copy.
        Class<?> screen = Class.forName(copy + ".aerosync.gui.AeroContentCatalogScreen");
        // The current screen is passed as parent through the constructor that takes a Screen.
        minecraft.setScreen((Screen) screen.getConstructor(Screen.class).newInstance(minecraft.screen));
        Main.waitForTasks();
    }

    private static List<String> show() {
        return Main.show().lines().toList();
    }

    private static void click(String label) throws InterruptedException {
        assertTrue(Main.click(label, 1), "no button " + label);
        Main.waitForTasks();
    }

    /** The first row's title: the line after the sort button. */
    private static String firstRow(List<String> screen) {
        for (int i = 0; i < screen.size(); i++) {
            if (screen.get(i).startsWith("  [Sort: ")) return screen.get(i + 1).trim();
        }
        throw new AssertionError("no sort button");
    }

    @Test
    void configButtonOpensTranslatedCatalog() {
        assertInstanceOf(AeroContentCatalogScreen.class, Minecraft.getInstance().screen);
        List<String> screen = show();
        assertEquals("Modrinth Catalog", screen.get(0));
        assertTrue(screen.containsAll(List.of("  [Mods] inactive", "  [Resource Packs] active", "  [Shaders] active",
            "  [Browse] inactive", "  [Installed] active", "  [Sort: Downloads] active", "  [Back] active")), screen.toString());
    }

    @Test
    void backReturnsToModList() throws InterruptedException {
        click("Back");
        assertEquals("Mods", Minecraft.getInstance().screen.getTitle().getString());
    }

    @Test
    void browseShowsFirstTwentyByDownloads() {
        List<String> screen = show();
        // Twenty Download buttons make one full page of 20 rows.
        assertEquals(20, screen.stream().filter("  [Download] active"::equals).count());
        assertEquals("Swift Storage", firstRow(screen));
        assertTrue(screen.indexOf("  Quiet Trees") < screen.indexOf("  Amber Rails"));
        assertTrue(screen.contains("  by nightowl | 📥 5000000"));
        // The expected text is the first 57 characters plus "...", 60 in all.
        assertTrue(screen.contains("  A long description that goes on past the sixty characters..."));
        // The mod pages hold 20, 20 and 5 rows, as pagerMovesByTwentyWhereAPageExists confirms; on
        // page 1 only > is active.
        assertTrue(screen.containsAll(List.of("  1 / 3", "  [<] inactive", "  [>] active")), screen.toString());
    }

    @Test
    void loadingThenEmptyStates() throws InterruptedException {
        Main.type("nothing matches this");
        // The click does not wait, so the render below catches the search while it is still
        // running.
        assertTrue(Main.click("Shaders", 1));
        assertTrue(Main.render().contains("  Loading...\n"));
        Main.waitForTasks();
        List<String> screen = show();
        assertTrue(screen.contains("  Nothing here"));
        // No line containing " / " means the page counter is hidden when there are no results.
        assertFalse(screen.stream().anyMatch(line -> line.contains(" / ")), screen.toString());
    }

    @ParameterizedTest
    @ValueSource(strings = {"n01", "n02", "n03", "n04", "n05", "n06", "n07", "n08", "n09", "n10", "n11"})
    void typedTextIsSearchedFromPageOneAndEveryRefreshUsesIt(String copy) throws Exception {
        open(copy);
        // The test moves to page 2 first, so the checks below show that typing goes back to page
        // 1.
        click(">");
        Main.type("pocket");
        Main.waitForTasks();
        List<String> screen = show();
        assertEquals("Pocket Lantern", firstRow(screen));
        assertTrue(screen.contains("  1 / 1"));

        // The Installed list is filtered by the same typed text, so only the file whose name
        // matches pocket is expected.
        Files.createDirectories(MODS);
        Files.createFile(MODS.resolve("pocket-lantern-1.0.jar"));
        Files.createFile(MODS.resolve("storage-2.0.jar"));
        click("Installed");
        screen = show();
        assertTrue(screen.contains("  pocket-lantern-1.0.jar"));
        assertFalse(screen.contains("  storage-2.0.jar"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"n01", "n02", "n03", "n04", "n05", "n06", "n07", "n08", "n09", "n10", "n11"})
    void onlyTheLatestRequestReachesTheList(String copy) throws Exception {
        open(copy);
        // This loopback socket accepts a connection but answers only when told, which holds the
        // older request open.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept fails after 10 seconds if the request never arrives.
            slow.setSoTimeout(10_000);
            System.setProperty("aerosync.modrinth.api", "http://127.0.0.1:" + slow.getLocalPort() + "/v2");
            // The > click sends its search to the silent socket and does not wait, because that
            // search cannot finish yet.
            assertTrue(Main.click(">", 1));
            try (Socket older = slow.accept()) {
                // The property is restored before Shaders is clicked, so the newer request goes to
                // the local catalog server and completes.
                System.setProperty("aerosync.modrinth.api", modrinth.baseUrl());
                click("Shaders");
                BufferedReader request = new BufferedReader(new InputStreamReader(older.getInputStream(), StandardCharsets.UTF_8));
                // Reads the request line and headers up to the blank line before answering.
                while (!request.readLine().isEmpty()) { }
                String body = "{\"hits\":[],\"total_hits\":0}";
                // Content-Length uses the character count, which equals the byte count because the
                // body is ASCII; this empty answer arrives after the shader list.
                older.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
                Main.waitForTasks();
            }
        } finally {
            System.setProperty("aerosync.modrinth.api", modrinth.baseUrl());
        }
        List<String> screen = show();
        // Three rows and 1 / 1 are the shader results; if the late empty answer had won, the list
        // would be empty.
        assertEquals(3, screen.stream().filter("  [Download] active"::equals).count(), screen.toString());
        assertTrue(screen.contains("  1 / 1"));
    }

    @Test
    void sortCyclesBackToDownloadsOnPageOne() throws InterruptedException {
        // The test starts on page 2 to show that a sort change returns to page 1.
        click(">");
        assertTrue(show().contains("  2 / 3"));
        click("Sort: Downloads");
        // The label names the order in use, and each click moves to the next of downloads,
        // relevance, updated and newest.
        assertTrue(show().containsAll(List.of("  [Sort: Relevance] active", "  1 / 3")));
        // Clicking the Relevance label switches to updated, which Sky Horses heads; the next click
        // gives newest, which Drift Menus heads.
        click("Sort: Relevance");
        assertEquals("Sky Horses", firstRow(show()));
        click("Sort: Updated");
        assertEquals("Drift Menus", firstRow(show()));
        click("Sort: Newest");
        // The fourth click wraps back to downloads, with the same first row as on opening.
        assertEquals("Swift Storage", firstRow(show()));
        assertTrue(show().contains("  [Sort: Downloads] active"));
    }

    @Test
    void pagerMovesByTwentyWhereAPageExists() throws InterruptedException {
        click(">");
        List<String> screen = show();
        assertEquals("Cinder Farming", firstRow(screen));
        assertTrue(screen.containsAll(List.of("  2 / 3", "  [<] active", "  [>] active")));
        click(">");
        screen = show();
        // Page 3 holds the last 5 of 45 hits.
        assertEquals(5, screen.stream().filter(line -> line.startsWith("  [Download]")).count());
        assertTrue(screen.containsAll(List.of("  3 / 3", "  [>] inactive")));
        // > is inactive on the last page, so this click changes nothing.
        click(">");
        assertTrue(show().contains("  3 / 3"));
        click("<");
        assertTrue(show().contains("  2 / 3"));
    }

    @Test
    void downloadSavesServedFileAndShowsInstalled() throws Exception {
        // The click does not wait, so the render sees the button while the download runs.
        assertTrue(Main.click("Download", 1));
        assertTrue(Main.render().contains("  [Downloading...] inactive\n"));
        Main.waitForTasks();
        List<String> screen = show();
        // Installed inactive means the screen switched to the Installed tab after the download.
        assertTrue(screen.contains("  [Installed] inactive"));
        assertTrue(screen.contains("  toast: Download complete | Swift Storage"));
        // The saved file must hold exactly the served bytes; Swift Storage is project MOD00001.
        assertEquals("stand-in file swift-storage-1.1.0.jar of project MOD00001\n", Files.readString(MODS.resolve("swift-storage-1.1.0.jar")));
    }

    @Test
    void failedDownloadShowsErrorAndButtonAgain() throws InterruptedException {
        Main.type("pocket lantern");
        // The sort click waits for tasks like every click here, so the search for the typed text
        // has finished before Download is clicked.
        click("Sort: Downloads");
        click("Download");
        List<String> screen = show();
        assertTrue(screen.contains("  toast: Download failed | Pocket Lantern"));
        assertTrue(screen.contains("  [Download] active"));
        // There is no mods folder at all, because the client creates it only after the file's
        // bytes arrive.
        assertFalse(Files.exists(MODS));
    }

    @Test
    void toastsTranslateTitleAndDetail() {
        // Called first so that the later takeShown list starts with the two toasts below.
        Minecraft.getInstance().getToastManager().takeShown();
        AeroToastUtils.showToast("aerosync.toast.download_success", "aerosync.toast.technical_detail", "Sodium");
        AeroToastUtils.showErrorToast("aerosync.toast.p2p_error", "aerosync.toast.technical_detail", "disk full");
        List<SystemToast> toasts = Minecraft.getInstance().getToastManager().takeShown();
        assertEquals("Download complete", toasts.get(0).getTitle().getString());
        assertEquals("Sodium", toasts.get(0).getMessage().getString());
        assertEquals(List.of(), toasts.get(0).getTitle().getStyles());
        assertEquals("File operation failed", toasts.get(1).getTitle().getString());
        assertEquals("disk full", toasts.get(1).getMessage().getString());
        assertEquals(List.of(ChatFormatting.RED), toasts.get(1).getTitle().getStyles());
    }

    @Test
    void installedTabShowsFilesGreenEnabledRedDisabled() throws Exception {
        // A subfolder of mods must not be listed, since only regular files count.
        Files.createDirectories(MODS.resolve("config"));
        Files.createFile(MODS.resolve("alpha.jar"));
        Files.createFile(MODS.resolve("beta.jar.disabled"));
        click("Installed");
        List<String> screen = show();
        assertTrue(screen.containsAll(List.of("  alpha.jar", "  [Disable] active", "  beta.jar.disabled", "  [Enable] active",
            "  [<] inactive", "  [>] inactive", "  [Sort: Downloads] inactive")), screen.toString());
        assertFalse(screen.contains("  config"));
        GuiGraphics graphics = new GuiGraphics();
        Minecraft.getInstance().screen.render(graphics, 0, 0, 0f);
        // These are opaque ARGB colours: 0xFF55FF55 is green for enabled files and 0xFFFF5555 red
        // for disabled ones.
        assertTrue(graphics.drawn.contains(new GuiGraphics.Drawn("alpha.jar", 0xFF55FF55, null)));
        assertTrue(graphics.drawn.contains(new GuiGraphics.Drawn("beta.jar.disabled", 0xFFFF5555, null)));
    }

    @Test
    void toggleRenamesFileAndFailureLeavesList() throws Exception {
        Files.createDirectories(MODS);
        Files.createFile(MODS.resolve("alpha.jar"));
        click("Installed");
        // The first row's Disable renames alpha.jar, and the list refreshes to the new name.
        click("Disable");
        assertTrue(Files.exists(MODS.resolve("alpha.jar.disabled")));
        assertTrue(show().containsAll(List.of("  alpha.jar.disabled", "  [Enable] active")));

        // Removing the file behind the row makes the next rename fail with NoSuchFileException,
        // whose message is the path, so the toast contains the name while the stale row stays.
        Files.delete(MODS.resolve("alpha.jar.disabled"));
        click("Enable");
        List<String> screen = show();
        assertTrue(screen.stream().anyMatch(line -> line.startsWith("  toast: File operation failed | ") && line.contains("alpha.jar.disabled")), screen.toString());
        assertTrue(screen.contains("  alpha.jar.disabled"));
    }

    @Test
    void deleteRemovesFileAndFailureLeavesList() throws Exception {
        Files.createDirectories(MODS);
        Files.createFile(MODS.resolve("alpha.jar"));
        Files.createFile(MODS.resolve("beta.jar"));
        click("Installed");
        // Rows are in name order, so the first Delete removes alpha.jar.
        click("Delete");
        assertFalse(Files.exists(MODS.resolve("alpha.jar")));
        assertFalse(show().contains("  alpha.jar"));

        // beta.jar is removed from disk outside the screen, so the next Delete fails and its row
        // stays.
        Files.delete(MODS.resolve("beta.jar"));
        click("Delete");
        List<String> screen = show();
        assertTrue(screen.stream().anyMatch(line -> line.startsWith("  toast: File operation failed | ")), screen.toString());
        assertTrue(screen.contains("  beta.jar"));
    }

    @Test
    void unreachableApiShowsEmptyList() throws InterruptedException {
        // Nothing is expected to listen on port 1, so the search fails and the screen must show
        // the empty state.
        System.setProperty("aerosync.modrinth.api", "http://127.0.0.1:1/v2");
        try {
            click("Resource Packs");
            List<String> screen = show();
            assertTrue(screen.contains("  Nothing here"));
            assertFalse(screen.contains("  [Download] active"));
        } finally {
            System.setProperty("aerosync.modrinth.api", modrinth.baseUrl());
        }
    }
}
