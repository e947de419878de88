/*
 * Holds the landscape picker's categories in a map from id to LandscapeGroup, publishes the
 * ordered list through categoriesLiveData, and reports finished reloads through removalLiveData.
 * loadItems must run on the main thread after setSelectedLandscape, because it reads the
 * selection. It builds the native, nearby, author, recent and showcase groups, and starts
 * background reloads for author and recent. reloadCategoryItems fills a group on an IO task
 * through updateCategory, carries the selection over to the new item instances, and removes groups
 * that end up empty. Showcase groups arriving later are merged by categoryObserver, but only after
 * an initial list exists.
 */
package yo.host.ui.landscape.repository;

import android.Manifest;
import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.base.AppRuntime;
import lib.core.Flags;
import lib.core.Logger;
import common.base.android.permission.PermissionState;
import common.base.collections.CollectionUtil;
import core.lib.i18n.Localizer;
import task.core.TaskEvent;

import rs.lib.util.Assert;

import yo.host.Host;
import yo.host.ui.landscape.LandscapeGroup;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeSelection;
import yo.host.ui.landscape.LandscapeSource;
import yo.host.ui.landscape.viewmodel.SingleLiveEvent;
import yo.host.ui.landscape.viewmodel.data.event.LandscapeRemoval;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.location.database.IOExecutorTask;

public class LandscapeViewItemRepository {
    private UserLandscapeRepository userRepository;
    private ImportedLandscapeRepository importedRepository;
    private NativeLandscapeRepository nativeRepository;
    private NearbyLandscapeRepository nearbyRepository;
    /**
     * Must be set through setSelectedLandscape before loadItems, updateCategory or
     * UserLandscapeRepository.loadItems run, since all of them read it.
     */
    private LandscapeSelection selectedLandscape;

    private Context context;

    /**
     * Map with categories
     */
    private Map<String, LandscapeGroup> categories = new HashMap<>();
    /**
     * Stays null until loadItems first sets it; categoryObserver and reloadCategoryItems treat
     * null as "initial list not published yet".
     */
    private MutableLiveData<List<LandscapeGroup>> categoriesLiveData = new SingleLiveEvent<>();
    /**
     * Receives one LandscapeRemoval per finished reload, whether the category was emptied or
     * merely changed.
     */
    private MutableLiveData<LandscapeRemoval> removalLiveData = new SingleLiveEvent<>();

    private ShowcaseRepository showcaseRepository;

    /**
     * A simple observer for showcase data.
     * Takes the items and places them into the cached categories.
     */
    private final Observer<LoadResult<List<LandscapeGroup>>> categoryObserver = new Observer<LoadResult<List<LandscapeGroup>>>() {
        @Override
        public void onChanged(LoadResult<List<LandscapeGroup>> result) {
            // An error result is dropped without touching the published list.
            if (result.isError()) {
                // TODO add error handling
                return;
            }

            List<LandscapeGroup> data = result.getData();
            // A loading result adds no groups, but the current list is still re-posted at the end.
            if (result.isLoading()) {
                // immediate replace loading with an empty list
                data = Collections.emptyList();
            }

            if (categoriesLiveData.getValue() == null) {
                // Showcase category results are received earlier than the initial loading of the regular categories.
                // In this case, skip processing them, since the loadItems() method will merge them at the time it will be done
                return;
            }

            // Copies the list so a new instance is posted instead of the published one being
            // changed.
            List<LandscapeGroup> newCategoryList = new ArrayList<>(categoriesLiveData.getValue());

            // showcase could also have a progress and update when loaded
            for (int i = 0; i < data.size(); i++) {
                LandscapeGroup category = data.get(i);
                // A group id that is already known, or a group with no items, is skipped. A
                // repeated showcase result therefore adds nothing, and empty showcase groups never
                // appear.
                if (categories.containsKey(category.id) || category.items.isEmpty()) {
                    continue;
                }

                // put new categories to the list
                categories.put(category.id, category);
                newCategoryList.add(category);
            }

            // Posted even when no group was added.
            categoriesLiveData.setValue(newCategoryList);
        }
    };

