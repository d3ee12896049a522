/*
 * Screen that browses Modrinth projects of one content type (mods, resource packs or shaders) or
 * lists the files of that type already installed locally, and lets the user download, enable,
 * disable or delete them. `init` builds the controls, and every control follows the same pattern:
 * it changes a state field, resets the page to 0 and calls `refreshContent`. `refreshContent`
 * clears the list, fetches data on a background thread and hands the result back to the client
 * thread, where it replaces the list only if no newer refresh has started. Browse results come 20
 * per page, and `totalHits` drives the paging buttons and the page indicator. The row classes are
 * inner classes that share the screen's font and list widget, and after a local change they call
 * `refreshContent` to rebuild the list.
 */
package n11.aerosync.gui;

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
    /**
     * Screen shown again when Back is pressed; it may be null, which `setScreen` accepts.
     */
    private final Screen parent;
    private String selectedCategory = "mod"; // "mod", "resourcepack", "shader"
    private boolean isInstalledTab = false; // false: Browse Modrinth, true: Installed Local
    
    private String currentSort = "downloads"; // "downloads", "relevance", "newest", "updated"
    private int currentPage = 0;
    /**
     * In browse mode this is the total reported by the search result; in installed mode it is the
     * number of rows left after filtering.
     */
    private int totalHits = 0;
    /**
     * While set, `render` draws the loading message instead of the empty-list message.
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
     * Builds the layout from the current width and height, then applies the current category, tab
     * and sort to the buttons and starts a load. The state lives in fields rather than in the
     * widgets, so running this again rebuilds the widgets without losing the user's selections.
     */
    @Override
    protected void init() {
        int centerX = this.width / 2;

        // Row 1: Categories (centered)
        int row1Y = 22;
        // The three 100-wide category buttons start at -155, -50 and +55 from the centre, leaving
        // 5-pixel gaps and spanning -155 to +155.
        categoryModBtn = Button.builder(Component.translatable("aerosync.tab.mods"), btn -> selectCategory("mod"))
                .bounds(centerX - 155, row1Y, 100, 18).build();
        categoryPackBtn = Button.builder(Component.translatable("aerosync.tab.resourcepacks"), btn -> selectCategory("resourcepack"))
                .bounds(centerX - 50, row1Y, 100, 18).build();
        categoryShaderBtn = Button.builder(Component.translatable("aerosync.tab.shaders"), btn -> selectCategory("shader"))
                .bounds(centerX + 55, row1Y, 100, 18).build();

        this.addRenderableWidget(categoryModBtn);
        this.addRenderableWidget(categoryPackBtn);
        this.addRenderableWidget(categoryShaderBtn);

        // Row 2: Browse/Installed toggle + search + sort
        int row2Y = row1Y + 22;
        tabBrowseBtn = Button.builder(Component.translatable("aerosync.tab.browse"), btn -> selectTab(false))
                .bounds(centerX - 155, row2Y, 110, 18).build();
        tabInstalledBtn = Button.builder(Component.translatable("aerosync.tab.installed"), btn -> selectTab(true))
                .bounds(centerX - 40, row2Y, 110, 18).build();

        this.addRenderableWidget(tabBrowseBtn);
        this.addRenderableWidget(tabInstalledBtn);

        this.searchField = new EditBox(this.font, centerX + 75, row2Y, 95, 18, Component.translatable("aerosync.button.search"));
        this.searchField.setMaxLength(128);
        this.searchField.setHint(Component.literal("Поиск..."));
        // Each edit resets to page 0 and starts a full refresh. Fast typing therefore starts many
        // requests, and `latestRequest` lets only the last one fill the list.
        this.searchField.setResponder(text -> {
            this.currentPage = 0;
            refreshContent();
        });
        this.addRenderableWidget(this.searchField);

        this.sortButton = Button.builder(getSortButtonText(), btn -> cycleSort())
                .bounds(centerX + 173, row2Y, 80, 18).build();
        this.addRenderableWidget(this.sortButton);

        // Row 3: List Content
        int listTop = row2Y + 24;
        int listBottom = this.height - 32;
        // The list fills the space between the second row and the paging row, with rows 36 pixels
        // tall.
        this.listWidget = new CatalogListWidget(this.minecraft, this.width, listBottom - listTop, listTop, 36);
        this.addRenderableWidget(this.listWidget);

        // Row 4: Pagination controls + Back button
        int row4Y = this.height - 26;
        // Clicks on these buttons go through `changePage`, which checks the bounds again even
        // though `updatePaginationButtons` already disables them at the edges.
        this.prevButton = Button.builder(Component.literal("<"), btn -> changePage(-1)).bounds(centerX - 150, row4Y, 30, 20).build();
        this.nextButton = Button.builder(Component.literal(">"), btn -> changePage(1)).bounds(centerX - 70, row4Y, 30, 20).build();
        this.addRenderableWidget(this.prevButton);
        this.addRenderableWidget(this.nextButton);

        this.addRenderableWidget(Button.builder(Component.translatable("aerosync.button.back"), btn -> {
            if (this.minecraft != null) {
                this.minecraft.setScreen(parent);
            }
        }).bounds(centerX + 50, row4Y, 100, 20).build());

        // Runs before the first refresh so that the buttons reflect the state before any result
        // arrives.
        updateCategoryAndTabButtons();
        refreshContent();
    }

    /**
     * Any change of category invalidates the current page number, so paging restarts at 0.
     */
    private void selectCategory(String cat) {
        this.selectedCategory = cat;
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
     * Cycles downloads, relevance, updated, newest and back to downloads. Any value outside that
     * cycle falls to downloads.
     */
    private void cycleSort() {
        String nextSort = switch (currentSort) {
            case "downloads" -> "relevance";
            case "relevance" -> "updated";
            case "updated" -> "newest";
            default -> "downloads";
        };
        this.currentSort = nextSort;
        this.sortButton.setMessage(getSortButtonText());
        this.currentPage = 0;
        refreshContent();
    }

    /**
     * Resolves the sort name's translation to a plain string and inserts it as the argument of the
     * button's format key.
     */
    private Component getSortButtonText() {
        String translatedKey = "aerosync.sort." + currentSort;
        return Component.translatable("aerosync.button.sort", Component.translatable(translatedKey).getString());
    }

    /**
     * A disabled button marks the current choice, so only the other options can be clicked.
     * Sorting is disabled on the installed tab because local results are filtered, not sorted.
     * Null checks cover calls made before `init` has built the widgets.
     */
    private void updateCategoryAndTabButtons() {
        if (this.categoryModBtn != null) {
            this.categoryModBtn.active = !"mod".equalsIgnoreCase(selectedCategory);
        }
        if (this.categoryPackBtn != null) {
            this.categoryPackBtn.active = !"resourcepack".equalsIgnoreCase(selectedCategory);
        }
        if (this.categoryShaderBtn != null) {
            this.categoryShaderBtn.active = !"shader".equalsIgnoreCase(selectedCategory);
        }
        if (this.tabBrowseBtn != null) {
            this.tabBrowseBtn.active = isInstalledTab;
        }
        if (this.tabInstalledBtn != null) {
            this.tabInstalledBtn.active = !isInstalledTab;
        }
        if (this.sortButton != null) {
            this.sortButton.active = !isInstalledTab;
        }
        if (this.searchField != null) {
            this.searchField.active = true;
        }
    }

    /**
     * Moves only to a page whose first item index is below `totalHits`. With 45 hits, moving to
     * page 2 checks 40 < 45 and is allowed; moving to page 3 checks 60 < 45 and is refused.
     */
    private void changePage(int adj) {
        int newPage = this.currentPage + adj;
        if (newPage >= 0 && (newPage * 20) < this.totalHits) {
            this.currentPage = newPage;
            refreshContent();
        }
    }

    private void refreshContent() {
        // Does nothing until `init` has created the list.
        if (this.listWidget == null) return;
        // Clearing at once, together with `isLoading`, shows the loading message while the fetch
        // runs.
        this.listWidget.clear();
        this.isLoading = true;
        int request = ++latestRequest;

        // The query is read only here, when a refresh runs. Typing in the field starts one.
        String query = searchField != null ? searchField.getValue().trim() : "";
        // Game directory resolved relative to the process's working directory.
        Path gameDir = Path.of(".");

        if (isInstalledTab) {
            CompletableFuture.supplyAsync(() -> ModrinthCatalogClient.getInstalled(selectedCategory, gameDir))
                    .thenAcceptAsync(localList -> {
                        if (this.minecraft != null) {
                            // Results are applied on the client thread. The list is cleared again
                            // so this result replaces whatever an earlier overlapping request
                            // added; only the latest request's result is shown.
                            this.minecraft.execute(() -> {
                                if (request != latestRequest) return;
                                this.listWidget.clear();
                                for (var item : localList) {
                                    // Installed items are filtered on the client thread with a
                                    // case-insensitive substring match on the file name; a blank
                                    // query keeps every item.
                                    if (!query.isBlank() && !item.filename().toLowerCase().contains(query.toLowerCase())) {
                                        continue;
                                    }
                                    this.listWidget.addLocalEntry(item);
                                }
                                this.isLoading = false;
                                // Local results are not paged, so the total is simply the number
                                // of rows that passed the filter.
                                this.totalHits = this.listWidget.children().size();
                                updatePaginationButtons();
                            });
                        }
                    });
        } else {
            // Zero-based page times the page size of 20 gives the result offset; for example, page
            // 2 starts at offset 40.
            int offset = currentPage * 20;
            CompletableFuture.supplyAsync(() -> {
                try {
                    return ModrinthCatalogClient.search(query, selectedCategory, currentSort, offset, 20);
                } catch (Exception e) {
                    AeroSyncMod.LOGGER.error("Failed querying Modrinth API: {}", e.getMessage(), e);
                    return new ModrinthCatalogClient.SearchResult(List.of(), 0);
                }
            }).thenAcceptAsync(result -> {
                // Same pattern as the installed branch: the result is discarded if a newer request
                // has been numbered since, and otherwise it replaces the list contents.
                if (this.minecraft != null) {
                    this.minecraft.execute(() -> {
                        if (request != latestRequest) return;
                        this.listWidget.clear();
                        this.totalHits = result.totalHits();
                        for (var proj : result.items()) {
                            this.listWidget.addProjectEntry(proj);
                        }
                        this.isLoading = false;
                        updatePaginationButtons();
                    });
                }
            });
        }
    }

    /**
     * Paging is disabled on the installed tab. In browse mode, "next" is active only if the
     * following page's first index is below `totalHits`. For example, with 45 hits on page 1, 40 <
     * 45 enables it; on page 2, 60 < 45 disables it.
     */
    private void updatePaginationButtons() {
        if (prevButton != null) {
            prevButton.active = !isInstalledTab && currentPage > 0;
        }
        if (nextButton != null) {
            nextButton.active = !isInstalledTab && ((currentPage + 1) * 20) < totalHits;
        }
    }

    /**
     * Draws the widgets first, then overlays the title, the status text and the page indicator on
     * top of them.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.width / 2;
        drawCenteredText(guiGraphics, this.title, centerX, 6, 0xFFFFFF);

        if (isLoading) {
            drawCenteredText(guiGraphics, Component.translatable("aerosync.status.loading"), centerX, this.height / 2, 0xFFFF55);
        } else if (this.listWidget != null && this.listWidget.children().isEmpty()) {
            drawCenteredText(guiGraphics, Component.translatable("aerosync.status.empty"), centerX, this.height / 2, 0xAAAAAA);
        }

        // Render Page indicator
        if (!isInstalledTab && totalHits > 0) {
            // Page count is rounded up, so 45 hits give 3 pages. The indicator sits between the
            // "<" and ">" buttons.
            int totalPage = (int) Math.ceil(totalHits / 20.0);
            String pageInfo = (currentPage + 1) + " / " + totalPage;
            drawCenteredText(guiGraphics, Component.literal(pageInfo), centerX - 110, this.height - 21, 0xDDDDDD);
        }
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Replaces the default background with a translucent dark fill over the whole screen.
        guiGraphics.fill(0, 0, this.width, this.height, 0xC0101010);
    }

    /**
     * Centres by starting half the text width left of `centerX`: text 50 pixels wide at `centerX`
     * 200 starts at x 175. The text is drawn with a shadow.
     */
    private void drawCenteredText(GuiGraphics guiGraphics, Component text, int centerX, int y, int color) {
        int width = this.font.width(text);
        guiGraphics.drawString(this.font, text, centerX - width / 2, y, color, true);
    }

    // --- List Widget ---
    private class CatalogListWidget extends ContainerObjectSelectionList<CatalogEntry> {
        public CatalogListWidget(Minecraft minecraft, int width, int height, int y, int entryHeight) {
            super(minecraft, width, height, y, entryHeight);
        }

        public void clear() {
            this.clearEntries();
        }

        public void addProjectEntry(ModrinthCatalogClient.ProjectItem proj) {
            this.addEntry(new ProjectEntry(proj));
        }

        public void addLocalEntry(ModrinthCatalogClient.LocalItem local) {
            this.addEntry(new LocalEntry(local));
        }

        @Override
        public int getRowWidth() {
            // Rows are at most 380 pixels wide and narrower on small screens; a 300-pixel screen
            // gives 280. Entries use this width to right-align their buttons.
            return Math.min(380, this.width - 20);
        }
    }

    // --- Base Row Entry ---
    private abstract class CatalogEntry extends ContainerObjectSelectionList.Entry<CatalogEntry> {
    }

    // --- Modrinth Browse Entry ---
    private class ProjectEntry extends CatalogEntry {
        private final ModrinthCatalogClient.ProjectItem project;
        private final Button downloadBtn;
        private boolean downloading = false;

        public ProjectEntry(ModrinthCatalogClient.ProjectItem project) {
            this.project = project;
            this.downloadBtn = Button.builder(Component.translatable("aerosync.button.download"), btn -> triggerDownload())
                    .bounds(0, 0, 75, 18).build();
        }

        /**
         * The `downloading` flag ignores repeat clicks while a download is running. Any exception
         * from the download counts as a failure. The result is applied on the client thread:
         * success leaves the button disabled and labelled as installed, while failure re-enables
         * it so the user can retry.
         */
        private void triggerDownload() {
            if (downloading) return;
            this.downloading = true;
            this.downloadBtn.active = false;
            this.downloadBtn.setMessage(Component.translatable("aerosync.button.downloading"));

            Path gameDir = Path.of(".");
            CompletableFuture.supplyAsync(() -> {
                try {
                    return ModrinthCatalogClient.downloadProject(project.id(), project.projectType(), gameDir);
                } catch (Exception e) {
                    return false;
                }
            }).thenAcceptAsync(success -> {
                Minecraft mc = Minecraft.getInstance();
                if (mc != null) {
                    mc.execute(() -> {
                        this.downloading = false;
                        if (success) {
                            this.downloadBtn.setMessage(Component.translatable("aerosync.button.installed"));
                            AeroToastUtils.showToast("aerosync.toast.download_success", "aerosync.toast.technical_detail", project.title());
                        } else {
                            this.downloadBtn.active = true;
                            this.downloadBtn.setMessage(Component.translatable("aerosync.button.download"));
                            AeroToastUtils.showErrorToast("aerosync.toast.download_failed", "aerosync.toast.technical_detail", project.title());
                        }
                    });
                }
            });
        }

        /**
         * The download button is the row's only focusable and clickable child, so it is returned
         * for both narration and input.
         */
        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(this.downloadBtn);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(this.downloadBtn);
        }

        /**
         * Widgets inside list rows have no fixed position, so the button is moved to the row's
         * current coordinates on every frame before it is drawn.
         */
        @Override
        public void renderContent(GuiGraphics guiGraphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            int x = this.getX();
            int y = this.getY();

            // Title
            Component titleComp = Component.literal(project.title()).withStyle(ChatFormatting.BOLD);
            guiGraphics.drawString(font, titleComp, x + 4, y + 2, 0xFFFFFF, true);

            // Description
            String desc = project.description();
            // Long descriptions are cut to exactly 60 characters: 57 characters plus "...". A
            // 75-character description therefore shows its first 57 characters followed by the
            // ellipsis.
            if (desc.length() > 60) desc = desc.substring(0, 57) + "...";
            guiGraphics.drawString(font, Component.literal(desc), x + 4, y + 14, 0xAAAAAA, false);

            // Author & Downloads
            String meta = "by " + project.author() + " | 📥 " + project.downloads();
            guiGraphics.drawString(font, Component.literal(meta), x + 4, y + 24, 0x777777, false);

            // Position Download Button
            this.downloadBtn.setX(x + listWidget.getRowWidth() - 80);
            this.downloadBtn.setY(y + 8);
            this.downloadBtn.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    // --- Local Installed Entry ---
    private class LocalEntry extends CatalogEntry {
        private final ModrinthCatalogClient.LocalItem item;
        private final Button toggleBtn;
        private final Button deleteBtn;

        public LocalEntry(ModrinthCatalogClient.LocalItem item) {
            this.item = item;
            // The toggle label is fixed when the row is built, which is why a successful toggle
            // rebuilds the list instead of updating this row.
            Component toggleText = item.enabled() ? Component.translatable("aerosync.button.disable") : Component.translatable("aerosync.button.enable");
            this.toggleBtn = Button.builder(toggleText, btn -> toggleItem())
                    .bounds(0, 0, 65, 18).build();
            this.deleteBtn = Button.builder(Component.translatable("aerosync.button.delete"), btn -> deleteItem())
                    .bounds(0, 0, 55, 18).build();
        }

        /**
         * Runs on the client thread directly from the button callback. After the change,
         * `refreshContent` reloads the installed list, so this row is replaced by a new one. Only
         * `IOException` is reported through an error toast.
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
         * Same flow as the toggle: the file operation runs synchronously, the list is then
         * reloaded, and an `IOException` is shown as an error toast.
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
            return List.of(this.toggleBtn, this.deleteBtn);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(this.toggleBtn, this.deleteBtn);
        }

        @Override
        public void renderContent(GuiGraphics guiGraphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            int x = this.getX();
            int y = this.getY();

            int textColor = item.enabled() ? 0x55FF55 : 0xFF5555; // Green if enabled, red if disabled
            guiGraphics.drawString(font, Component.literal(item.filename()), x + 4, y + 4, textColor, true);

            // Status line under the file name, repeating the enabled state that the colour above
            // already shows.
            String status = item.enabled() ? "[Активен]" : "[Отключён]";
            guiGraphics.drawString(font, Component.literal(status), x + 4, y + 18, 0x888888, false);

            // Position Buttons
            this.toggleBtn.setX(x + listWidget.getRowWidth() - 128);
            this.toggleBtn.setY(y + 8);
            this.toggleBtn.render(guiGraphics, mouseX, mouseY, partialTick);

            this.deleteBtn.setX(x + listWidget.getRowWidth() - 58);
            this.deleteBtn.setY(y + 8);
            this.deleteBtn.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }
}
