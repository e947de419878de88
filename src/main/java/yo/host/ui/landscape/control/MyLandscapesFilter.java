package yo.host.ui.landscape.control;

import lib.core.collections.ListUtil;

/**
 * Keeps only import entries whose target directory is "my"; the controller argument is unused.
 */
class MyLandscapesFilter extends ListUtil.Condition<LandscapeDirImportHelper.ImportData> {
    MyLandscapesFilter(LandscapeImportController controller) {}

    @Override
    protected boolean condition() {
        return item.targetDir.equals("my");
    }
}