    /**
     * Must be built on the main thread. The showcase observer stays registered until
     * stopShowcaseObserving is called.
     */
    public LandscapeViewItemRepository() {
        Assert.assertMainThread();

        this.context = AppRuntime.getInstance().getContext();

        this.importedRepository = new ImportedLandscapeRepository(context);
        this.nativeRepository = new NativeLandscapeRepository(context);
        this.nearbyRepository = new NearbyLandscapeRepository();
        this.userRepository = new UserLandscapeRepository(context);
        this.showcaseRepository = new ShowcaseRepository();
        this.showcaseRepository.getLiveData().observeForever(categoryObserver);
    }

    /**
     * Show an empty category
     */
    private void showCategory(String id) {
        Logger.log("LandscapeViewItemRepository", "showCategory: %s", id);
        if(!"recent".equals(id)) return;
        Assert.check(getCategory(id) == null, String.format("%s category already shown ", id));

        if(getCategory(id) != null) {
            return;
        }

        LandscapeGroup group = new LandscapeGroup("recent", Localizer.localize("Recent"));
        group.items = Collections.emptyList();

        if(!Flags.restricted) {
            group.loading = true;
        }

        if(!Flags.restricted) {
            categories.put(group.id, group);
            List<LandscapeGroup> groups = categoriesLiveData.getValue();
            List<LandscapeGroup> result = new ArrayList<>(groups);
            result.add(group);
            // Ascending order: a group with order 1 comes before one with order 3, because 1 - 3
            // is negative.
            Collections.sort(result, (o1, o2) -> o1.getOrder() - o2.getOrder() );
            categoriesLiveData.setValue(result);
        }
    }

    /**
     * Loads all items into viewItems live data
     */
    public void loadItems() {
        // The order of newCategories sets the first display order: native, nearby (only if it has
        // items), author, recent, then any ready showcase groups.
        Assert.assertMainThread();

        Logger.log("LandscapeViewItemRepository", "loadItems: showcaseEnabled=%b", LandscapeShowcaseRepository.sIsEnabled);
        long t = System.currentTimeMillis();

        List<LandscapeGroup> newCategories = new ArrayList<>();
        // Native
        LandscapeGroup category = new LandscapeGroup("native", Localizer.localize("Live landscapes"));
        categories.put(category.id, category);
        category.items = nativeRepository.loadItems();
        newCategories.add(category);

        // Nearby
        category = new LandscapeGroup("near", Localizer.localize("Nearby"));
        categories.put(category.id, category);

        // Nearby items depend on the selected landscape's location.
        nearbyRepository.setLocation(selectedLandscape.location);
        List<LandscapeItem> nearbyItems = nearbyRepository.getItems();
        if (!nearbyItems.isEmpty()) {
            category.items = nearbyItems;

            // TODO we should also listen to nearby items updated and reapply if need

            newCategories.add(category);
        }

        // Authored
        category = new LandscapeGroup("author", Localizer.localize("My landscapes"));
        category.hasItems = false;
        category.visible = true;
        category.collapsed = true;
        category.items = Collections.emptyList();

        // The author group starts loading and gets a background reload when write permission is
        // granted, or when scoped storage is on and the landscape source is ready.
        boolean needDelayedLoading = PermissionState.isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (Flags.scopedStorage) {
            LandscapeSource landscapeSource = Host.getInstance().getLandscapeModule().getLandscapeSource();
            boolean sourceNotReady = !landscapeSource.isReady();
            if (!sourceNotReady) {
                needDelayedLoading = true;
            }
        }

        if(needDelayedLoading) {
            category.loading = true;
        }

        // Under Flags.restricted the author group is neither stored nor published, and no reload
        // starts for it.
        if (!Flags.restricted) {
            newCategories.add(category);
            putCategory(category);

            if (needDelayedLoading) {
                reloadCategoryItems("author");
            }
        }

        // Recent
        category = new LandscapeGroup("recent", Localizer.localize("Recent"));
        category.items = Collections.emptyList();

        if(!Flags.restricted) {
            category.loading = true;
        }

        if (!Flags.restricted) {
            categories.put(category.id, category);
            newCategories.add(category);

            // Called before categoriesLiveData is set below, so on the first load its re-post step
            // is skipped while its IO task still starts.
            reloadCategoryItems("recent");
        }

        // Append Showcase categories if result is present
        // Otherwise trigger loading for them
        LoadResult<List<LandscapeGroup>> result = showcaseRepository.getLiveData().getValue();
        // Groups are appended only from a result that already succeeded. A null result starts a
        // showcase load, whose groups arrive through categoryObserver. A loading or error result
        // does neither.
        if (LandscapeShowcaseRepository.sIsEnabled && result != null && result.isSuccess()) {
            List<LandscapeGroup> showcaseCategories = result.getData();
            if (showcaseCategories != null) {
                for (int i = 0; i < showcaseCategories.size(); i++) {
                    LandscapeGroup showcaseCategory = showcaseCategories.get(i);
                    categories.put(showcaseCategory.id, showcaseCategory);
                    newCategories.add(showcaseCategory);
                }
            }
        } else if (LandscapeShowcaseRepository.sIsEnabled && result == null) {
            showcaseRepository.load(2);
        }

        Logger.log("LandscapeViewItemRepository", "loadItems: finished in %d ms", System.currentTimeMillis() - t);
        // Posted once, last. Reloads started above may finish later and change these same group
        // objects.
        categoriesLiveData.setValue(newCategories);
    }

