/*
 * A game screen that lets the player browse remote catalog projects by category, or switch to a
 * list of installed local files they can enable, disable or delete. Each button handler changes
 * one piece of state (category, tab, sort or page) and then calls refreshContent. That method
 * clears the list, runs the lookup on a worker through CompletableFuture, and hands the result
 * back to the client thread with minecraft.execute, where a request counter drops outdated
 * results. Pages hold 20 items, and totalHits drives both the pager buttons and the page
 * indicator. The row classes are inner classes that reuse the screen's font, listWidget and
 * refreshContent.
 */
package n05.aerosync.gui;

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
     * Passed unchanged to both the search and the installed-files lookup;
     * updateCategoryAndTabButtons disables whichever category button matches it.
     */
    private String selectedCategory = "mod"; // "mod", "shader", "resourcepack"
    private boolean isInstalledTab = false;
    /**
     * Cycles downloads, relevance, updated, newest, and also forms the translation key
     * "aerosync.sort.<value>" shown on the sort button.
     */
    private String currentSort = "downloads";
    private int currentPage = 0;
    /**
     * In browse mode this is the total the search reports; on the installed tab it is the number
     * of rows left after local filtering. Together with the page size of 20 it decides whether
     * next is allowed.
     */
    private int totalHits = 0;
    /**
     * Set true when a refresh starts and false when the matching result is applied; render shows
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

    public AeroContentCatalogScreen(Screen parent) {
        super(Component.translatable("aerosync.title.modrinth_catalog"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        int topY = 22;
        
        // 1. Category Switch buttons (Mods, Resourcepacks, Shaders)
        this.categoryModBtn = Button.builder(Component.translatable("aerosync.tab.mods"), b -> selectCategory("mod"))
                .bounds(centerX - 155, topY, 100, 18).build();
                
        // Three 100-wide buttons at -155, -50 and +55 from the center leave 5-pixel gaps and span
        // 310 pixels centered on the screen.
        this.categoryPackBtn = Button.builder(Component.translatable("aerosync.tab.resourcepacks"), b -> selectCategory("resourcepack"))
                .bounds(centerX - 50, topY, 100, 18).build();
                
        this.categoryShaderBtn = Button.builder(Component.translatable("aerosync.tab.shaders"), b -> selectCategory("shader"))
                .bounds(centerX + 55, topY, 100, 18).build();
                
        this.addRenderableWidget(categoryModBtn);
        this.addRenderableWidget(categoryPackBtn);
        this.addRenderableWidget(categoryShaderBtn);
        
        // 2. Browse / Installed Tab selector & sorting
        int modeY = topY + 22;
        this.tabBrowseBtn = Button.builder(Component.translatable("aerosync.tab.browse"), b -> selectTab(false))
                .bounds(centerX - 155, modeY, 110, 18).build();
                
        this.tabInstalledBtn = Button.builder(Component.translatable("aerosync.tab.installed"), b -> selectTab(true))
                .bounds(centerX - 40, modeY, 110, 18).build();
                
        this.addRenderableWidget(tabBrowseBtn);
        this.addRenderableWidget(tabInstalledBtn);
        
        // Search Input field
        this.searchField = new EditBox(this.font, centerX + 75, modeY, 95, 18, Component.translatable("aerosync.button.search"));
        this.searchField.setMaxLength(128);
        this.searchField.setHint(Component.literal("Поиск..."));
        // Fires on every text change, so each keystroke resets to the first page and starts a new
        // refresh; the request counter makes only the last keystroke's result reach the list.
        this.searchField.setResponder(text -> {
            this.currentPage = 0;
            refreshContent();
        });
        this.addRenderableWidget(searchField);
        
        // Sort Filter button
        this.sortButton = Button.builder(getSortButtonText(), b -> cycleSort())
                .bounds(centerX + 173, modeY, 80, 18).build();
        this.addRenderableWidget(sortButton);
        
        // 3. Scrollable list widget
        int listTop = modeY + 24;
        int listBottom = this.height - 32;
        int listHeight = listBottom - listTop;
        // The list fills the space between the controls and the bottom bar, with 36-pixel rows.
        // For example, height 240 gives modeY 44, listTop 68, listBottom 208 and a list 140 pixels
        // tall.
        this.listWidget = new CatalogListWidget(this.minecraft, this.width, listHeight, listTop, 36);
        this.addRenderableWidget(listWidget);
        
        // 4. Navigation pagination buttons and back
        int bottomY = this.height - 26;
        
        this.prevButton = Button.builder(Component.literal("<"), b -> changePage(-1))
                .bounds(centerX - 150, bottomY, 30, 20).build();
        this.nextButton = Button.builder(Component.literal(">"), b -> changePage(1))
                .bounds(centerX - 70, bottomY, 30, 20).build();
                
        this.addRenderableWidget(prevButton);
        this.addRenderableWidget(nextButton);
        
        this.addRenderableWidget(Button.builder(Component.translatable("aerosync.button.back"), b -> {
            if (this.minecraft != null) {
                this.minecraft.setScreen(this.parent);
            }
        }).bounds(centerX + 50, bottomY, 100, 20).build());
        
        // Initialize selections
        updateCategoryAndTabButtons();
        // Button states are set before the first fetch so the initial category and tab already
        // appear selected.
        refreshContent();
    }
    
    /**
     * The page is reset because an offset valid for the old category may lie past the end of the
     * new result set.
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
        // Any value not in the cycle falls back to downloads, so the sort always returns to a
        // known key. For example, "newest" hits the default branch and becomes "downloads".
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
        // The sort name is translated to plain text first and then inserted as the argument of the
        // outer "aerosync.button.sort" format.
        return Component.translatable("aerosync.button.sort", Component.translatable(sortKey).getString());
    }
    
    /**
     * The button for the current choice is made inactive so it reads as selected. The null checks
     * let this run before init has built the widgets.
     */
    private void updateCategoryAndTabButtons() {
        if (this.categoryModBtn != null) this.categoryModBtn.active = !"mod".equalsIgnoreCase(selectedCategory);
        if (this.categoryPackBtn != null) this.categoryPackBtn.active = !"resourcepack".equalsIgnoreCase(selectedCategory);
        if (this.categoryShaderBtn != null) this.categoryShaderBtn.active = !"shader".equalsIgnoreCase(selectedCategory);
        
        // Browse can be clicked only while the installed tab is shown, and installed only while
        // browsing.
        if (this.tabBrowseBtn != null) this.tabBrowseBtn.active = isInstalledTab;
        if (this.tabInstalledBtn != null) this.tabInstalledBtn.active = !isInstalledTab;
        
        // The installed lookup takes no sort argument, so sorting is turned off on that tab.
        if (this.sortButton != null) this.sortButton.active = !isInstalledTab;
        if (this.searchField != null) this.searchField.active = true;
    }
    
    /**
     * A move is accepted only if the new page starts inside the result range. With totalHits 45,
     * pages 0 to 2 are valid; from page 2, delta +1 gives 3 * 20 = 60, which is not below 45, so
     * nothing happens.
     */
    private void changePage(int delta) {
        int newPage = currentPage + delta;
        if (newPage >= 0 && newPage * 20 < totalHits) {
            currentPage = newPage;
            refreshContent();
        }
    }
    
    private void refreshContent() {
        if (this.listWidget == null) return;
        // Clearing at once removes the old rows while the new request is in flight.
        this.listWidget.clear();
        this.isLoading = true;
        // Each refresh captures its own number; callbacks compare it with latestRequest on the
        // client thread, so an older, slower reply cannot overwrite a newer one.
        int request = ++latestRequest;
        
        // The query is read and trimmed now, so typing after the request starts does not change
        // what this request filters on.
        String query = (searchField != null) ? searchField.getValue().trim() : "";
        // Files are looked up relative to the process working directory.
        Path gameDir = Path.of(".");
        
        // The installed tab loads the whole list in one go and filters it here, so it has no
        // paging.
        if (isInstalledTab) {
            CompletableFuture.supplyAsync(() -> ModrinthCatalogClient.getInstalled(selectedCategory, gameDir))
                    .thenAcceptAsync(items -> {
                        if (minecraft != null) {
                            // thenAcceptAsync runs on the common pool; execute moves the list
                            // update onto the client thread, where widgets may be changed.
                            minecraft.execute(() -> {
                                // Results from a superseded refresh are dropped here.
                                if (request != latestRequest) return;
                                listWidget.clear();
                                // Rows are kept only when the filename contains the query,
                                // compared case-insensitively. A blank query keeps every row.
                                for (ModrinthCatalogClient.LocalItem item : items) {
                                    // Filter search locally if provided
                                    if (!query.isBlank() && !item.filename().toLowerCase().contains(query.toLowerCase())) {
                                        continue;
                                    }
                                    listWidget.addLocalEntry(item);
                                }
                                isLoading = false;
                                // The count of shown rows is stored so the empty state and totals
                                // agree; the pager stays disabled on this tab anyway.
                                totalHits = listWidget.children().size();
                                updatePaginationButtons();
                            });
                        }
                    });
        } else {
            // The offset follows the page size of 20 used by changePage, updatePaginationButtons
            // and render; for example, page 2 asks for items 40 to 59.
            int offset = currentPage * 20;
            CompletableFuture.supplyAsync(() -> {
                try {
                    return ModrinthCatalogClient.search(query, selectedCategory, currentSort, offset, 20);
                } catch (Exception e) {
                    // On any failure the error is logged and an empty result with zero hits is
                    // returned. The screen then leaves the loading state and shows the empty
                    // message instead of failing.
                    AeroSyncMod.LOGGER.error("Failed querying Modrinth API: {}", e.getMessage(), e);
                    return new ModrinthCatalogClient.SearchResult(List.of(), 0);
                }
            }).thenAcceptAsync(result -> {
                if (minecraft != null) {
                    minecraft.execute(() -> {
                        if (request != latestRequest) return;
                        listWidget.clear();
                        // The reported total, not the number of rows on this page, is what enables
                        // the next button.
                        this.totalHits = result.totalHits();
                        for (ModrinthCatalogClient.ProjectItem item : result.items()) {
                            listWidget.addProjectEntry(item);
                        }
                        isLoading = false;
                        updatePaginationButtons();
                    });
                }
            });
        }
    }
    
    private void updatePaginationButtons() {
        // With totalHits 45, page 1 enables next because 2 * 20 = 40 is below 45, while page 2
        // disables it because 60 is not.
        if (prevButton != null) prevButton.active = !isInstalledTab && currentPage > 0;
        if (nextButton != null) nextButton.active = !isInstalledTab && ((currentPage + 1) * 20 < totalHits);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // Widgets are drawn first, so the title and status text are painted over them.
        super.render(guiGraphics, mouseX, mouseY, partialTicks);
        
        int centerX = this.width / 2;
        
        // Draw main screen title
        drawCenteredText(guiGraphics, this.title, centerX, 6, 0xFFFFFF);
        
        // Draw loading placeholder or empty text
        if (isLoading) {
            // The empty message is shown only once loading has finished and no rows arrived.
            drawCenteredText(guiGraphics, Component.translatable("aerosync.status.loading"), centerX, this.height / 2, 0xFFFF55);
        } else if (listWidget != null && listWidget.children().isEmpty()) {
            drawCenteredText(guiGraphics, Component.translatable("aerosync.status.empty"), centerX, this.height / 2, 0xAAAAAA);
        }
        
        // Draw paging indicator text
        if (!isInstalledTab && totalHits > 0) {
            // The page count is rounded up. For example, totalHits 45 gives ceil(2.25) = 3, so the
            // first page reads "1 / 3".
            String pageInfo = (currentPage + 1) + " / " + (int) Math.ceil(totalHits / 20.0);
            drawCenteredText(guiGraphics, Component.literal(pageInfo), centerX - 110, this.height - 21, 0xDDDDDD);
        }
    }
    
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // A single semi-transparent dark ARGB fill replaces the default screen background.
        guiGraphics.fill(0, 0, this.width, this.height, 0xC0101010);
    }
    
    private void drawCenteredText(GuiGraphics guiGraphics, Component text, int x, int y, int color) {
        // Half the text width is subtracted from x so the string is centered on x; integer
        // division can shift it left by one pixel.
        int textWidth = this.font.width(text);
        guiGraphics.drawString(this.font, text, x - (textWidth / 2), y, color, true);
    }

    // -------------------------------------------------------------------------
    // CUSTOM LIST WIDGET STRUCTURE
    // -------------------------------------------------------------------------

    private class CatalogListWidget extends ContainerObjectSelectionList<CatalogEntry> {
        public CatalogListWidget(Minecraft minecraft, int width, int height, int top, int itemHeight) {
            super(minecraft, width, height, top, itemHeight);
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
            // Rows are at most 380 pixels wide and keep a 10-pixel margin on each side in narrow
            // windows. The row buttons are placed from this width.
            return Math.min(380, this.width - 20);
        }
    }

    /**
     * A shared base type lets one list hold both remote project rows and local file rows.
     */
    private abstract class CatalogEntry extends ContainerObjectSelectionList.Entry<CatalogEntry> {
    }

    private class ProjectEntry extends CatalogEntry {
        private final ModrinthCatalogClient.ProjectItem project;
        private final Button downloadBtn;
        /**
         * Blocks a second download from the same row while one is running.
         */
        private boolean downloading = false;

        public ProjectEntry(ModrinthCatalogClient.ProjectItem project) {
            this.project = project;
            this.downloadBtn = Button.builder(Component.translatable("aerosync.button.download"), b -> triggerDownload())
                    .bounds(0, 0, 75, 18).build();
        }

        /**
         * The button is disabled and relabeled before the async download starts. On success it
         * stays disabled with the installed label; on failure it is re-enabled with its original
         * label. Each outcome shows a toast with the project title.
         */
        private void triggerDownload() {
            if (downloading) return;
            downloading = true;
            downloadBtn.active = false;
            downloadBtn.setMessage(Component.translatable("aerosync.button.downloading"));
            
            Path gameDir = Path.of(".");
            CompletableFuture.supplyAsync(() -> {
                try {
                    return ModrinthCatalogClient.downloadProject(project.id(), project.projectType(), gameDir);
                } catch (Exception e) {
                    // Any exception is turned into false, which takes the failure branch below.
                    return false;
                }
            }).thenAcceptAsync(success -> {
                // The client instance is fetched through the static accessor here rather than
                // through the screen's field.
                Minecraft mc = Minecraft.getInstance();
                if (mc != null) {
                    mc.execute(() -> {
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
            // Exposing the button as a child lets the list route clicks, focus and narration to
            // it.
            return List.of(downloadBtn);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(downloadBtn);
        }

        @Override
        public void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height, 
                           int mouseX, int mouseY, boolean hovered, float partialTick) {
            
            // Draw title and details
            Component titleText = Component.literal(project.title()).withStyle(ChatFormatting.BOLD);
            guiGraphics.drawString(font, titleText, left + 4, top + 2, 0xFFFFFFFF, true);
            
            String desc = project.description();
            // Long descriptions are cut so the line stays at 60 characters. For example, an
            // 80-character text keeps its first 57 characters plus "...".
            if (desc.length() > 60) desc = desc.substring(0, 57) + "...";
            guiGraphics.drawString(font, Component.literal(desc), left + 4, top + 14, 0xFFAAAAAA, false);
            
            String authorInfo = "by " + project.author() + " | 📥 " + project.downloads();
            guiGraphics.drawString(font, Component.literal(authorInfo), left + 4, top + 24, 0xFF777777, false);
            
            // Draw buttons at right side
            downloadBtn.setX(left + listWidget.getRowWidth() - 80);
            // Buttons are built at 0,0 and moved to the row each frame, because rows scroll.
            // rowWidth - 80 places the 75-wide button 5 pixels from the row's right edge.
            downloadBtn.setY(top + 8);
            downloadBtn.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    private class LocalEntry extends CatalogEntry {
        private final ModrinthCatalogClient.LocalItem item;
        private final Button toggleBtn;
        private final Button deleteBtn;

        public LocalEntry(ModrinthCatalogClient.LocalItem item) {
            this.item = item;
            // The label reflects the state at creation; after a toggle, refreshContent rebuilds
            // every row, so the label updates with it.
            Component toggleText = item.enabled() ? Component.translatable("aerosync.button.disable") : Component.translatable("aerosync.button.enable");
            this.toggleBtn = Button.builder(toggleText, b -> toggleItem())
                    .bounds(0, 0, 65, 18).build();
            this.deleteBtn = Button.builder(Component.translatable("aerosync.button.delete"), b -> deleteItem())
                    .bounds(0, 0, 55, 18).build();
        }

        /**
         * The file operation runs directly on the client thread. On success the list is reloaded;
         * on IOException an error toast is shown and the rows are left as they were.
         */
        private void toggleItem() {
            try {
                ModrinthCatalogClient.toggleLocalItem(item);
                refreshContent();
            } catch (IOException e) {
                AeroToastUtils.showErrorToast(
                        "aerosync.toast.p2p_error", 
                        "aerosync.toast.technical_detail", 
                        e.getMessage()
                );
            }
        }

        /**
         * Works like toggleItem: the list reloads only after a successful delete, and a failure
         * shows an error toast.
         */
        private void deleteItem() {
            try {
                ModrinthCatalogClient.deleteLocalItem(item);
                refreshContent();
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
        public void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height, 
                           int mouseX, int mouseY, boolean hovered, float partialTick) {
            
            // Enabled files are drawn in green and disabled ones in red.
            int color = item.enabled() ? 0xFF55FF55 : 0xFFFF5555;
            guiGraphics.drawString(font, Component.literal(item.filename()), left + 4, top + 4, color, true);
            
            String statusInfo = item.enabled() ? "[Активен]" : "[Отключён]";
            guiGraphics.drawString(font, Component.literal(statusInfo), left + 4, top + 18, 0xFF888888, false);
            
            // Right hand controls
            toggleBtn.setX(left + listWidget.getRowWidth() - 128);
            // The 65-wide toggle at rowWidth - 128 ends at -63, and the 55-wide delete at rowWidth
            // - 58 ends at -3, leaving 5 pixels between them.
            toggleBtn.setY(top + 8);
            toggleBtn.render(guiGraphics, mouseX, mouseY, partialTick);
            
            deleteBtn.setX(left + listWidget.getRowWidth() - 58);
            deleteBtn.setY(top + 8);
            deleteBtn.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }
}
