/*
 * Fills the "description" column of each listed row with readable apply-scope text before the page
 * is returned. Rows whose allocationpolicy is "0" get the display name of that combo item. Other
 * rows get their applyscope value translated through the applyscope multi-select combo of
 * "hies_diaetplconf". An empty page is returned without loading metadata.
 */
package kd.hr.hies.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.mvc.list.ListDataProvider;

public class TemplateListDataProvider extends ListDataProvider {

    /**
     * The scope text overwrites whatever the query put into the description field.
     */
    private static final String KEY_TPLAPPLYSCOPE = "description";

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        if (rows.isEmpty()) {
            return rows;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hies_diaetplconf");
        for (DynamicObject row : rows) {
            if ("0".equals(row.get("allocationpolicy"))) {
                row.set(KEY_TPLAPPLYSCOPE, ((ComboProp) mainType.getAllFields()
                        .get("allocationpolicy")).getItemByName("0"));
            } else {
                String applyScope = row.getString("applyscope");
                row.set(KEY_TPLAPPLYSCOPE, ((MulComboProp) mainType.getAllFields()
                        .get("applyscope")).getItemByName(applyScope));
            }
        }
        return rows;
    }
}
