package kd.fi.cal.business.fallprice;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ParentBasedataProp;

/** Helpers of the fall price (inventory write-down) setting. */
public class FallPriceHelper {
    /** The delimiter of the long numbers of material groups. */
    public static String getMatGroupDLM() {
        return ((ParentBasedataProp) EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent")).getLongNumberDLM();
    }

    /** The delimiter of the long numbers of warehouse groups. */
    public static String getWareGroupDLM() {
        return ((ParentBasedataProp) EntityMetadataCache.getDataEntityType("bd_warehousegroup").getProperty("parent")).getLongNumberDLM();
    }

    /** The values of a multi-select dropdown (stored as ",a,b,") as "a,b"; "" when none. */
    public static String getDropdownListStr(String value) {
        return value == null ? "" : value.replaceAll("^,+|,+$", "");
    }
}
