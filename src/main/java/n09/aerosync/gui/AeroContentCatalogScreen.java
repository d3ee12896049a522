/*
 * Builds a screen for browsing Modrinth search results or managing locally installed files, for
 * one of three content categories at a time. The category, tab, sort and paging buttons, and the
 * search box's responder, each change a state field and then call refreshContent. refreshContent
 * clears the list, numbers the request and loads data off the main thread. Results come back
 * through minecraft.execute and are dropped unless they belong to the newest request, so a slow
 * earlier query cannot overwrite a newer one. Each row carries its own buttons: project rows start
 * a download, and local rows toggle or delete a file and then refresh the list.
 */
package n09.aerosync.gui;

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
 * Native screen for searching and managing modrinth resources.
 * Features tabs for browsing (searching) and tracking local filesystem installations.
 */
public class AeroContentCatalogScreen extends Screen {
    private final Screen parent;

    /**
     * Category key passed to search and getInstalled; the category buttons set it to "mod",
     * "resourcepack" or "shader".
     */
    private String selectedCategory = "mod";
    private boolean isInstalledTab = false;
    /**
     * Sort key passed to search; cycleSort rotates it through four values, and it also forms the
     * translation key aerosync.sort.<value>.
     */
    private String currentSort = "downloads";
    /**
     * Zero-based page index with 20 results per page, so page 2 starts at offset 40.
     */
    private int currentPage = 0;
    /**
     * On the browse tab this is the total match count reported by search; on the installed tab it
     * is the number of rows left after filtering. It drives the paging limits and the page
     * counter.
     */
    private int totalHits = 0;
    /**
     * Set when refreshContent starts and cleared only when a current result lands; render shows
     * the loading text while it is true.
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
     * Keeps the parent so the Back button can return to it.
     */
    public AeroContentCatalogScreen(Screen parent) {
        super(Component.translatable("aerosync.title.modrinth_catalog"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        int topY = 22;

        // The three category buttons are 100 wide with 5-pixel gaps and together span centerX-155
        // to centerX+155.
        categoryModBtn = Button.builder(Component.translatable("aerosync.tab.mods"), b -> selectCategory("mod"))
                .bounds(centerX - 155, topY, 100, 18).build();
        categoryPackBtn = Button.builder(Component.translatable("aerosync.tab.resourcepacks"), b -> selectCategory("resourcepack"))
                .bounds(centerX - 50, topY, 100, 18).build();
        categoryShaderBtn = Button.builder(Component.translatable("aerosync.tab.shaders"), b -> selectCategory("shader"))
                .bounds(centerX + 55, topY, 100, 18).build();
        addRenderableWidget(categoryModBtn);
        addRenderableWidget(categoryPackBtn);
        addRenderableWidget(categoryShaderBtn);

        int modeY = topY + 22;
        tabBrowseBtn = Button.builder(Component.translatable("aerosync.tab.browse"), b -> selectTab(false))
                .bounds(centerX - 155, modeY, 110, 18).build();
        tabInstalledBtn = Button.builder(Component.translatable("aerosync.tab.installed"), b -> selectTab(true))
                .bounds(centerX - 40, modeY, 110, 18).build();
        addRenderableWidget(tabBrowseBtn);
        addRenderableWidget(tabInstalledBtn);

        searchField = new EditBox(this.font, centerX + 75, modeY, 95, 18, Component.translatable("aerosync.button.search"));
        searchField.setMaxLength(128);
        searchField.setHint(Component.literal("Поиск..."));
        // Every edit resets to the first page and refreshes, so each keystroke starts a new
        // request; latestRequest makes sure only the last reply is shown.
        searchField.setResponder(text -> {
            currentPage = 0;
            refreshContent();
        });
        addRenderableWidget(searchField);

        sortButton = Button.builder(getSortButtonText(), b -> cycleSort())
                .bounds(centerX + 173, modeY, 80, 18).build();
        addRenderableWidget(sortButton);

        // The list fills the space from below the mode row to 32 pixels above the bottom, leaving
        // room for paging and Back; each row is 36 pixels high.
        int listTop = modeY + 24;
        int listBottom = this.height - 32;
        int listHeight = listBottom - listTop;
        listWidget = new CatalogListWidget(this.minecraft, this.width, listHeight, listTop, 36);
        addRenderableWidget(listWidget);

        int bottomY = this.height - 26;
        prevButton = Button.builder(Component.literal("<"), b -> changePage(-1))
                .bounds(centerX - 150, bottomY, 30, 20).build();
        nextButton = Button.builder(Component.literal(">"), b -> changePage(1))
                .bounds(centerX - 70, bottomY, 30, 20).build();
        addRenderableWidget(prevButton);
        addRenderableWidget(nextButton);

        addRenderableWidget(Button.builder(Component.translatable("aerosync.button.back"), b -> {
            if (this.minecraft != null) {
                this.minecraft.setScreen(parent);
            }
        }).bounds(centerX + 50, bottomY, 100, 20).build());

        // Runs after all widgets exist, because updateCategoryAndTabButtons silently skips any
        // that are still null.
        updateCategoryAndTabButtons();
        refreshContent();
    }

    /**
     * The page resets to 0 because the old page index may not exist in the new category.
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
        // Order is downloads → relevance → updated → newest → downloads; any unknown value falls
        // back to downloads.
        currentSort = switch (currentSort) {
            case "downloads" -> "relevance";
            case "relevance" -> "updated";
            case "updated" -> "newest";
            default -> "downloads";
        };
        sortButton.setMessage(getSortButtonText());
        currentPage = 0;
        refreshContent();
    }

    private Component getSortButtonText() {
        String sortKey = "aerosync.sort." + currentSort;
        // Resolves the sort name to a plain string and passes it as the argument of the button
        // label.
        return Component.translatable("aerosync.button.sort", Component.translatable(sortKey).getString());
    }

    /**
     * The button for the current selection is made inactive, which marks it as chosen and avoids a
     * redundant reload. Sort is disabled on the installed tab because the local listing takes no
     * sort key.
     */
    private void updateCategoryAndTabButtons() {
        if (categoryModBtn != null) categoryModBtn.active = !"mod".equalsIgnoreCase(selectedCategory);
        if (categoryPackBtn != null) categoryPackBtn.active = !"resourcepack".equalsIgnoreCase(selectedCategory);
        if (categoryShaderBtn != null) categoryShaderBtn.active = !"shader".equalsIgnoreCase(selectedCategory);

        if (tabBrowseBtn != null) tabBrowseBtn.active = isInstalledTab;
        if (tabInstalledBtn != null) tabInstalledBtn.active = !isInstalledTab;

        if (sortButton != null) {
            sortButton.active = !isInstalledTab;
        }

        if (searchField != null) {
            searchField.active = true;
        }
    }

    /**
     * Accepts a move only if the new page starts below totalHits. For example, with 45 hits pages
     * 0, 1 and 2 are valid (offsets 0, 20, 40), while page 3 (offset 60) is rejected.
     */
    private void changePage(int delta) {
        int newPage = currentPage + delta;
        if (newPage >= 0 && newPage * 20 < totalHits) {
            currentPage = newPage;
            refreshContent();
        }
    }

    private void refreshContent() {
        // Returns early until init has created the list. Clearing the list and bumping
        // latestRequest first means rows from any older in-flight request are discarded when they
        // arrive.
        if (listWidget == null) return;

        listWidget.clear();
        isLoading = true;
        // Captured per call and compared with the field on the client thread when the result
        // arrives.
        int request = ++latestRequest;

        // The query is captured as a string here, so later edits do not change this request.
        String query = searchField != null ? searchField.getValue().trim() : "";
        Path gameDir = Path.of(".");

        if (isInstalledTab) {
            // Installed files are read on a pool thread, then filtered on the client thread by a
            // case-insensitive filename substring; a blank query keeps every file.
            CompletableFuture.supplyAsync(() -> ModrinthCatalogClient.getInstalled(selectedCategory, gameDir))
                    .thenAcceptAsync(items -> {
                        if (this.minecraft != null) {
                            // List changes run on the client thread through execute rather than on
                            // the pool thread.
                            this.minecraft.execute(() -> {
                                // A newer refresh has superseded this one, so the list and
                                // isLoading are left for that refresh to set.
                                if (request != latestRequest) return;
                                listWidget.clear();
                                for (ModrinthCatalogClient.LocalItem item : items) {
                                    if (!query.isBlank() && !item.filename().toLowerCase().contains(query.toLowerCase())) {
                                        continue;
                                    }
                                    listWidget.addLocalEntry(item);
                                }
                                isLoading = false;
                                // Counted after filtering; for example, 12 installed files of
                                // which 3 match gives 3.
                                totalHits = listWidget.children().size();
                                updatePaginationButtons();
                            });
                        }
                    });
        } else {
            // Offset comes from the page index at 20 per page, so page 1 gives offset 20.
            int offset = currentPage * 20;
            CompletableFuture.supplyAsync(() -> {
                try {
                    return ModrinthCatalogClient.search(query, selectedCategory, currentSort, offset, 20);
                } catch (Exception e) {
                    AeroSyncMod.LOGGER.error("Failed querying Modrinth API: {}", e.getMessage(), e);
                    return new ModrinthCatalogClient.SearchResult(List.of(), 0);
                }
            }).thenAcceptAsync(result -> {
                if (this.minecraft != null) {
                    this.minecraft.execute(() -> {
                        if (request != latestRequest) return;
                        listWidget.clear();
                        // totalHits is replaced before updatePaginationButtons reads it.
                        this.totalHits = result.totalHits();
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
     * Paging applies only to the browse tab. Next is enabled while the following page starts below
     * totalHits; for example, page 1 with 45 hits gives 2*20=40<45, so it is enabled.
     */
    private void updatePaginationButtons() {
        if (prevButton != null) {
            prevButton.active = !isInstalledTab && currentPage > 0;
        }
        if (nextButton != null) {
            nextButton.active = !isInstalledTab && (currentPage + 1) * 20 < totalHits;
        }
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // super draws the background and widgets first, so the title and status texts appear on
        // top.
        super.render(context, mouseX, mouseY, delta);

        int centerX = this.width / 2;
        drawCenteredText(context, this.title, centerX, 6, 0xFFFFFF);

        if (isLoading) {
            drawCenteredText(context, Component.translatable("aerosync.status.loading"), centerX, this.height / 2, 0xFFFF55);
        } else if (listWidget != null && listWidget.children().isEmpty()) {
            drawCenteredText(context, Component.translatable("aerosync.status.empty"), centerX, this.height / 2, 0xAAAAAA);
        }

        if (!isInstalledTab && totalHits > 0) {
            // The page count rounds up: 45 hits gives ceil(2.25)=3, shown as "1 / 3". It is drawn
            // at centerX-110, between the prev and next buttons.
            String pageTextStr = (currentPage + 1) + " / " + (int) Math.ceil(totalHits / 20.0);
            drawCenteredText(context, Component.literal(pageTextStr), centerX - 110, this.height - 21, 0xDDDDDD);
        }
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Replaces the default background with a translucent dark fill (alpha 0xC0) over the whole
        // screen.
        context.fill(0, 0, this.width, this.height, 0xC0101010);
    }

    private void drawCenteredText(GuiGraphics context, Component text, int centerX, int y, int color) {
        // Centers the text by subtracting half of its measured width from centerX, using integer
        // division.
        int w = this.font.width(text);
        context.drawString(this.font, text, centerX - w / 2, y, color, true);
    }

    /**
     * A thin wrapper that exposes the base list's protected clearEntries and addEntry to the
     * screen.
     */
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
            // Rows are at most 380 wide, narrowed to leave 20 pixels on small screens; entries
            // place their buttons relative to this width.
            return Math.min(380, this.width - 20);
        }
    }

    /**
     * A common base so one list can hold both project rows and local rows.
     */
    private abstract class CatalogEntry extends ContainerObjectSelectionList.Entry<CatalogEntry> {
    }

    /**
     * Download state lives in the entry, so the rows that a refresh creates start with a fresh
     * button.
     */
    private class ProjectEntry extends CatalogEntry {
        private final ModrinthCatalogClient.ProjectItem project;
        private final Button downloadBtn;
        private boolean downloading = false;

        public ProjectEntry(ModrinthCatalogClient.ProjectItem project) {
            this.project = project;
            this.downloadBtn = Button.builder(Component.translatable("aerosync.button.download"), b -> triggerDownload())
                    .bounds(0, 0, 75, 18).build();
        }

        private void triggerDownload() {
            // The downloading flag and the disabled button together allow only one download per
            // entry at a time.
            if (downloading) return;
            downloading = true;
            downloadBtn.active = false;
            downloadBtn.setMessage(Component.translatable("aerosync.button.downloading"));

            // The relative path "." resolves against the process working directory.
            Path gameDir = Path.of(".");
            CompletableFuture.supplyAsync(() -> {
                try {
                    return ModrinthCatalogClient.downloadProject(project.id(), project.projectType(), gameDir);
                } catch (Exception ignored) {
                    return false;
                }
            }).thenAcceptAsync(success -> {
                Minecraft client = Minecraft.getInstance();
                if (client != null) {
                    // Applied on the client thread. On success the button stays inactive with the
                    // installed label; on failure it is reactivated with its original text.
                    client.execute(() -> {
                        downloading = false;
                        if (success) {
                            downloadBtn.setMessage(Component.translatable("aerosync.button.installed"));
                            AeroToastUtils.showToast(
                                    "aerosync.toast.download_success",
                                    "aerosync.toast.technical_detail",
                                    project.title()
                            );
                        } else {
                            downloadBtn.active = true;
                            downloadBtn.setMessage(Component.translatable("aerosync.button.download"));
                            AeroToastUtils.showErrorToast(
                                    "aerosync.toast.download_failed",
                                    "aerosync.toast.technical_detail",
                                    project.title()
                            );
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
         * This list is what receives clicks for the row; the same button is also offered for
         * narration.
         */
        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(downloadBtn);
        }

        @Override
        public void renderContent(GuiGraphics context, int mouseX, int mouseY, boolean hovered, float delta) {
            int x = this.getX();
            int y = this.getY();

            Component title = Component.literal(project.title()).withStyle(ChatFormatting.BOLD);
            context.drawString(AeroContentCatalogScreen.this.font, title, x + 4, y + 2, 0xFFFFFF, true);

            String descStr = project.description();
            // Descriptions longer than 60 characters are cut to 57 characters plus "...", for 60
            // in total.
            if (descStr.length() > 60) descStr = descStr.substring(0, 57) + "...";
            context.drawString(AeroContentCatalogScreen.this.font, Component.literal(descStr), x + 4, y + 14, 0xAAAAAA, false);

            String metaStr = "by " + project.author() + " | 📥 " + project.downloads();
            context.drawString(AeroContentCatalogScreen.this.font, Component.literal(metaStr), x + 4, y + 24, 0x777777, false);

            // The button is repositioned every frame because row positions change with scrolling;
            // rowWidth-80 with a width of 75 leaves a 5-pixel margin.
            downloadBtn.setX(x + AeroContentCatalogScreen.this.listWidget.getRowWidth() - 80);
            downloadBtn.setY(y + 8);
            downloadBtn.render(context, mouseX, mouseY, delta);
        }
    }

    private class LocalEntry extends CatalogEntry {
        private final ModrinthCatalogClient.LocalItem item;
        private final Button toggleBtn;
        private final Button deleteBtn;

        public LocalEntry(ModrinthCatalogClient.LocalItem item) {
            this.item = item;
            // The label reflects the current state, so an enabled item offers disable and a
            // disabled item offers enable.
            Component btnTxt = item.enabled() ? Component.translatable("aerosync.button.disable") : Component.translatable("aerosync.button.enable");
            this.toggleBtn = Button.builder(btnTxt, b -> toggleItem())
                    .bounds(0, 0, 65, 18).build();
            this.deleteBtn = Button.builder(Component.translatable("aerosync.button.delete"), b -> deleteItem())
                    .bounds(0, 0, 55, 18).build();
        }

        private void toggleItem() {
            // Runs synchronously on the click; on success refreshContent reloads the list so the
            // row shows the new state, and an IOException becomes an error toast showing the
            // exception message.
            try {
                ModrinthCatalogClient.toggleLocalItem(item);
                AeroContentCatalogScreen.this.refreshContent();
            } catch (IOException e) {
                AeroToastUtils.showErrorToast(
                        "aerosync.toast.p2p_error",
                        "aerosync.toast.technical_detail",
                        e.getMessage()
                );
            }
        }

        private void deleteItem() {
            // Same flow as toggleItem: the delete runs synchronously on the click, a successful
            // delete is followed by a reload, and an IOException becomes an error toast.
            try {
                ModrinthCatalogClient.deleteLocalItem(item);
                AeroContentCatalogScreen.this.refreshContent();
            } catch (IOException e) {
                AeroToastUtils.showErrorToast(
                        "aerosync.toast.p2p_error",
                        "aerosync.toast.technical_detail",
                        e.getMessage()
                );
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
        public void renderContent(GuiGraphics context, int mouseX, int mouseY, boolean hovered, float delta) {
            int x = this.getX();
            int y = this.getY();

            // Green for enabled and red for disabled, and the filename is drawn in that color.
            int color = item.enabled() ? 0x55FF55 : 0xFF5555;
            context.drawString(AeroContentCatalogScreen.this.font, Component.literal(item.filename()), x + 4, y + 4, color, true);

            String statusStr = item.enabled() ? "[Активен]" : "[Отключён]";
            context.drawString(AeroContentCatalogScreen.this.font, Component.literal(statusStr), x + 4, y + 18, 0x888888, false);

            // Toggle sits at rowWidth-128 (65 wide, ending at -63) and delete at rowWidth-58 (55
            // wide, ending at -3), leaving a 5-pixel gap between them.
            toggleBtn.setX(x + AeroContentCatalogScreen.this.listWidget.getRowWidth() - 128);
            toggleBtn.setY(y + 8);
            toggleBtn.render(context, mouseX, mouseY, delta);

            deleteBtn.setX(x + AeroContentCatalogScreen.this.listWidget.getRowWidth() - 58);
            deleteBtn.setY(y + 8);
            deleteBtn.render(context, mouseX, mouseY, delta);
        }
    }
}
