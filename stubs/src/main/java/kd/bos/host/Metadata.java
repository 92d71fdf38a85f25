/*
 * Stand-in for the host platform: reads the entity metadata and operation bindings from the
 * classpath file metadata.xml, and creates the H2 tables they describe.
 *
 * <entity name table [pk] [keytype]> (pk: key column, fid unless given; an entity over an entry table; keytype
 * text: keyed by text, as an entity keyed by its number) holds <fields>
 * (whitespace-separated tokens name[:type[:refentity[:childtable]]][@column];
 * types text (default), long, int, decimal, date, bool, ref, mref, parent: the ref to a tree's parent; a column
 * given as table.column lies in that extension table, keyed like the type's own), nested <entry name table>
 * (key fentryid, or fdetailid for a sub-entry; the parent's key column links it), and <op key type plugins validators/>.
 */
package kd.bos.host;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

public final class Metadata {
    private static Map<String, MainEntityType> entities;

    private Metadata() {
    }

    private static synchronized Map<String, MainEntityType> entities() {
        if (entities == null) {
            Map<String, MainEntityType> read = new LinkedHashMap<>();
            try (java.io.InputStream in = Metadata.class.getResourceAsStream("/metadata.xml")) {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                for (Element e : children(root, "entity")) {
                    MainEntityType type = new MainEntityType(e.getAttribute("name"), e.getAttribute("table"),
                            e.hasAttribute("pk") ? e.getAttribute("pk") : "fid");
                    type.textKey = "text".equals(e.getAttribute("keytype"));
                    readFields(type, e);
                    for (Element op : children(e, "op")) {
                        type.operations.put(op.getAttribute("key"), new String[]{op.getAttribute("type"),
                                op.getAttribute("plugins"), op.getAttribute("validators")});
                    }
                    read.put(type.getName(), type);
                }
            } catch (Exception ex) {
                throw new IllegalStateException("metadata can't be read: " + ex, ex);
            }
            entities = read;
        }
        return entities;
    }

    public static MainEntityType get(String entityName) {
        MainEntityType type = entities().get(entityName);
        if (type == null) {
            throw new IllegalArgumentException("entity not in the metadata: " + entityName);
        }
        return type;
    }

    private static void readFields(DynamicObjectType type, Element e) {
        for (Element fields : children(e, "fields")) {
            for (String token : fields.getTextContent().trim().split("\\s+")) {
                if (token.isEmpty()) {
                    continue;
                }
                String[] colSplit = token.split("@");
                String[] parts = colSplit[0].split(":");
                String kind = parts.length > 1 ? parts[1] : "text";
                String name = parts[0];
                String column = colSplit.length > 1 ? colSplit[1] : "f" + name + ("ref".equals(kind) || "parent".equals(kind) ? "id" : "");
                String ref = parts.length > 2 ? parts[2] : null;
                String child = parts.length > 3 ? parts[3] : null;
                DynamicProperty property = "parent".equals(kind) ? new kd.bos.entity.property.ParentBasedataProp(name, column, ref)
                        : new DynamicProperty(kind, name, column, ref, child);
                if ("mref".equals(kind)) {
                    DynamicObjectType item = new EntryType(name, child, "fpkid", "fid");
                    item.addProperty(new DynamicProperty("ref", "fbasedataid", "fbasedataid", ref, null));
                    property.itemType = item;
                }
                type.addProperty(property);
            }
        }
        for (Element entry : children(e, "entry")) {
            String name = entry.getAttribute("name");
            String pk = type instanceof EntryType ? "fdetailid" : "fentryid";
            DynamicProperty property = new DynamicProperty("entry", name, null, null, null);
            property.itemType = new EntryType(name, entry.getAttribute("table"), pk, type.pkColumn);
            type.addProperty(property);
            readFields(property.itemType, entry);
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** Creates every table and column the metadata names that the database does not have yet. */
    static void createTables(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS kd_ids START WITH 100000");
            for (MainEntityType type : entities().values()) {
                createTable(st, type);
            }
        }
    }

    private static void createTable(Statement st, DynamicObjectType type) throws SQLException {
        st.execute("CREATE TABLE IF NOT EXISTS " + type.table + " (" + type.pkColumn + (type.textKey ? " VARCHAR" : " BIGINT")
                + " PRIMARY KEY)");
        if (type.parentColumn != null) {
            addColumn(st, type.table, type.parentColumn, "BIGINT DEFAULT 0");
            addColumn(st, type.table, "fseq", "INT DEFAULT 0");
        }
        for (DynamicProperty p : type.getProperties()) {
            if ("entry".equals(p.kind)) {
                createTable(st, p.itemType);
            } else if ("mref".equals(p.kind)) {
                st.execute("CREATE TABLE IF NOT EXISTS " + p.childTable
                        + " (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid " + (textRef(p) ? "VARCHAR" : "BIGINT") + ")");
            } else if (p.extTable != null) {
                st.execute("CREATE TABLE IF NOT EXISTS " + p.extTable + " (" + type.pkColumn + " BIGINT PRIMARY KEY)");
                addColumn(st, p.extTable, p.column, sqlType(p.kind));
            } else {
                addColumn(st, type.table, p.column, textRef(p) ? "VARCHAR DEFAULT ''" : sqlType(p.kind));
            }
        }
    }

    /** Whether a reference points at an entity keyed by text. */
    public static boolean textRef(DynamicProperty p) {
        MainEntityType target = p.refEntity == null ? null : entities().get(p.refEntity);
        return target != null && target.textKey;
    }

    private static void addColumn(Statement st, String table, String column, String sqlType) throws SQLException {
        st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " " + sqlType);
    }

    static String sqlType(String kind) {
        switch (kind) {
            case "long":
            case "ref":
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(23,10) DEFAULT 0";
            case "date":
                return "TIMESTAMP";
            case "bool":
                return "CHAR(1) DEFAULT '0'";
            default:
                return "VARCHAR DEFAULT ''";
        }
    }
}
