/* Stand-in for the host platform: the parent reference of a tree basic data; long numbers join levels with "." */
package kd.bos.entity.property;

public class ParentBasedataProp extends GroupProp {
    public ParentBasedataProp(String name, String column, String refEntity) {
        super(name, column, refEntity);
    }

    public String getLongNumberDLM() {
        return ".";
    }
}
