/*
 * Stand-in for the host platform: turns an ORM query (entity, select list with aliases, filters,
 * order) into SQL on the tables of the metadata. Dotted paths walk entries (one row per entry row),
 * sub-entries, multi-select rows and references, each joined once.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class OrmQuery {
    private final DynamicObjectType main;
    private final StringBuilder joins = new StringBuilder();
    private final Map<String, String> aliases = new HashMap<>();
    /** select labels, their field kinds and the rows, once run. */
    public final List<String> labels = new ArrayList<>();
    public final List<String> kinds = new ArrayList<>();
    public List<Object[]> rows;

    private OrmQuery(String entityName) {
        this.main = Metadata.get(entityName);
        aliases.put("", "t0");
    }

    /** Runs the query; top <= 0 means no limit. */
    public static OrmQuery run(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        OrmQuery q = new OrmQuery(entityName);
        List<String> columns = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            String[] parts = item.split("(?i)\\s+as\\s+");
            String[] resolved = parts[0].trim().matches("-?\\d+") ? new String[]{parts[0].trim(), "long"} : q.resolve(parts[0].trim());
            columns.add(resolved[0]);
            q.kinds.add(resolved[1]);
            q.labels.add(parts.length > 1 ? parts[1].trim() : parts[0].trim());
        }
        List<Object> params = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                where.append(where.length() == 0 ? " WHERE " : " AND ").append(f.toSql(p -> q.resolve(p)[0], params));
            }
        }
        StringBuilder order = new StringBuilder();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                order.append(order.length() == 0 ? " ORDER BY " : ", ").append(q.resolve(parts[0])[0])
                        .append(parts.length > 1 ? " " + parts[1] : "");
            }
        }
        String sql = "SELECT " + String.join(", ", columns) + " FROM " + q.main.table + " t0" + q.joins + where + order
                + (top > 0 ? " LIMIT " + top : "");
        q.rows = Store.query(sql, params.toArray(), new ArrayList<>());
        for (Object[] row : q.rows) {
            for (int i = 0; i < row.length; i++) {
                if ("bool".equals(q.kinds.get(i))) {
                    row[i] = row[i] != null && ("1".equals(row[i].toString().trim()) || Boolean.TRUE.equals(row[i]));
                }
            }
        }
        return q;
    }

    /** The distinct ids of the entity's rows that match the filters, in the given order. */
    public static List<Object> ids(String entityName, QFilter[] filters, String orderBy) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Object[] row : run(entityName, "id", filters, orderBy, -1).rows) {
            ids.add(row[0]);
        }
        return new ArrayList<>(ids);
    }

    /** The SQL column of a property path, and its field kind. */
    private String[] resolve(String path) {
        DynamicObjectType type = main;
        String prefix = "";
        String[] segments = path.toLowerCase().split("\\.");
        for (int i = 0; i < segments.length; i++) {
            String seg = segments[i];
            String alias = aliases.get(prefix);
            boolean last = i == segments.length - 1;
            if ("id".equals(seg)) {
                return new String[]{alias + "." + type.pkColumn, type.textKey ? "text" : "long"};
            }
            if ("seq".equals(seg) && type.parentColumn != null) {
                return new String[]{alias + ".fseq", "int"};
            }
            DynamicProperty p = type.getProperty(seg);
            if (p == null && seg.endsWith("_id")) {
                p = type.getProperty(seg.substring(0, seg.length() - 3));
                if (p != null && last) {
                    return new String[]{alias + "." + p.column, Metadata.textRef(p) ? "text" : "long"};
                }
            }
            if (p == null) {
                throw new IllegalArgumentException("no property " + seg + " in " + path + " on " + main.getName());
            }
            String next = prefix + seg + ".";
            switch (p.kind) {
                case "entry":
                case "mref":
                    join(next, p.itemType.table, p.itemType.parentColumn, alias + "." + type.pkColumn);
                    type = p.itemType;
                    break;
                case "ref":
                    if (last || "id".equals(segments[i + 1])) {
                        return new String[]{alias + "." + p.column, Metadata.textRef(p) ? "text" : "long"};
                    }
                    DynamicObjectType ref = Metadata.get(p.refEntity);
                    join(next, ref.table, ref.pkColumn, alias + "." + p.column);
                    type = ref;
                    break;
                default:
                    if (p.extTable != null) {
                        join(prefix + p.extTable + "#", p.extTable, type.pkColumn, alias + "." + type.pkColumn);
                        return new String[]{aliases.get(prefix + p.extTable + "#") + "." + p.column, p.kind};
                    }
                    return new String[]{alias + "." + p.column, p.kind};
            }
            prefix = next;
        }
        if (type.getProperty("fbasedataid") != null) {
            return new String[]{aliases.get(prefix) + ".fbasedataid", "long"};
        }
        return new String[]{aliases.get(prefix) + "." + type.pkColumn, "long"};
    }

    private void join(String prefix, String table, String column, String onColumn) {
        if (!aliases.containsKey(prefix)) {
            String alias = "t" + aliases.size();
            aliases.put(prefix, alias);
            joins.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias).append('.')
                    .append(column).append(" = ").append(onColumn);
        }
    }
}