    /**
     * Runs on the IO thread inside reloadCategoryItems and updates the existing group object in
     * place; the caller has already checked that the group exists.
     */
    private void updateCategory(String category) {
        LandscapeGroup group = categories.get(category);

        switch (category) {
            case "author":
                List<LandscapeItem> items = userRepository.loadItems();
                group.hasItems = !items.isEmpty();

                group.visible = true;
                group.items = items;

                // Without scoped storage, missing read permission hides the author group, even
                // though its items are loaded.
                if (!Flags.scopedStorage && !PermissionState.isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    group.visible = false;
                }

                // after reload replace item instance
                if(selectedLandscape.getLandscapeId() != null) {
                    // selected might not yet loaded when this is running.
                    LandscapeItem selected = CollectionUtil.find(items, new CollectionUtil.ItemMatcher<LandscapeItem>() {
                        @Override
                        protected boolean condition() {
                            return this.item.id.equals(selectedLandscape.getLandscapeId());
                        }
                    });
                    if(selected != null) {
                        selected.selected = true;
                        group.hasSelection = true;
                    }
                }
                group.collapsed = !group.hasSelection;
                break;
            case "recent":
                List<LandscapeItem> recentItems = importedRepository.loadItems();
                // update without reset selection
                if(!recentItems.isEmpty()) {
                    group.items = recentItems;
                }
                break;
            default:
                String error = "reloadCategoryItems NOT implemented for " + category;
                Logger.error(error);
                // Any other category id is logged as an error and fails the assertion.
                Assert.check(false, error);
                break;
        }
    }

    /**
     * Checks groups in HashMap iteration order and takes the first group holding the id, then
     * returns that group's matching item. If several groups hold the id, which one is used is not
     * defined.
     */
    public final LandscapeItem findItem(String id) {
        LandscapeGroup group = CollectionUtil.find(new ArrayList<>(categories.values()), new CategoryItemMatcher(this, id));

        if(group == null) return null;

        LandscapeItem item = CollectionUtil.find(group.items, new CollectionUtil.ItemMatcher<LandscapeItem>() {
            @Override
            protected boolean condition() {
                return this.item.id.equals(id);
            }
        });

        return item;
    }

