/*
 * Shows a client screen that lists content of one category, either as Modrinth search results or
 * as items installed under the game directory, and lets the user download, enable, disable or
 * delete them. Category, tab, sort, search text and page are kept in screen fields; each change
 * resets the page where needed and calls refreshContent. refreshContent clears the list, runs the
 * lookup as a background task and hands the result back to the client thread through
 * minecraft.execute. Each lookup is numbered so that a slow, older lookup cannot overwrite a newer
 * one. List rows are inner classes that read the screen's font and list width while they draw.
 */
package n04.aerosync.gui;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import n01.aerosync.AeroSyncMod;
import n01.aerosync.modrinth.ModrinthCatalogClient;
import n01.aerosync.util.AeroToastUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AeroContentCatalogScreen extends Screen {
    private final Screen parent;
    
    /**
     * Passed as-is to ModrinthCatalogClient as the category, and compared case-insensitively when
     * choosing which category button to disable.
     */
    private String selectedCategory = "mod"; // "mod", "resourcepack", "shader"
    private boolean isInstalledTab = false; // true for installed, false for Modrinth search
    /**
     * Each press of the sort button moves to the next value in the order downloads, relevance,
     * updated, newest, then back to downloads.
     */
    private String currentSort = "downloads"; // "downloads", "relevance", "newest", "updated"
    private int currentPage = 0;
    /**
     * The search tab takes this count from the server result, while the installed tab counts the
     * rows it shows; pagination divides it by a fixed page size of 20.
     */
    private int totalHits = 0;
    /**
     * Set when a refresh starts and cleared only when its result is applied, so render shows the
     * loading text in the meantime.
     */
    private boolean isLoading = false;
    // Numbers each refresh; a result reaches the list only if no later refresh has started.
    private int latestRequest = 0;

    private EditBox searchField;
    private Button sortButton;
    private Button prevButton;
    private Button nextButton;
    private Button categoryModBtn;
    private Button categoryPackBtn;
    private Button categoryShaderBtn;
    private Button tabBrowseBtn;
    private Button tabInstalledBtn;

    private CatalogListWidget listWidget;

    public AeroContentCatalogScreen(Screen parent) {
        super(Component.translatable("aerosync.title.modrinth_catalog"));
        this.parent = parent;
    }

    /**
     * Runs each time the screen builds its widgets, including after a resize. The state fields
     * live outside this method, so the chosen category, tab, sort and page survive a rebuild,
     * while the new search box starts empty.
     */
    @Override
    protected void init() {
        int centerX = this.width / 2;
        int topY = 22;

        // 1. Category tabs (Mod, ResourcePack, Shader)
        categoryModBtn = Button.builder(Component.translatable("aerosync.tab.mods"), b -> selectCategory("mod"))
                .bounds(centerX - 155, topY, 100, 18).build();
        categoryPackBtn = Button.builder(Component.translatable("aerosync.tab.resourcepacks"), b -> selectCategory("resourcepack"))
                .bounds(centerX - 50, topY, 100, 18).build();
        categoryShaderBtn = Button.builder(Component.translatable("aerosync.tab.shaders"), b -> selectCategory("shader"))
                .bounds(centerX + 55, topY, 100, 18).build();

        this.addRenderableWidget(categoryModBtn);
        this.addRenderableWidget(categoryPackBtn);
        this.addRenderableWidget(categoryShaderBtn);

        // 2. Mode selection tabs (Browse Modrinth, Installed)
        topY += 22;
        tabBrowseBtn = Button.builder(Component.translatable("aerosync.tab.browse"), b -> selectTab(false))
                .bounds(centerX - 155, topY, 110, 18).build();
        tabInstalledBtn = Button.builder(Component.translatable("aerosync.tab.installed"), b -> selectTab(true))
                .bounds(centerX - 40, topY, 110, 18).build();

        this.addRenderableWidget(tabBrowseBtn);
        this.addRenderableWidget(tabInstalledBtn);

        // 3. Search field and sort mode
        searchField = new EditBox(this.font, centerX + 75, topY, 95, 18, Component.translatable("aerosync.button.search"));
        searchField.setMaxLength(128);
        searchField.setHint(Component.literal("Поиск..."));
        // Every edit restarts the lookup from page 0, so typing fires one request per keystroke;
        // the request counter drops all but the last result.
        searchField.setResponder(text -> {
            currentPage = 0;
            refreshContent();
        });
        this.addRenderableWidget(searchField);

        sortButton = Button.builder(getSortButtonText(), b -> cycleSort())
                .bounds(centerX + 173, topY, 80, 18).build();
        this.addRenderableWidget(sortButton);

        // 4. Main List area
        int listTopY = topY + 24;
        int listBottomY = this.height - 32;
        int listHeight = listBottomY - listTopY;
        // A row height of 36 fits the three text lines a project row draws at offsets 2, 14 and
        // 24.
        listWidget = new CatalogListWidget(this.minecraft, this.width, listHeight, listTopY, 36);
        this.addRenderableWidget(listWidget);

        // 5. Footer (Pagination)
        int footerY = this.height - 26;
        prevButton = Button.builder(Component.literal("<"), b -> changePage(-1))
                .bounds(centerX - 150, footerY, 30, 20).build();
        nextButton = Button.builder(Component.literal(">"), b -> changePage(1))
                .bounds(centerX - 70, footerY, 30, 20).build();
        this.addRenderableWidget(prevButton);
        this.addRenderableWidget(nextButton);

        // Exit button
        Button exitBtn = Button.builder(Component.translatable("aerosync.button.back"), b -> {
            if (this.minecraft != null) {
                this.minecraft.setScreen(this.parent);
            }
        }).bounds(centerX + 50, footerY, 100, 20).build();
        this.addRenderableWidget(exitBtn);

        // Runs after every widget exists, so the button states apply; refreshContent comes last
        // because it needs listWidget.
        updateCategoryAndTabButtons();
        refreshContent();
    }

    private void selectCategory(String category) {
        this.selectedCategory = category;
        this.currentPage = 0;
        updateCategoryAndTabButtons();
        refreshContent();
    }

    private void selectTab(boolean installed) {
        this.isInstalledTab = installed;
        this.currentPage = 0;
        updateCategoryAndTabButtons();
        refreshContent();
    }

    private void cycleSort() {
        // The default branch maps "newest", and any unexpected value, back to "downloads".
        this.currentSort = switch (this.currentSort) {
            case "downloads" -> "relevance";
            case "relevance" -> "updated";
            case "updated" -> "newest";
            default -> "downloads";
        };
        this.sortButton.setMessage(getSortButtonText());
        this.currentPage = 0;
        refreshContent();
    }

    private Component getSortButtonText() {
        String key = "aerosync.sort." + currentSort;
        // The sort name is resolved to plain text first and then inserted as the argument of the
        // button label.
        return Component.translatable("aerosync.button.sort", Component.translatable(key).getString());
    }

    private void updateCategoryAndTabButtons() {
        // The button for the current category is disabled, which marks it as selected; the null
        // checks let this run before init has built the widgets.
        if (categoryModBtn != null) categoryModBtn.active = !"mod".equalsIgnoreCase(selectedCategory);
        if (categoryPackBtn != null) categoryPackBtn.active = !"resourcepack".equalsIgnoreCase(selectedCategory);
        if (categoryShaderBtn != null) categoryShaderBtn.active = !"shader".equalsIgnoreCase(selectedCategory);
        if (tabBrowseBtn != null) tabBrowseBtn.active = isInstalledTab;
        if (tabInstalledBtn != null) tabInstalledBtn.active = !isInstalledTab;
        // Sorting is turned off on the installed tab because getInstalled takes no sort order.
        if (sortButton != null) sortButton.active = !isInstalledTab;
        if (searchField != null) searchField.active = true;
    }

    private void changePage(int dir) {
        int newPage = currentPage + dir;
        if (newPage < 0) return;
        // With 45 hits, pages 0 to 2 exist; moving to page 3 gives 60 >= 45 and returns. With 0
        // hits, no forward move is possible.
        if (newPage * 20 >= totalHits) return;
        this.currentPage = newPage;
        refreshContent();
    }

    private void refreshContent() {
        // Before init has created the list, there is nothing to fill, so nothing is requested.
        if (listWidget == null) return;
        listWidget.clear();
        isLoading = true;
        // This number is captured by the callbacks below and compared with latestRequest once the
        // result is back on the client thread.
        int request = ++latestRequest;

        // The query and offset are read here on the client thread and captured by the background
        // lambdas.
        String searchQuery = searchField != null ? searchField.getValue().trim() : "";
        Path gameDir = Path.of(".");

        if (isInstalledTab) {
            // No page offset is used on this tab: every installed item is fetched and filtered in
            // one pass.
            CompletableFuture.supplyAsync(() -> ModrinthCatalogClient.getInstalled(selectedCategory, gameDir))
                .thenAcceptAsync(installedItems -> {
                    if (this.minecraft != null) {
                        this.minecraft.execute(() -> {
                            // A newer refresh has started since this one, so its list must not be
                            // replaced.
                            if (request != latestRequest) return;
                            listWidget.clear();
                            for (var item : installedItems) {
                                // Filter by search query if typed
                                if (searchQuery.isBlank() || item.filename().toLowerCase().contains(searchQuery.toLowerCase())) {
                                    listWidget.addLocalEntry(item);
                                }
                            }
                            isLoading = false;
                            // Counting the filtered rows makes the empty-state text and the
                            // pagination test follow what is actually shown.
                            totalHits = listWidget.children().size();
                            updatePaginationButtons();
                        });
                    }
                });
        } else {
            // The page number becomes a result offset, for example page 2 gives offset 40 with a
            // limit of 20.
            int offset = currentPage * 20;
            CompletableFuture.supplyAsync(() -> {
                try {
                    return ModrinthCatalogClient.search(searchQuery, selectedCategory, currentSort, offset, 20);
                } catch (Exception e) {
                    // A failed query is logged and turned into an empty result with 0 hits, so the
                    // screen shows the empty text and both page buttons stay off.
                    AeroSyncMod.LOGGER.error("Failed querying Modrinth API: {}", e.getMessage(), e);
                    return new ModrinthCatalogClient.SearchResult(List.of(), 0);
                }
            }).thenAcceptAsync(searchResult -> {
                if (this.minecraft != null) {
                    this.minecraft.execute(() -> {
                        if (request != latestRequest) return;
                        listWidget.clear();
                        // The count comes from the server and drives the next button and the page
                        // counter.
                        this.totalHits = searchResult.totalHits();
                        for (var proj : searchResult.items()) {
                            listWidget.addProjectEntry(proj);
                        }
                        isLoading = false;
                        updatePaginationButtons();
                    });
                }
            });
        }
    }

    private void updatePaginationButtons() {
        if (prevButton != null) {
            // Paging only applies to Modrinth search, so both buttons stay off on the installed
            // tab.
            prevButton.active = !isInstalledTab && (currentPage > 0);
        }
        if (nextButton != null) {
            nextButton.active = !isInstalledTab && ((currentPage + 1) * 20 < totalHits);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        // Center headers
        int centerX = this.width / 2;
        drawCenteredText(graphics, this.title, centerX, 6, 0xFFFFFF);

        // Loading takes priority, so the empty text is not shown while the cleared list waits for
        // a result.
        if (isLoading) {
            drawCenteredText(graphics, Component.translatable("aerosync.status.loading"), centerX, this.height / 2, 0xFFFF55);
        } else if (listWidget != null && listWidget.children().isEmpty()) {
            drawCenteredText(graphics, Component.translatable("aerosync.status.empty"), centerX, this.height / 2, 0xAAAAAA);
        }

        // Pagination count text
        if (!isInstalledTab && totalHits > 0) {
            int curr = currentPage + 1;
            // Rounds up so that a partial last page counts: 45 hits gives ceil(2.25) = 3 and shows
            // "1 / 3".
            int max = (int) Math.ceil(totalHits / 20.0);
            String pageStr = curr + " / " + max;
            drawCenteredText(graphics, Component.literal(pageStr), centerX - 110, this.height - 21, 0xDDDDDD);
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // Replaces the default background with a fill over the whole screen whose alpha byte is
        // 0xC0.
        graphics.fill(0, 0, this.width, this.height, 0xC0101010);
    }

    private void drawCenteredText(GuiGraphics graphics, Component text, int x, int y, int color) {
        int width = this.font.width(text);
        // Subtracts half the measured width so the text is centered on x.
        graphics.drawString(this.font, text, x - width / 2, y, color, true);
    }

    private class CatalogListWidget extends ContainerObjectSelectionList<CatalogEntry> {
        public CatalogListWidget(Minecraft client, int width, int height, int y, int itemHeight) {
            super(client, width, height, y, itemHeight);
        }

        public void clear() {
            this.clearEntries();
        }

        public void addProjectEntry(ModrinthCatalogClient.ProjectItem item) {
            this.addEntry(new ProjectEntry(item));
        }

        public void addLocalEntry(ModrinthCatalogClient.LocalItem item) {
            this.addEntry(new LocalEntry(item));
        }

        @Override
        public int getRowWidth() {
            // Caps rows at 380 pixels, narrowing on small screens; a 300-pixel-wide screen gives
            // 280.
            return Math.min(380, this.width - 20);
        }
    }

    /**
     * Shared base so one list can hold both project rows and local rows.
     */
    private abstract class CatalogEntry extends ContainerObjectSelectionList.Entry<CatalogEntry> {}

    // Entry for Modrinth projects
    private class ProjectEntry extends CatalogEntry {
        private final ModrinthCatalogClient.ProjectItem project;
        private final Button downloadBtn;
        /**
         * Blocks repeat clicks while a download runs; it is cleared again once the result comes
         * back.
         */
        private boolean downloading = false;

        public ProjectEntry(ModrinthCatalogClient.ProjectItem project) {
            this.project = project;
            this.downloadBtn = Button.builder(Component.translatable("aerosync.button.download"), b -> triggerDownload())
                    .bounds(0, 0, 75, 18).build();
        }

        private void triggerDownload() {
            // Together with the disabled button, this keeps a second click from starting another
            // download of the same project.
            if (downloading) return;
            downloading = true;
            downloadBtn.active = false;
            downloadBtn.setMessage(Component.translatable("aerosync.button.downloading"));

            Path gameDir = Path.of(".");
            CompletableFuture.supplyAsync(() -> {
                try {
                    return ModrinthCatalogClient.downloadProject(project.id(), project.projectType(), gameDir);
                } catch (Exception e) {
                    // Any exception counts as a failed download, which then takes the failure
                    // branch below.
                    return false;
                }
            }).thenAcceptAsync(success -> {
                Minecraft client = Minecraft.getInstance();
                if (client != null) {
                    client.execute(() -> {
                        downloading = false;
                        // On success the button is left disabled with the installed label; only a
                        // failure re-enables it for another try.
                        if (success) {
                            downloadBtn.setMessage(Component.translatable("aerosync.button.installed"));
                            AeroToastUtils.showToast("aerosync.toast.download_success", "aerosync.toast.technical_detail", project.title());
                        } else {
                            downloadBtn.active = true;
                            downloadBtn.setMessage(Component.translatable("aerosync.button.download"));
                            AeroToastUtils.showErrorToast("aerosync.toast.download_failed", "aerosync.toast.technical_detail", project.title());
                        }
                    });
                }
            });
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            // Exposing the button through narratables and children lets the list pass narration
            // and mouse input to it.
            return List.of(downloadBtn);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(downloadBtn);
        }

        @Override
        public void render(GuiGraphics graphics, int index, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float delta) {
            // Title
            Component titleText = Component.literal(project.title()).withStyle(ChatFormatting.BOLD);
            graphics.drawString(AeroContentCatalogScreen.this.font, titleText, x + 4, y + 2, 0xFFFFFFFF, true);

            // Subtitle (Desc)
            String desc = project.description();
            // Long descriptions are cut to 57 characters plus "..." so the line stays at 60
            // characters.
            if (desc.length() > 60) desc = desc.substring(0, 57) + "...";
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(desc), x + 4, y + 14, 0xFFAAAAAA, false);

            // Metadata
            String meta = "by " + project.author() + " | 📥 " + project.downloads();
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(meta), x + 4, y + 24, 0xFF777777, false);

            // Download button
            downloadBtn.setX(x + AeroContentCatalogScreen.this.listWidget.getRowWidth() - 80);
            downloadBtn.setY(y + 8);
            downloadBtn.render(graphics, mouseX, mouseY, delta);
        }
    }

    // Entry for Installed Local items
    private class LocalEntry extends CatalogEntry {
        private final ModrinthCatalogClient.LocalItem item;
        private final Button toggleBtn;
        private final Button deleteBtn;

        public LocalEntry(ModrinthCatalogClient.LocalItem item) {
            this.item = item;
            Component toggleText = item.enabled() ? Component.translatable("aerosync.button.disable") : Component.translatable("aerosync.button.enable");
            this.toggleBtn = Button.builder(toggleText, b -> toggleItem())
                    .bounds(0, 0, 65, 18).build();
            this.deleteBtn = Button.builder(Component.translatable("aerosync.button.delete"), b -> deleteItem())
                    .bounds(0, 0, 55, 18).build();
        }

        private void toggleItem() {
            try {
                // The file change runs on the client thread, and the full refresh afterwards
                // rebuilds the row with the new enabled state and button label.
                ModrinthCatalogClient.toggleLocalItem(item);
                AeroContentCatalogScreen.this.refreshContent();
            } catch (IOException e) {
                // On failure the list is not refreshed, and the exception message is shown in an
                // error toast.
                AeroToastUtils.showErrorToast("aerosync.toast.p2p_error", "aerosync.toast.technical_detail", e.getMessage());
            }
        }

        private void deleteItem() {
            try {
                ModrinthCatalogClient.deleteLocalItem(item);
                AeroContentCatalogScreen.this.refreshContent();
            } catch (IOException e) {
                AeroToastUtils.showErrorToast("aerosync.toast.p2p_error", "aerosync.toast.technical_detail", e.getMessage());
            }
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(toggleBtn, deleteBtn);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(toggleBtn, deleteBtn);
        }

        @Override
        public void render(GuiGraphics graphics, int index, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float delta) {
            // Green marks an enabled item and red a disabled one; the state line below repeats
            // this as text.
            int textColor = item.enabled() ? 0xFF55FF55 : 0xFFFF5555;
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(item.filename()), x + 4, y + 4, textColor, true);

            String stateStr = item.enabled() ? "[Активен]" : "[Отключён]";
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(stateStr), x + 4, y + 18, 0xFF888888, false);

            // Buttons alignment
            toggleBtn.setX(x + AeroContentCatalogScreen.this.listWidget.getRowWidth() - 128);
            toggleBtn.setY(y + 8);
            toggleBtn.render(graphics, mouseX, mouseY, delta);

            deleteBtn.setX(x + AeroContentCatalogScreen.this.listWidget.getRowWidth() - 58);
            deleteBtn.setY(y + 8);
            deleteBtn.render(graphics, mouseX, mouseY, delta);
        }
    }
}
