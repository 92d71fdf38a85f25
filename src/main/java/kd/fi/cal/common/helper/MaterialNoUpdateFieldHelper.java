/*
 * Finds, for each bill entry, the material inventory info row that holds its no-update fields,
 * then reads those fields per row. The first method's map of "storageOrgId#materialId" to info id
 * is the input of the second, which loads the rows and keeps only field keys that the entity's
 * metadata places on the named entry.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The accounting fields a material's costs must not update: kept per storage organization and material on
 * the material inventory info (bd_materialinventoryinfo.noupdatecalfields, comma-separated field keys).
 */
public class MaterialNoUpdateFieldHelper {
    /** "storageOrgId#materialId" of each bill entry -> the id of its inventory info (the organization's own row first). */
    public Map<String, Long> getStorageOrgMaterialAndInvInfoMap(DynamicObject[] bills) {
        Map<String, Long> result = new HashMap<>(16);
        Set<Long> materialIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                materialIds.add(entry.getLong("material_id"));
            }
        }
        if (materialIds.isEmpty()) {
            return result;
        }
        // A material can have one info row per creating org: ownInfo keys each row by its own org,
        // while sharedInfo keeps the first row seen per material as the fallback, because
        // putIfAbsent never replaces it; rows (id 7, org 1, material 5) then (id 8, org 2,
        // material 5) give 1#5->7, 2#5->8 and 5->7.
        Map<Long, Long> sharedInfo = new HashMap<>(16);
        Map<String, Long> ownInfo = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_materialinventoryinfo", "id,masterid,createorg",
                new QFilter("masterid", "in", materialIds).toArray())) {
            ownInfo.put(row.getLong("createorg") + "#" + row.getLong("masterid"), row.getLong("id"));
            sharedInfo.putIfAbsent(row.getLong("masterid"), row.getLong("id"));
        }
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                String key = entry.getLong("storageorgunit_id") + "#" + entry.getLong("material_id");
                // A storage org without its own row falls back to the material's shared row, so
                // storage org 3 with material 5 gets 7; an entry with no row at all gets no key.
                Long infoId = ownInfo.containsKey(key) ? ownInfo.get(key) : sharedInfo.get(entry.getLong("material_id"));
                if (infoId != null) {
                    result.put(key, infoId);
                }
            }
        }
        return result;
    }

    /** Inventory info id -> its no-update fields that are fields of the entry of the entity, comma-separated. */
    public Map<Object, String> getSDBNoUpdateInfoMap(Map<String, Long> infoIds, String entityName, String entryName) {
        Map<Object, String> result = new HashMap<>(16);
        if (infoIds.isEmpty()) {
            return result;
        }
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityName);
        for (DynamicObject row : QueryServiceHelper.query("bd_materialinventoryinfo", "id,noupdatecalfields",
                new QFilter("id", "in", new HashSet<>(infoIds.values())).toArray())) {
            StringJoiner fields = new StringJoiner(",");
            for (String field : row.getString("noupdatecalfields").split(",")) {
                // Blank pieces, such as from a trailing comma, and keys unknown to the entity are
                // skipped; a key is kept only when its property's parent is the named entry.
                IDataEntityProperty property = field.trim().isEmpty() ? null : type.findProperty(field.trim());
                if (property != null && entryName.equals(property.getParent().getName())) {
                    fields.add(field.trim());
                }
            }
            result.put(row.getLong("id"), fields.toString());
        }
        return result;
    }
}