    /**
     * Reloads items for category in a background task.
     */
    public void reloadCategoryItems(String category) {
        Logger.log("LandscapeViewItemRepository", "reloadCategoryItems: %s", category);

        Assert.assertMainThread();

        LandscapeGroup group = getCategory(category);
        // Only "recent" is recreated when missing. For any other missing id, the task below finds
        // no group and sets no result.
        if (group == null && "recent".equals(category)) {
            showCategory(category);
        }

        // An existing group with no items is marked loading, and the same list is re-posted so
        // observers redraw it.
        if(group != null && group.items.isEmpty() && categoriesLiveData.getValue() != null) {
            group.loading = true;
            List<LandscapeGroup> list = categoriesLiveData.getValue();
            categoriesLiveData.setValue(list);
        }

        new IOExecutorTask<LandscapeRemoval>() {
            @Override
            protected void doRun() {
                LandscapeGroup group = getCategory(category);
                if (group == null) {
                    return;
                }

                group.loading = false;

                // find selected before update
                LandscapeItem selected = CollectionUtil.find(group.items, new CollectionUtil.ItemMatcher<LandscapeItem>() {
                    @Override
                    protected boolean condition() {
                        return this.item.selected;
                    }
                });

                // load and set new items
                updateCategory(category);

                // replace selected items if possible
                if(selected != null) {
                    LandscapeItem newSelected = findItem(selected.id);
                    if (newSelected != null) {
                        newSelected.selected = true;
                    }
                }

                LandscapeRemoval result = new LandscapeRemoval(category);

                // The author category never reports empty, so it is never removed here. Other
                // categories report empty when they end with no items.
                if(!"author".equals(group.id)) {
                    // might trigger removal of categories
                    result.empty = group.items.isEmpty();
                }

                // A result is marked either empty or changed, never both.
                if(!result.empty) {
                    // triggers UI update
                    result.changed = true;
                }

                setResult(result);
            }

            @Override
            protected void doFinish(TaskEvent event) {
                // An emptied category is removed from the map and from the published list, and
                // every non-null result is then sent on removalLiveData.
                LandscapeRemoval result = getResult();
                if (result != null) {
                    if (result.empty) {
                        // hide empty category
                        LandscapeGroup group = categories.remove(category);
                        if(group != null) {
                            // Removes the group from the published list in place without posting
                            // it; removalLiveData then carries the notification.
                            categoriesLiveData.getValue().remove(group);
                        }
                    }

                    removalLiveData.setValue(result);
                }
            }
        }.start();
    }

    /**
     * After this, later showcase results no longer reach the category list.
     */
    public void stopShowcaseObserving() {
        showcaseRepository.getLiveData().removeObserver(categoryObserver);
    }

    public LiveData<LandscapeRemoval> getRemovalLiveData() {
        return removalLiveData;
    }

    public void setSelectedLandscape(LandscapeSelection selectedLandscape) {
        this.selectedLandscape = selectedLandscape;

        // tell selection to the individual repositories
        nativeRepository.updateFrom(selectedLandscape);
        // The native repository copies the selection fields now, while the user repository keeps
        // the object itself.
        userRepository.setSelectedLandscape(selectedLandscape);
    }

    /**
     * Returns renewed view item based on given data or null
     */
    public LandscapeItem findItem(String category, String id) {
        switch (category) {
            case "author":
                return userRepository.getItem(id);
        }

        LandscapeGroup group = categories.get(category);
        if(group == null) return null;

        LandscapeItem item = CollectionUtil.find(group.items, new CollectionUtil.ItemMatcher<LandscapeItem>() {
            @Override
            protected boolean condition() {
                return this.item.id.equals(id);
            }
        });

        return item;
    }

    /**
     * Stores or replaces the group by id without posting the list.
     */
    public synchronized void putCategory(LandscapeGroup category) {
        Logger.log("LandscapeViewItemRepository", "putCategoryViewItem: %s", category.id);

        categories.put(category.id, category);
    }

    public synchronized LandscapeGroup getCategory(String id) {
        return categories.get(id);
    }

    public LiveData<List<LandscapeGroup>> getCategories() {
        return categoriesLiveData;
    }

    public ShowcaseRepository getShowcaseRepository() {
        return showcaseRepository;
    }

    /**
     * Returns the live map itself, so changes made by callers change this repository's state.
     */
    public Map<String, LandscapeGroup> getCategoryMap() {
        return categories;
    }

    /**
     * Matcher for categories containing an item with the given id
     */
    static class CategoryItemMatcher extends CollectionUtil.ItemMatcher<LandscapeGroup> {
        final String itemId;

        CategoryItemMatcher(LandscapeViewItemRepository repository, String itemId) {
            this.itemId = itemId;
        }

        @Override
        protected boolean condition() {
            return CollectionUtil.find(this.item.items, new LandscapeItemMatcher(this)) != null;
        }

        static class LandscapeItemMatcher extends CollectionUtil.ItemMatcher<LandscapeItem> {
            final CategoryItemMatcher outer;

            LandscapeItemMatcher(CategoryItemMatcher outer) {
                this.outer = outer;
            }

            @Override
            protected boolean condition() {
                return this.item.id.equals(outer.itemId);
            }
        }
    }
}
