/*
 * Collection matcher that accepts only import entries whose target directory is exactly "my".
 */
package yo.host.ui.landscape.control;

import common.base.collections.CollectionUtil;

class MyLandscapesFilter extends CollectionUtil.ItemMatcher<LandscapeDirImportHelper.ImportData> {
    MyLandscapesFilter(ImportLandscapeController controller) {}

    @Override
    protected boolean condition() {
        return item.targetDir.equals("my");
    }
}
