/*
 * Sets the material category of every entry of the given bills in three passes: gather the
 * distinct material ids of all entries, read each material's category from bd_material in a single
 * query, then write it back into the entries, with 0 for any material the query did not return.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Fills the material category of bill entries from their materials. */
public class MaterialCategoryHandle {
    public static void handle4Bill(DynamicObject[] bills) {
        Set<Long> materialIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                materialIds.add(entry.getLong("material_id"));
            }
        }
        // With no entries at all there is nothing to look up, so the query is skipped and the
        // bills stay untouched.
        if (materialIds.isEmpty()) {
            return;
        }
        Map<Long, Long> categories = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id,materialcategory",
                new QFilter("id", "in", materialIds).toArray())) {
            categories.put(row.getLong("id"), row.getLong("materialcategory"));
        }
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                entry.set("materialcategory_id", categories.getOrDefault(entry.getLong("material_id"), 0L));
            }
        }
    }
}
