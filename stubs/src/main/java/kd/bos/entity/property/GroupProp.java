/* Stand-in for the host platform: a reference to a grouping basic data (such as a parent group). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class GroupProp extends DynamicProperty {
    public GroupProp(String name, String column, String refEntity) {
        super("ref", name, column, refEntity, null);
    }
}
