/* Stand-in for the host platform: a bill handed to a validator, with its place in the batch. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int index;

    public ExtendedDataEntity(DynamicObject dataEntity, int index) {
        this.dataEntity = dataEntity;
        this.index = index;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Integer getDataEntityIndex() {
        return index;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }
}
