/*
 * Stand-in for the host platform: the embedded H2 database behind the ORM and DB services. Its JDBC
 * URL comes from the system property kd.db.url (in-memory when unset); tables come from the metadata.
 * Bills are read and written whole: header, entries, sub-entries and multi-select rows (but for what a load
 * with a field list left out).
 */
package kd.bos.host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static Connection conn;
    private static int txDepth;
    private static boolean rollbackOnly;
    private static final List<java.util.function.Consumer<Boolean>> endListeners = new ArrayList<>();

    private Store() {
    }

    public static synchronized Connection conn() {
        try {
            if (conn == null || conn.isClosed()) {
                conn = DriverManager.getConnection(System.getProperty("kd.db.url", "jdbc:h2:mem:cal;DB_CLOSE_DELAY=-1"), "sa", "");
                Metadata.createTables(conn);
            }
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops the in-memory database (tests start each class on a new one). */
    public static synchronized void reset() {
        try (Statement st = conn().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            Metadata.createTables(conn);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a SQL script (statements ending with ';'). */
    public static void runScript(String script) {
        for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
            if (!sql.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
                update(sql, new Object[0]);
            }
        }
    }

    // ---- transactions: the outermost one commits; nested ones join it, from a savepoint ----

    /** Opens a transaction, or within one a savepoint, which it returns. */
    public static synchronized java.sql.Savepoint begin() {
        try {
            if (txDepth++ == 0) {
                rollbackOnly = false;
                conn().setAutoCommit(false);
                return null;
            }
            return conn.setSavepoint();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Undoes what was done since the savepoint. */
    public static synchronized void rollbackTo(java.sql.Savepoint savepoint) {
        try {
            conn.rollback(savepoint);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tells the listener when the current transaction has ended (at once when none is open). */
    public static synchronized void onEnd(java.util.function.Consumer<Boolean> listener) {
        if (txDepth == 0) {
            listener.accept(false);
        } else {
            endListeners.add(listener);
        }
    }

    public static synchronized void markRollback() {
        rollbackOnly = true;
    }

    public static synchronized void end(boolean commit) {
        try {
            if (!commit) {
                rollbackOnly = true;
            }
            if (--txDepth == 0) {
                if (rollbackOnly) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
                conn.setAutoCommit(true);
                List<java.util.function.Consumer<Boolean>> listeners = new ArrayList<>(endListeners);
                endListeners.clear();
                for (java.util.function.Consumer<Boolean> listener : listeners) {
                    listener.accept(rollbackOnly);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- plain SQL ----

    public static synchronized long newId() {
        try (Statement st = conn().createStatement(); ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR kd_ids")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized int update(String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    /** Rows of a SQL query; names holds the column labels (lower case). */
    public static synchronized List<Object[]> query(String sql, Object[] params, List<String> names) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                names.add(md.getColumnLabel(i).toLowerCase());
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[md.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                    if (row[i] instanceof java.sql.Timestamp) {
                        row[i] = new java.util.Date(((java.sql.Timestamp) row[i]).getTime());
                    }
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    /** n parameter marks: "?,?,?". */
    private static String marks(int n) {
        return "?,".repeat(n - 1) + "?";
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, QFilter.jdbcValue(params[i]));
        }
        return ps;
    }

    // ---- whole data entities ----

    public static DynamicObject loadRef(String entityName, Object id) {
        DynamicObject[] found = load(Metadata.get(entityName), List.of(id));
        return found.length == 0 ? null : found[0];
    }

    /** Loads the bills with these ids, whole, in the order of the ids. */
    public static DynamicObject[] load(MainEntityType type, Collection<?> ids) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject o : readRows(type, type.pkColumn, ids)) {
            byId.put(o.getPkValue(), o);
        }
        List<DynamicObject> ordered = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = byId.get(DynamicObject.toId(id));
            if (o != null && !ordered.contains(o)) {
                ordered.add(o);
            }
        }
        loadChildren(type, ordered);
        return ordered.toArray(new DynamicObject[0]);
    }

    private static List<DynamicObject> readRows(DynamicObjectType type, String keyColumn, Collection<?> keys) {
        List<DynamicObject> result = new ArrayList<>();
        if (keys.isEmpty()) {
            return result;
        }
        List<String> names = new ArrayList<>();
        String order = type.parentColumn == null || "fpkid".equals(type.pkColumn) ? "" : " ORDER BY fseq";
        List<Object[]> rows = query("SELECT * FROM " + type.table + " WHERE " + keyColumn + " IN (" + marks(keys.size()) + ")"
                + order, keys.toArray(), names);
        for (Object[] row : rows) {
            DynamicObject o = new DynamicObject(type);
            o.getDataEntityState().setFromDatabase(true);
            Map<String, Object> values = o.getValues();
            values.put("id", DynamicObject.toId(row[names.indexOf(type.pkColumn.toLowerCase())]));
            if (type.parentColumn != null) {
                values.put("$parent", row[names.indexOf(type.parentColumn.toLowerCase())]);
                Object seq = names.contains("fseq") ? row[names.indexOf("fseq")] : null;
                values.put("seq", seq == null ? 0 : ((Number) seq).intValue());
            }
            readValues(o, null, names, row);
            result.add(o);
        }
        for (String ext : extTables(type)) {
            List<String> extNames = new ArrayList<>();
            List<Object[]> extRows = result.isEmpty() ? List.of() : query("SELECT * FROM " + ext + " WHERE " + type.pkColumn
                    + " IN (" + marks(result.size()) + ")", result.stream().map(DynamicObject::getPkValue).toArray(), extNames);
            for (Object[] row : extRows) {
                Object pk = DynamicObject.toId(row[extNames.indexOf(type.pkColumn.toLowerCase())]);
                result.stream().filter(o -> pk.equals(o.getPkValue())).forEach(o -> readValues(o, ext, extNames, row));
            }
        }
        return result;
    }

    private static void readValues(DynamicObject o, String table, List<String> names, Object[] row) {
        for (DynamicProperty p : o.getDataEntityType().getProperties()) {
            int i = p.column == null || !java.util.Objects.equals(table, p.extTable) ? -1 : names.indexOf(p.column.toLowerCase());
            if (i < 0) {
                continue;
            }
            if ("ref".equals(p.kind)) {
                o.getValues().put(p.name.toLowerCase() + "_id", DynamicObject.toId(row[i]));
            } else {
                o.getValues().put(p.name.toLowerCase(), DynamicObject.convert(p.kind, row[i]));
            }
        }
    }

    /** The extension tables of a type's fields. */
    private static Set<String> extTables(DynamicObjectType type) {
        Set<String> tables = new java.util.LinkedHashSet<>();
        for (DynamicProperty p : type.getProperties()) {
            if (p.extTable != null) {
                tables.add(p.extTable);
            }
        }
        return tables;
    }

    private static void loadChildren(DynamicObjectType type, List<DynamicObject> parents) {
        if (parents.isEmpty()) {
            return;
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject p : parents) {
            ids.add(p.getPkValue());
        }
        for (DynamicProperty p : type.getProperties()) {
            if (!p.isCollection()) {
                continue;
            }
            DynamicObjectType item = p.itemType;
            List<DynamicObject> rows = readRows(item, item.parentColumn, ids);
            for (DynamicObject parent : parents) {
                DynamicObjectCollection col = new DynamicObjectCollection(item, parent);
                for (DynamicObject row : rows) {
                    if (DynamicObject.toId(row.getValues().get("$parent")).equals(parent.getPkValue())) {
                        col.add(row);
                    }
                }
                parent.set(p.name, col);
            }
            for (DynamicObject row : rows) {
                row.getValues().remove("$parent");
            }
            loadChildren(item, rows);
        }
    }

    /** Saves whole data entities; new ones (and new rows) get ids. */
    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            saveRow(o, null);
        }
    }

    private static void saveRow(DynamicObject o, Object parentId) {
        DynamicObjectType type = o.getDataEntityType();
        if (DynamicObject.toId(o.getPkValue()).equals(0L)) {
            o.setPkValue(newId());
        }
        Map<String, Object> values = o.getValues();
        for (String ext : extTables(type)) {
            mergeRow(o, ext, ext, new ArrayList<>(List.of(type.pkColumn)), new ArrayList<>(List.of(o.getPkValue())));
        }
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        columns.add(type.pkColumn);
        params.add(o.getPkValue());
        if (parentId != null) {
            columns.add(type.parentColumn);
            params.add(parentId);
            if (!"fpkid".equals(type.pkColumn)) {
                columns.add("fseq");
                params.add(o.get("seq"));
            }
        }
        mergeRow(o, null, type.table, columns, params);
        for (DynamicProperty p : type.getProperties()) {
            if (!p.isCollection() || !values.containsKey(p.name.toLowerCase()) || !isLoaded(o, p)) {
                continue;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(p.name.toLowerCase());
            Set<Object> kept = new HashSet<>();
            int seq = 0;
            for (DynamicObject row : rows) {
                seq++;
                if (row.getInt("seq") == 0) {
                    row.set("seq", seq);
                }
                saveRow(row, o.getPkValue());
                kept.add(row.getPkValue());
            }
            deleteRows(p.itemType, p.itemType.parentColumn + " = ?", new Object[]{o.getPkValue()}, kept);
        }
    }

    /** Writes the row's fields of one table (null: the type's own) into it. */
    private static void mergeRow(DynamicObject o, String ext, String table, List<String> columns, List<Object> params) {
        Map<String, Object> values = o.getValues();
        for (DynamicProperty p : o.getDataEntityType().getProperties()) {
            String key = p.name.toLowerCase();
            if (p.isCollection() || !java.util.Objects.equals(ext, p.extTable) || !isLoaded(o, p)) {
                continue;
            }
            if ("ref".equals(p.kind) ? values.containsKey(key + "_id") || values.containsKey(key) : values.containsKey(key)) {
                columns.add(p.column);
                params.add("ref".equals(p.kind) ? o.get(key + "_id") : values.get(key));
            }
        }
        update("MERGE INTO " + table + " (" + String.join(",", columns) + ") KEY(" + columns.get(0) + ") VALUES ("
                + marks(columns.size()) + ")", params.toArray());
    }

    /** Whether a field of the object was loaded (an object loaded with a field list saves only those). */
    private static boolean isLoaded(DynamicObject o, DynamicProperty p) {
        Set<String> loaded = o.getDataEntityState().getLoaded();
        return loaded == null || loaded.contains(p.name.toLowerCase());
    }

    /** Deletes the rows of a type matching a condition (except those kept), and their children. */
    private static void deleteRows(DynamicObjectType type, String where, Object[] params, Set<Object> kept) {
        List<String> names = new ArrayList<>();
        List<Object> gone = new ArrayList<>();
        for (Object[] row : query("SELECT " + type.pkColumn + " FROM " + type.table + " WHERE " + where, params, names)) {
            if (!kept.contains(DynamicObject.toId(row[0]))) {
                gone.add(row[0]);
            }
        }
        if (gone.isEmpty()) {
            return;
        }
        String in = " IN (" + marks(gone.size()) + ")";
        for (DynamicProperty p : type.getProperties()) {
            if (p.isCollection()) {
                deleteRows(p.itemType, p.itemType.parentColumn + in, gone.toArray(), Set.of());
            }
        }
        for (String ext : extTables(type)) {
            update("DELETE FROM " + ext + " WHERE " + type.pkColumn + in, gone.toArray());
        }
        update("DELETE FROM " + type.table + " WHERE " + type.pkColumn + in, gone.toArray());
    }

    public static synchronized void delete(MainEntityType type, Collection<?> ids) {
        if (!ids.isEmpty()) {
            deleteRows(type, type.pkColumn + " IN (" + marks(ids.size()) + ")", ids.toArray(), Set.of());
        }
    }
}
