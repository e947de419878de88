package yo.host.ui.landscape.control;

import lib.core.collections.ListUtil;

/**
 * Keeps only import entries whose target directory is "imported"; the controller argument is
 * unused.
 */
class ImportedLandscapesFilter extends ListUtil.Condition<LandscapeDirImportHelper.ImportData> {
    ImportedLandscapesFilter(LandscapeImportController controller) {}

    @Override
    protected boolean condition() {
        return item.targetDir.equals("imported");
    }
}
