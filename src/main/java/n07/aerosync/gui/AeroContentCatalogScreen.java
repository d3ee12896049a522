/*
 * Shows a screen for browsing catalog content from Modrinth page by page and for managing files
 * already installed locally. Category tabs, Browse/Installed tabs, the search box, the sort button
 * and the page arrows each change one piece of screen state and then call refreshContent. That
 * method runs the lookup on a background thread and hands the result back to the client thread,
 * where a request counter drops any result that a newer refresh has replaced. Rows in the list are
 * either remote projects with a download button or local files with enable/disable and delete
 * buttons. Local actions rebuild the list through the same refresh path.
 */
package n07.aerosync.gui;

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

/**
 * Modrinth catalog explorer.
 * Browses Modrinth content asynchronously with paging and sorting, and manages
 * locally installed items (enable/disable, delete).
 */
public class AeroContentCatalogScreen extends Screen {
    /**
     * Screen reopened by the back button.
     */
    private final Screen parent;

    /**
     * Category key passed to the catalog client; the buttons set it to "mod", "resourcepack" or
     * "shader".
     */
    private String selectedCategory = "mod";
    private boolean isInstalledTab = false;
    /**
     * Sort key sent with searches and used to build the sort button's translation key; cycleSort
     * walks it through downloads, relevance, updated, newest.
     */
    private String currentSort = "downloads";
    /**
     * Zero-based page index; with 20 results per page, page 2 asks for offset 40.
     */
    private int currentPage = 0;
    /**
     * Result count from the last search, or the number of shown rows on the Installed tab; the
     * paging checks compare against it.
     */
    private int totalHits = 0;
    /**
     * Set when a refresh starts and cleared when its result is applied, so render shows the
     * loading message in place of the empty message.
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

    /**
     * The title set here is drawn centred at the top by render.
     */
    public AeroContentCatalogScreen(Screen parent) {
        super(Component.translatable("aerosync.title.modrinth_catalog"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Widgets are laid out around the horizontal centre, so the category row spans centerX-155
        // to centerX+155 with 5-pixel gaps between its 100-wide buttons.
        int centerX = this.width / 2;
        int topY = 22;

        // Category selector tabs
        this.categoryModBtn = Button.builder(Component.translatable("aerosync.tab.mods"), b -> selectCategory("mod"))
                .bounds(centerX - 155, topY, 100, 18).build();
        this.categoryPackBtn = Button.builder(Component.translatable("aerosync.tab.resourcepacks"), b -> selectCategory("resourcepack"))
                .bounds(centerX - 50, topY, 100, 18).build();
        this.categoryShaderBtn = Button.builder(Component.translatable("aerosync.tab.shaders"), b -> selectCategory("shader"))
                .bounds(centerX + 55, topY, 100, 18).build();

        addRenderableWidget(categoryModBtn);
        addRenderableWidget(categoryPackBtn);
        addRenderableWidget(categoryShaderBtn);

        int modeY = topY + 22;

        // Action tabs (Browse / Installed)
        this.tabBrowseBtn = Button.builder(Component.translatable("aerosync.tab.browse"), b -> selectTab(false))
                .bounds(centerX - 155, modeY, 110, 18).build();
        this.tabInstalledBtn = Button.builder(Component.translatable("aerosync.tab.installed"), b -> selectTab(true))
                .bounds(centerX - 40, modeY, 110, 18).build();

        addRenderableWidget(tabBrowseBtn);
        addRenderableWidget(tabInstalledBtn);

        // Search input field
        this.searchField = new EditBox(this.font, centerX + 75, modeY, 95, 18, Component.translatable("aerosync.button.search"));
        // Every keystroke resets to the first page and starts a new refresh; the request counter
        // keeps results from earlier keystrokes off the list.
        this.searchField.setMaxLength(128);
        this.searchField.setHint(Component.literal("Поиск...")); // Placeholder hint in Cyrillic
        this.searchField.setResponder(text -> {
            this.currentPage = 0;
            refreshContent();
        });
        addRenderableWidget(searchField);

        this.sortButton = Button.builder(getSortButtonText(), b -> cycleSort())
                .bounds(centerX + 173, modeY, 80, 18).build();
        addRenderableWidget(sortButton);

        // List Widget
        int listTop = modeY + 24;
        int listBottom = this.height - 32;
        int listHeight = listBottom - listTop;
        // Arguments are client, width, height, top y and row height, in that order.
        this.listWidget = new CatalogListWidget(this.minecraft, this.width, listHeight, listTop, 36);
        addRenderableWidget(listWidget);

        // Pagination and footer navigation buttons
        int bottomY = this.height - 26;
        this.prevButton = Button.builder(Component.literal("<"), b -> changePage(-1))
                .bounds(centerX - 150, bottomY, 30, 20).build();
        this.nextButton = Button.builder(Component.literal(">"), b -> changePage(1))
                .bounds(centerX - 70, bottomY, 30, 20).build();

        addRenderableWidget(prevButton);
        addRenderableWidget(nextButton);

        addRenderableWidget(Button.builder(Component.translatable("aerosync.button.back"), b -> {
            if (minecraft != null) minecraft.setScreen(parent);
        }).bounds(centerX + 50, bottomY, 100, 20).build());

        // The state fields survive a rebuild of the widgets, so the same category, tab, sort and
        // page are loaded again here.
        updateCategoryAndTabButtons();
        refreshContent();
    }

    /**
     * Switching category always returns to the first page, since an old page index may not exist
     * in the new category.
     */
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

    /**
     * Any key outside the first three cases, including "newest", falls back to "downloads",
     * closing the cycle.
     */
    private void cycleSort() {
        String nextSort;
        switch (currentSort) {
            case "downloads": nextSort = "relevance"; break;
            case "relevance": nextSort = "updated"; break;
            case "updated": nextSort = "newest"; break;
            default: nextSort = "downloads"; break;
        }
        this.currentSort = nextSort;
        this.sortButton.setMessage(getSortButtonText());
        this.currentPage = 0;
        refreshContent();
    }

    private Component getSortButtonText() {
        String key = "aerosync.sort." + currentSort;
        // The sort label is resolved to a plain string first and then inserted into the button's
        // translated template.
        return Component.translatable("aerosync.button.sort", Component.translatable(key).getString());
    }

    /**
     * The button for the current choice is made inactive, so it looks selected and cannot be
     * pressed again; the null checks let this run before init has built the widgets.
     */
    private void updateCategoryAndTabButtons() {
        if (categoryModBtn != null) categoryModBtn.active = !"mod".equalsIgnoreCase(selectedCategory);
        if (categoryPackBtn != null) categoryPackBtn.active = !"resourcepack".equalsIgnoreCase(selectedCategory);
        if (categoryShaderBtn != null) categoryShaderBtn.active = !"shader".equalsIgnoreCase(selectedCategory);

        if (tabBrowseBtn != null) tabBrowseBtn.active = this.isInstalledTab;
        if (tabInstalledBtn != null) tabInstalledBtn.active = !this.isInstalledTab;

        // Sorting only affects remote searches, so it is switched off on the Installed tab.
        if (sortButton != null) sortButton.active = !this.isInstalledTab;
        // Keep searchField active even in 'Installed' mode to act as a filter
        if (searchField != null) searchField.active = true;
    }

    private void changePage(int delta) {
        int newPage = this.currentPage + delta;
        // A move is allowed only if the new page starts inside the results: with 45 hits, page 2
        // (offset 40) is valid but page 3 (offset 60) is not.
        if (newPage >= 0 && (newPage * 20 < totalHits)) {
            this.currentPage = newPage;
            refreshContent();
        }
    }

    private void refreshContent() {
        // Nothing can be shown before init creates the list, so an early call does nothing.
        if (listWidget == null) return;
        listWidget.clear();
        this.isLoading = true;
        // Each refresh takes a new number; callbacks compare it with latestRequest and give up if
        // a newer refresh has started since.
        int request = ++latestRequest;

        // The query is read now, on the client thread, so the background task uses the text typed
        // when the refresh began.
        String query = searchField != null ? searchField.getValue().trim() : "";
        Path currentMinecraftDir = Path.of(".");

        if (this.isInstalledTab) {
            // Asynchronously scan local storage
            CompletableFuture.supplyAsync(() -> ModrinthCatalogClient.getInstalled(selectedCategory, currentMinecraftDir))
                    .thenAcceptAsync(items -> {
                        if (minecraft != null) {
                            minecraft.execute(() -> {
                                if (request != latestRequest) return;
                                // Clears again so the list holds only this request's rows.
                                listWidget.clear();
                                for (ModrinthCatalogClient.LocalItem item : items) {
                                    // Case-insensitive substring match on the file name; a blank
                                    // query keeps every file, and the query "map" keeps
                                    // "MiniMap.jar".
                                    if (!query.isBlank() && !item.filename().toLowerCase().contains(query.toLowerCase())) {
                                        continue; // Simple in-tab local filtering
                                    }
                                    listWidget.addLocalEntry(item);
                                }
                                isLoading = false;
                                // On this tab the hit count is just the number of rows shown; the
                                // paging buttons stay off here anyway.
                                totalHits = listWidget.children().size();
                                updatePaginationButtons();
                            });
                        }
                    });
        } else {
            // Asynchronously query Modrinth Catalog
            final int offsetVal = currentPage * 20;
            CompletableFuture.supplyAsync(() -> {
                        try {
                            return ModrinthCatalogClient.search(query, selectedCategory, currentSort, offsetVal, 20);
                        } catch (Exception e) {
                            // A failed search is logged and turned into an empty result with zero
                            // hits, so the list shows the empty message and both page arrows turn
                            // off.
                            AeroSyncMod.LOGGER.error("Failed querying Modrinth API: {}", e.getMessage(), e);
                            return new ModrinthCatalogClient.SearchResult(List.of(), 0);
                        }
                    })
                    .thenAcceptAsync(result -> {
                        if (minecraft != null) {
                            minecraft.execute(() -> {
                                if (request != latestRequest) return;
                                listWidget.clear();
                                // totalHits is the catalog's full match count, not the size of
                                // this page, so the page arrows and footer can reach later pages.
                                totalHits = result.totalHits();
                                for (ModrinthCatalogClient.ProjectItem p : result.items()) {
                                    listWidget.addProjectEntry(p);
                                }
                                isLoading = false;
                                updatePaginationButtons();
                            });
                        }
                    });
        }
    }

    /**
     * Both arrows are disabled on the Installed tab; otherwise "next" needs the next page's offset
     * to be below the hit count, so with 45 hits it is active on pages 0 and 1 and inactive on
     * page 2.
     */
    private void updatePaginationButtons() {
        if (prevButton != null) {
            prevButton.active = !this.isInstalledTab && currentPage > 0;
        }
        if (nextButton != null) {
            nextButton.active = !this.isInstalledTab && ((currentPage + 1) * 20 < totalHits);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Status text is drawn after the widgets so it sits on top of the list.
        super.render(graphics, mouseX, mouseY, partialTick);
        int centerX = this.width / 2;

        // Draw Catalog Screen Header Title
        drawCenteredText(graphics, this.title, centerX, 6, 0xFFFFFF);

        if (isLoading) {
            drawCenteredText(graphics, Component.translatable("aerosync.status.loading"), centerX, this.height / 2, 0xFFFF55);
        } else if (listWidget != null && listWidget.children().isEmpty()) {
            drawCenteredText(graphics, Component.translatable("aerosync.status.empty"), centerX, this.height / 2, 0xAAAAAA);
        }

        // Pagination Footer Information
        if (!isInstalledTab && totalHits > 0) {
            // Page count rounds up: 45 hits over 20 per page gives 2.25, shown as "1 / 3" on the
            // first page.
            String pageInfo = (currentPage + 1) + " / " + (int) Math.ceil(totalHits / 20.0);
            drawCenteredText(graphics, Component.literal(pageInfo), centerX - 110, this.height - 21, 0xDDDDDD);
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Fills the whole screen with one dark, mostly opaque colour, whose top byte 0xC0 is the
        // alpha.
        graphics.fill(0, 0, this.width, this.height, 0xC0101010);
    }

    /**
     * Centres text on x by moving left by half its measured width, and draws it with a shadow.
     */
    private void drawCenteredText(GuiGraphics graphics, Component text, int x, int y, int color) {
        int width = this.font.width(text);
        graphics.drawString(this.font, text, x - width / 2, y, color, true);
    }

    /**
     * Custom scrollable selection list renderer containing entry representations.
     */
    private class CatalogListWidget extends ContainerObjectSelectionList<CatalogEntry> {
        /**
         * The arguments are passed straight to the list base class in the order init supplies
         * them.
         */
        public CatalogListWidget(Minecraft client, int width, int height, int y, int itemHeight) {
            super(client, width, height, y, itemHeight);
        }

        public void clear() {
            this.clearEntries();
        }

        public void addProjectEntry(ModrinthCatalogClient.ProjectItem project) {
            this.addEntry(new ProjectEntry(project));
        }

        public void addLocalEntry(ModrinthCatalogClient.LocalItem item) {
            this.addEntry(new LocalEntry(item));
        }

        /**
         * Rows are at most 380 pixels wide but keep a 20-pixel margin on narrow screens: with
         * width 300 the row width is 280.
         */
        @Override
        public int getRowWidth() {
            return Math.min(380, width - 20);
        }
    }

    /**
     * Base type for rows of the catalog list.
     */
    private abstract class CatalogEntry extends ContainerObjectSelectionList.Entry<CatalogEntry> {
    }

    /**
     * Entry representation for remote search project items.
     */
    private class ProjectEntry extends CatalogEntry {
        private final ModrinthCatalogClient.ProjectItem project;
        private final Button downloadBtn;
        private boolean downloading = false;

        /**
         * The button is built at 0,0 because render places it again every frame from the row's
         * position.
         */
        public ProjectEntry(ModrinthCatalogClient.ProjectItem project) {
            this.project = project;
            this.downloadBtn = Button.builder(Component.translatable("aerosync.button.download"), b -> triggerDownload())
                    .bounds(0, 0, 75, 18).build();
        }

        /**
         * The downloading flag and the disabled button together stop a second download from
         * starting while one is running.
         */
        private void triggerDownload() {
            if (downloading) return;
            downloading = true;
            this.downloadBtn.active = false;
            this.downloadBtn.setMessage(Component.translatable("aerosync.button.downloading"));

            Path currentMinecraftDir = Path.of(".");
            CompletableFuture.supplyAsync(() -> {
                        try {
                            // Any exception from the download is reported as a failure, the same
                            // as a false return.
                            return ModrinthCatalogClient.downloadProject(project.id(), project.projectType(), currentMinecraftDir);
                        } catch (Exception e) {
                            return false;
                        }
                    })
                    .thenAcceptAsync(success -> {
                        Minecraft client = Minecraft.getInstance();
                        if (client != null) {
                            // Button and toast updates are posted to the client thread, as the
                            // future finishes on a pool thread.
                            client.execute(() -> {
                                downloading = false;
                                if (success) {
                                    // After a success the button keeps its disabled state with the
                                    // installed label, so the same project cannot be downloaded
                                    // again from this row.
                                    this.downloadBtn.setMessage(Component.translatable("aerosync.button.installed"));
                                    AeroToastUtils.showToast("aerosync.toast.download_success", "aerosync.toast.technical_detail", project.title());
                                } else {
                                    // A failure puts the button back to its original label and
                                    // enables it, so the user can retry.
                                    this.downloadBtn.active = true;
                                    this.downloadBtn.setMessage(Component.translatable("aerosync.button.download"));
                                    AeroToastUtils.showErrorToast("aerosync.toast.download_failed", "aerosync.toast.technical_detail", project.title());
                                }
                            });
                        }
                    });
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(downloadBtn);
        }

        /**
         * Listing the button here lets the list pass clicks and focus on to it; narratables does
         * the same for narration.
         */
        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(downloadBtn);
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float partialTick) {
            Component titleComp = Component.literal(project.title()).withStyle(ChatFormatting.BOLD);
            graphics.drawString(font, titleComp, left + 4, top + 2, 0xFFFFFFFF, true);

            String desc = project.description();
            // Long descriptions are cut to 60 characters: a 61-character text keeps its first 57
            // characters plus "...".
            if (desc.length() > 60) desc = desc.substring(0, 57) + "...";
            graphics.drawString(font, Component.literal(desc), left + 4, top + 14, 0xFFAAAAAA, false);

            String metaInfo = "by " + project.author() + " | 📥 " + project.downloads();
            graphics.drawString(font, Component.literal(metaInfo), left + 4, top + 24, 0xFF777777, false);

            // Right-aligns the 75-wide button 5 pixels in from the end of the row, repositioned on
            // every frame since rows move while scrolling.
            downloadBtn.setX(left + listWidget.getRowWidth() - 80);
            downloadBtn.setY(top + 8);
            downloadBtn.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Entry representation for local installed items with immediate disable/enable toggle.
     */
    private class LocalEntry extends CatalogEntry {
        private final ModrinthCatalogClient.LocalItem item;
        private final Button toggleBtn;
        private final Button deleteBtn;

        public LocalEntry(ModrinthCatalogClient.LocalItem item) {
            this.item = item;
            // The toggle label reflects the state at the time the row was built; a successful
            // toggle rebuilds the row through refreshContent.
            Component btnText = item.enabled() ? Component.translatable("aerosync.button.disable") : Component.translatable("aerosync.button.enable");
            this.toggleBtn = Button.builder(btnText, b -> toggleItem())
                    .bounds(0, 0, 65, 18).build();
            this.deleteBtn = Button.builder(Component.translatable("aerosync.button.delete"), b -> deleteItem())
                    .bounds(0, 0, 55, 18).build();
        }

        /**
         * Runs on the thread handling the click; on success the whole list is reloaded so every
         * row shows the new file state, and on IOException the list is left as it was and a toast
         * shows the error message.
         */
        private void toggleItem() {
            try {
                ModrinthCatalogClient.toggleLocalItem(item);
                refreshContent();
            } catch (IOException e) {
                AeroToastUtils.showErrorToast("aerosync.toast.p2p_error", "aerosync.toast.technical_detail", e.getMessage());
            }
        }

        /**
         * Same flow as toggleItem: a successful delete reloads the list, and a failure leaves it
         * unchanged and shows a toast.
         */
        private void deleteItem() {
            try {
                ModrinthCatalogClient.deleteLocalItem(item);
                refreshContent();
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
        public void render(GuiGraphics graphics, int index, int top, int left, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Green marks enabled files and red marks disabled ones, and the status line beneath
            // the name repeats this as text.
            int nameColor = item.enabled() ? 0xFF55FF55 : 0xFFFF5555;
            graphics.drawString(font, Component.literal(item.filename()), left + 4, top + 4, nameColor, true);

            String status = item.enabled() ? "[Активен]" : "[Отключён]";
            graphics.drawString(font, Component.literal(status), left + 4, top + 18, 0xFF888888, false);

            // The toggle button (65 wide) ends at 63 from the row's right edge, leaving 5 pixels
            // before the 55-wide delete button, which ends 3 pixels from the edge.
            toggleBtn.setX(left + listWidget.getRowWidth() - 128);
            toggleBtn.setY(top + 8);
            toggleBtn.render(graphics, mouseX, mouseY, partialTick);

            deleteBtn.setX(left + listWidget.getRowWidth() - 58);
            deleteBtn.setY(top + 8);
            deleteBtn.render(graphics, mouseX, mouseY, partialTick);
        }
    }
}
