/*
 * Collection matcher that accepts only import entries whose target directory is exactly
 * "imported".
 */
package yo.host.ui.landscape.control;

import common.base.collections.CollectionUtil;

class ImportedLandscapesFilter extends CollectionUtil.ItemMatcher<LandscapeDirImportHelper.ImportData> {
    ImportedLandscapesFilter(ImportLandscapeController controller) {}

    @Override
    protected boolean condition() {
        return item.targetDir.equals("imported");
    }
}
