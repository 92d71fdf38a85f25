/* Stand-in for the host platform: a field of an entity, as the metadata file declares it. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    /** text, long, int, decimal, date, boolean, ref (a reference), mref (multi-select), entry. */
    public final String kind;
    public final String name;
    public final String column;
    /** extension table holding the column (given as table.column), or null for the type's own table. */
    public final String extTable;
    /** referenced entity of ref/mref; child table of mref. */
    public final String refEntity;
    public final String childTable;
    /** row type of an entry, or of an mref's child rows. */
    public DynamicObjectType itemType;
    DynamicObjectType parent;

    public DynamicProperty(String kind, String name, String column, String refEntity, String childTable) {
        this.kind = kind;
        this.name = name;
        int dot = column == null ? -1 : column.indexOf('.');
        this.extTable = dot < 0 ? null : column.substring(0, dot);
        this.column = dot < 0 ? column : column.substring(dot + 1);
        this.refEntity = refEntity;
        this.childTable = childTable;
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mref".equals(kind);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
