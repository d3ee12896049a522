/*
 * A client screen for browsing and managing mods, resource packs and shaders. In the browse tab it
 * pages through remote search results twenty at a time; in the installed tab it lists local files
 * with enable, disable and delete buttons. Each change of category, tab, sort, page or search text
 * resets or moves the page and calls refreshContent. That method clears the list, fetches data off
 * the client thread, then rebuilds the rows through minecraft.execute. The fields
 * selectedCategory, isInstalledTab, currentSort, currentPage and totalHits are the state read by
 * both the fetch and the button-enabling logic.
 */
package n06.aerosync.gui;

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
     * Screen restored when the back button is pressed.
     */
    private final Screen parent;
    private String selectedCategory = "mod"; // "mod", "resourcepack", "shader"
    private boolean isInstalledTab = false;
    /**
     * Sort key passed to the search call; cycleSort walks downloads, relevance, updated, newest
     * and back to downloads.
     */
    private String currentSort = "downloads";
    /**
     * Zero-based page index; each page holds 20 results, so index 2 starts at offset 40.
     */
    private int currentPage = 0;
    /**
     * Result count used for page limits: the server's total in the browse tab, the filtered row
     * count in the installed tab.
     */
    private int totalHits = 0;
    /**
     * True from the start of a refresh until its result is applied; while set, render shows the
     * loading text instead of the empty text.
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

    @Override
    protected void init() {
        // Layout runs top-down: category row at y 22, tab, search and sort row at 44, the list
        // from 68 to 32 pixels above the bottom, then the pagination row.
        int centerX = this.width / 2;
        int currentY = 22;

        // 1. Categories Tab Buttons
        this.categoryModBtn = Button.builder(Component.translatable("aerosync.tab.mods"), button -> selectCategory("mod"))
                .bounds(centerX - 155, currentY, 100, 18).build();
        this.categoryPackBtn = Button.builder(Component.translatable("aerosync.tab.resourcepacks"), button -> selectCategory("resourcepack"))
                .bounds(centerX - 50, currentY, 100, 18).build();
        this.categoryShaderBtn = Button.builder(Component.translatable("aerosync.tab.shaders"), button -> selectCategory("shader"))
                .bounds(centerX + 55, currentY, 100, 18).build();

        addRenderableWidget(categoryModBtn);
        addRenderableWidget(categoryPackBtn);
        addRenderableWidget(categoryShaderBtn);

        currentY += 22;

        // 2. Main Tabs + Search + Sort
        this.tabBrowseBtn = Button.builder(Component.translatable("aerosync.tab.browse"), button -> selectTab(false))
                .bounds(centerX - 155, currentY, 110, 18).build();
        this.tabInstalledBtn = Button.builder(Component.translatable("aerosync.tab.installed"), button -> selectTab(true))
                .bounds(centerX - 40, currentY, 110, 18).build();

        addRenderableWidget(tabBrowseBtn);
        addRenderableWidget(tabInstalledBtn);

        this.searchField = new EditBox(this.font, centerX + 75, currentY, 95, 18, Component.translatable("aerosync.button.search"));
        this.searchField.setMaxLength(128);
        this.searchField.setHint(Component.literal("Поиск..."));
        // Each keystroke resets to the first page and starts a new refresh, so rapid typing issues
        // many requests of which only the newest may fill the list.
        this.searchField.setResponder(text -> {
            this.currentPage = 0;
            refreshContent();
        });
        addRenderableWidget(searchField);

        this.sortButton = Button.builder(getSortButtonText(), button -> cycleSort())
                .bounds(centerX + 173, currentY, 80, 18).build();
        addRenderableWidget(sortButton);

        currentY += 24;

        // 3. List Widget for items
        int listBottom = this.height - 32;
        // With a screen height of 240 the list spans y 68 to 208, a height of 140, just under four
        // 36-pixel rows.
        int listHeight = listBottom - currentY;
        // 36 is the row height; ProjectEntry draws its three text lines at offsets 2, 14 and 24
        // within it.
        this.listWidget = new CatalogListWidget(this.minecraft, this.width, listHeight, currentY, 36);
        addRenderableWidget(listWidget);

        // 4. Pagination & Back Buttons
        int bottomY = this.height - 26;
        this.prevButton = Button.builder(Component.literal("<"), button -> changePage(-1))
                .bounds(centerX - 150, bottomY, 30, 20).build();
        this.nextButton = Button.builder(Component.literal(">"), button -> changePage(1))
                .bounds(centerX - 70, bottomY, 30, 20).build();
        addRenderableWidget(prevButton);
        addRenderableWidget(nextButton);

        addRenderableWidget(Button.builder(Component.translatable("aerosync.button.back"), button -> {
            if (this.minecraft != null) {
                this.minecraft.setScreen(this.parent);
            }
        }).bounds(centerX + 50, bottomY, 100, 20).build());

        // Called after every widget exists so the initial active states apply, then the first
        // fetch starts.
        updateCategoryAndTabButtons();
        refreshContent();
    }

    /**
     * Switching category returns to the first page, since the old page index may exceed the new
     * result count.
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

    private void cycleSort() {
        // Any value outside the chain, including newest, maps back to downloads, so the cycle
        // closes and an unexpected value recovers.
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

    private Component getSortButtonText() {
        String key = "aerosync.sort." + currentSort;
        // The sort name is resolved to plain text first and inserted as the argument of the outer
        // label translation.
        return Component.translatable("aerosync.button.sort", Component.translatable(key).getString());
    }

    private void updateCategoryAndTabButtons() {
        // The button for the current selection is made inactive so it reads as selected; each
        // check skips a button not yet created.
        if (categoryModBtn != null) categoryModBtn.active = !selectedCategory.equalsIgnoreCase("mod");
        if (categoryPackBtn != null) categoryPackBtn.active = !selectedCategory.equalsIgnoreCase("resourcepack");
        if (categoryShaderBtn != null) categoryShaderBtn.active = !selectedCategory.equalsIgnoreCase("shader");
        
        if (tabBrowseBtn != null) tabBrowseBtn.active = isInstalledTab;
        if (tabInstalledBtn != null) tabInstalledBtn.active = !isInstalledTab;

        // Sorting only applies to remote search, so it is disabled in the installed tab.
        if (sortButton != null) sortButton.active = !isInstalledTab;
        if (searchField != null) searchField.active = true; // search active in both modes, filters local list!
    }

    private void changePage(int delta) {
        int newPage = currentPage + delta;
        // Guards both ends: with totalHits 45, moving from index 1 to 2 passes since 40 < 45, but
        // from 2 to 3 fails since 60 is not below 45; a rejected move does nothing.
        if (newPage >= 0 && newPage * 20 < totalHits) {
            currentPage = newPage;
            refreshContent();
        }
    }

    private void refreshContent() {
        if (this.listWidget == null) return;
        // Old rows are dropped at once so stale entries don't show while the fetch runs.
        this.listWidget.clear();
        this.isLoading = true;
        // The number taken here is captured by the callbacks and compared with latestRequest when
        // they run.
        int request = ++latestRequest;

        // Inputs are copied into finals now, so later edits to the fields don't change what this
        // request fetches or filters.
        final String query = searchField != null ? searchField.getValue().trim() : "";
        final String category = selectedCategory;
        final String sort = currentSort;
        // A relative path, so it resolves against the process working directory.
        final Path gameDir = Path.of(".");

        if (isInstalledTab) {
            // The fetch runs on the common pool; the list is only touched inside minecraft.execute
            // on the client thread.
            CompletableFuture.supplyAsync(() -> ModrinthCatalogClient.getInstalled(category, gameDir))
                    .thenAcceptAsync(items -> {
                        if (this.minecraft != null) {
                            this.minecraft.execute(() -> {
                                if (request != latestRequest) return;
                                this.listWidget.clear();
                                for (ModrinthCatalogClient.LocalItem item : items) {
                                    // Filtering is a case-insensitive substring match on the file
                                    // name; a blank query keeps every item.
                                    if (query.isBlank() || item.filename().toLowerCase().contains(query.toLowerCase())) {
                                        this.listWidget.addLocalEntry(item);
                                    }
                                }
                                this.isLoading = false;
                                // totalHits counts the filtered rows, not the files on disk; the
                                // pagination buttons stay disabled in this tab anyway.
                                this.totalHits = this.listWidget.children().size();
                                updatePaginationButtons();
                            });
                        }
                    });
        } else {
            // Page index 2 asks for 20 items starting at offset 40.
            int offset = currentPage * 20;
            CompletableFuture.supplyAsync(() -> {
                try {
                    return ModrinthCatalogClient.search(query, category, sort, offset, 20);
                } catch (Exception e) {
                    // Any failure is logged and replaced by an empty result with zero hits, so the
                    // screen shows its empty status and both page buttons disable.
                    AeroSyncMod.LOGGER.error("Failed querying Modrinth API: {}", e.getMessage(), e);
                    return new ModrinthCatalogClient.SearchResult(List.of(), 0);
                }
            }).thenAcceptAsync(result -> {
                if (this.minecraft != null) {
                    this.minecraft.execute(() -> {
                        if (request != latestRequest) return;
                        this.listWidget.clear();
                        // totalHits comes from the server and can exceed the items on this page;
                        // it drives the next button and the page counter.
                        this.totalHits = result.totalHits();
                        for (ModrinthCatalogClient.ProjectItem project : result.items()) {
                            this.listWidget.addProjectEntry(project);
                        }
                        this.isLoading = false;
                        updatePaginationButtons();
                    });
                }
            });
        }
    }

    private void updatePaginationButtons() {
        // Both buttons are off in the installed tab; next needs a further page, e.g. index 1 with
        // 45 hits gives 40 < 45, so it is enabled.
        if (prevButton != null) prevButton.active = !isInstalledTab && currentPage > 0;
        if (nextButton != null) nextButton.active = !isInstalledTab && (currentPage + 1) * 20 < totalHits;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // super.render draws the background and all widgets first, so the text below lands on top.
        super.render(graphics, mouseX, mouseY, delta);

        int centerX = this.width / 2;
        // Draw centered title
        drawCenteredText(graphics, this.title, centerX, 6, 0xFFFFFF);

        // Loading text takes priority; the empty text only shows once a fetch has finished with no
        // rows.
        if (this.isLoading) {
            // Loading progress indicator text
            drawCenteredText(graphics, Component.translatable("aerosync.status.loading"), centerX, this.height / 2, 0xFFFF55);
        } else if (this.listWidget != null && this.listWidget.children().isEmpty()) {
            drawCenteredText(graphics, Component.translatable("aerosync.status.empty"), centerX, this.height / 2, 0xAAAAAA);
        }

        // Show current page indicator
        if (!isInstalledTab && totalHits > 0) {
            // Page count rounds up: 45 hits give ceil(2.25) = 3, shown as 1 / 3 on the first page.
            String pageInfo = (currentPage + 1) + " / " + (int) Math.ceil((double) totalHits / 20);
            // x centerX - 110 lies in the gap between the prev button, ending at centerX - 120,
            // and the next button, starting at centerX - 70.
            drawCenteredText(graphics, Component.literal(pageInfo), centerX - 110, this.height - 21, 0xDDDDDD);
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // Replaces the default background with a translucent dark fill over the whole screen; the
        // top byte C0 sets the opacity.
        graphics.fill(0, 0, this.width, this.height, 0xC0101010);
    }

    private void drawCenteredText(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        int width = this.font.width(text);
        // Subtracts half the text width to center it, drawing with a shadow.
        graphics.drawString(this.font, text, centerX - width / 2, y, color, true);
    }

    // Scrolling list of catalog entries
    private class CatalogListWidget extends ContainerObjectSelectionList<CatalogEntry> {
        public CatalogListWidget(Minecraft client, int width, int height, int y, int entryHeight) {
            super(client, width, height, y, entryHeight);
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
            // Row width is capped at 380 and kept 20 pixels narrower than the list on narrow
            // screens; entry buttons are placed from this width.
            return Math.min(380, this.width - 20);
        }
    }

    /**
     * Common base so one list can hold both remote project rows and local file rows.
     */
    private abstract class CatalogEntry extends ContainerObjectSelectionList.Entry<CatalogEntry> {
    }

    // A row entry showing a Modrinth item
    private class ProjectEntry extends CatalogEntry {
        private final ModrinthCatalogClient.ProjectItem project;
        private final Button downloadBtn;
        /**
         * Set while a download runs; together with the disabled button it stops a second click
         * from starting another download.
         */
        private boolean downloading = false;

        public ProjectEntry(ModrinthCatalogClient.ProjectItem project) {
            this.project = project;
            // Built at 0,0; render moves it to the row's current position every frame because rows
            // scroll.
            this.downloadBtn = Button.builder(Component.translatable("aerosync.button.download"), button -> triggerDownload())
                    .bounds(0, 0, 75, 18).build();
        }

        private void triggerDownload() {
            if (downloading) return;
            downloading = true;
            downloadBtn.active = false;
            downloadBtn.setMessage(Component.translatable("aerosync.button.downloading"));

            final Path gameDir = Path.of(".");
            CompletableFuture.supplyAsync(() -> {
                try {
                    // Any exception is treated the same as a false result.
                    return ModrinthCatalogClient.downloadProject(project.id(), project.projectType(), gameDir);
                } catch (Exception e) {
                    return false;
                }
            }).thenAcceptAsync(success -> {
                // The entry has no client field of its own, so the client instance is fetched here
                // to run the update on the client thread.
                Minecraft mc = Minecraft.getInstance();
                if (mc != null) {
                    mc.execute(() -> {
                        downloading = false;
                        // On success the button stays inactive with the installed label; only a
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
            // Returning the button here lets the list forward narration, and through children,
            // clicks and focus, to it.
            return List.of(downloadBtn);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(downloadBtn);
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Draw Project Title (Bold)
            Component titleText = Component.literal(project.title()).withStyle(ChatFormatting.BOLD);
            graphics.drawString(AeroContentCatalogScreen.this.font, titleText, left + 4, top + 2, 0xFFFFFFFF, true);

            // Draw truncated description
            String desc = project.description();
            // Descriptions over 60 characters become the first 57 plus three dots, so the
            // shortened text is exactly 60 characters long.
            if (desc.length() > 60) {
                desc = desc.substring(0, 57) + "...";
            }
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(desc), left + 4, top + 14, 0xFFAAAAAA, false);

            // Downloads & Author
            String meta = "by " + project.author() + " | 📥 " + project.downloads();
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(meta), left + 4, top + 24, 0xFF777777, false);

            // Draw Download Button on the right floating
            downloadBtn.setX(left + AeroContentCatalogScreen.this.listWidget.getRowWidth() - 80);
            downloadBtn.setY(top + 8);
            downloadBtn.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    // A row entry showing a local file
    private class LocalEntry extends CatalogEntry {
        private final ModrinthCatalogClient.LocalItem item;
        private final Button toggleBtn;
        private final Button deleteBtn;

        public LocalEntry(ModrinthCatalogClient.LocalItem item) {
            this.item = item;
            // The label is fixed at construction; after a toggle, refreshContent refetches the
            // installed items and rebuilds every row, so the label updates.
            Component toggleText = item.enabled() ? Component.translatable("aerosync.button.disable") : Component.translatable("aerosync.button.enable");
            this.toggleBtn = Button.builder(toggleText, button -> toggleItem())
                    .bounds(0, 0, 65, 18).build();
            this.deleteBtn = Button.builder(Component.translatable("aerosync.button.delete"), button -> deleteItem())
                    .bounds(0, 0, 55, 18).build();
        }

        private void toggleItem() {
            try {
                // If the toggle throws an IOException, an error toast shows its message and the
                // list is left unchanged.
                ModrinthCatalogClient.toggleLocalItem(item);
                refreshContent();
            } catch (IOException e) {
                AeroToastUtils.showErrorToast("aerosync.toast.p2p_error", "aerosync.toast.technical_detail", e.getMessage());
            }
        }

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
            // Green for enabled, red for disabled, in ARGB with full alpha.
            int color = item.enabled() ? 0xFF55FF55 : 0xFFFF5555;
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(item.filename()), left + 4, top + 4, color, true);
            
            String status = item.enabled() ? "[Активен]" : "[Отключён]";
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(status), left + 4, top + 18, 0xFF888888, false);

            // Position toggle and delete buttons on the right
            toggleBtn.setX(left + AeroContentCatalogScreen.this.listWidget.getRowWidth() - 128);
            toggleBtn.setY(top + 8);
            toggleBtn.render(graphics, mouseX, mouseY, partialTick);

            deleteBtn.setX(left + AeroContentCatalogScreen.this.listWidget.getRowWidth() - 58);
            deleteBtn.setY(top + 8);
            deleteBtn.render(graphics, mouseX, mouseY, partialTick);
        }
    }
}
