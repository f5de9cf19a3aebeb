/* Stand-in for the host platform's database: a thread-safe in-memory store of records per entity, loaded from and
 * written back to the JSON data file, with id generation and per-thread transaction scopes that undo their own
 * writes on rollback. Records hold canonical values; references are stored as ids. */
package kd.bos.mem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamWriteFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Writes go into the shared tables at once, so other threads see them before the scope closes; a
 * database transaction keeps uncommitted writes hidden from other connections, and here a rollback
 * only restores the earlier records afterwards.
 */
public final class MemStore {

    /** Guards every table; stored records are never changed in place, only replaced. */
    static final Object LOCK = new Object();
    private static final Map<String, Map<Long, Map<String, Object>>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(100001);
    private static final ThreadLocal<Deque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);
    private static final JsonMapper JSON = JsonMapper.builder()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .disable(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES)
            .enable(StreamWriteFeature.WRITE_BIGDECIMAL_AS_PLAIN)
            .enable(SerializationFeature.INDENT_OUTPUT).build();

    /** A reference of a loaded object that is not resolved yet. */
    public static final class Ref {
        public final Long id;

        Ref(Long id) {
            this.id = id;
        }
    }

    private MemStore() {
    }

    public static void loadFile(Path file) {
        try {
            loadJson(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void saveFile(Path file) {
        try {
            Files.writeString(file, toJson(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Replaces the content with the data file text: entity -> array of records. */
    public static void loadJson(String json) {
        List<Map<String, Object>> noId = new ArrayList<>();
        List<Object[]> records = new ArrayList<>();
        Map<String, Map<Long, Map<String, Object>>> tables = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> e : readTree(json).properties()) {
            MainEntityType t = Meta.entity(e.getKey());
            tables.putIfAbsent(t.getName(), new LinkedHashMap<>());
            for (JsonNode node : e.getValue()) {
                records.add(new Object[]{t.getName(), parse(t, node, noId)});
            }
        }
        records.forEach(r -> bump(rec(r[1])));
        noId.forEach(rec -> rec.put("id", newId()));
        records.forEach(r -> tables.get((String) r[0]).put((Long) rec(r[1]).get("id"), rec(r[1])));
        synchronized (LOCK) {
            TABLES.clear();
            TABLES.putAll(tables);
        }
    }

    /** The content in the data file form. */
    public static String toJson() {
        Map<String, Object> root = new LinkedHashMap<>();
        synchronized (LOCK) {
            TABLES.forEach((entity, table) -> root.put(entity, plain(new ArrayList<>(table.values()))));
        }
        try {
            return JSON.writeValueAsString(root);
        } catch (JsonProcessingException e) {
            throw new KDBizException("Cannot write the store: " + e.getMessage());
        }
    }

    /** A new id, larger than every id in the store. */
    public static long newId() {
        return NEXT_ID.getAndIncrement();
    }

    /** The stored object with that pk, or null. */
    public static DynamicObject load(String entity, Object pk) {
        MainEntityType t = Meta.entity(entity);
        Long id = Values.toLong(pk);
        synchronized (LOCK) {
            Map<String, Object> rec = table(t.getName()).get(id);
            return rec == null ? null : toObject(t, rec, new HashMap<>());
        }
    }

    /** The stored objects that match all filters (an entry condition: some row matches), in store order. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        MainEntityType t = Meta.entity(entity);
        List<DynamicObject> result = new ArrayList<>();
        Map<Field, Map<Long, List<Map<String, Object>>>> linked = new HashMap<>();
        synchronized (LOCK) {
            // Rows come back in store insertion order. An SQL query with no ordering gives its
            // rows in no defined order, so code that passes here may depend on an order the
            // database does not promise.
            for (Long id : Query.ids(t, filters, null, -1)) {
                result.add(toObject(t, table(t.getName()).get(id), linked));
            }
        }
        return result;
    }

    /** A new object (not stored) from a record in the data file form; without ids it and its rows have id 0 until saved. */
    public static DynamicObject newObject(String entity, JsonNode record) {
        MainEntityType t = Meta.entity(entity);
        Map<String, Object> rec = parse(t, record, new ArrayList<>());
        synchronized (LOCK) {
            return toObject(t, rec, new HashMap<>());
        }
    }

    /** The object a reference points to: loaded from the store, or an object holding only the id if missing. */
    public static DynamicObject resolve(Field f, DynamicObject owner, Long id) {
        MainEntityType t = Meta.find(f.targetEntity(owner::get));
        if (id == null || id == 0 || t == null) {
            return null;
        }
        DynamicObject o = load(t.getName(), id);
        if (o == null) {
            o = new DynamicObject(t);
            o.set("id", id);
        }
        return o;
    }

    /** Inserts or updates by pk (new pk when 0); entries are replaced, linked entries are not touched. */
    public static Object[] save(DynamicObject[] objects) {
        List<Object[]> writes = new ArrayList<>();
        for (DynamicObject o : objects) {
            if (!(o.getDataEntityType() instanceof MainEntityType)) {
                throw new KDBizException("Not a savable object: " + o.getDataEntityType().getName());
            }
            if (o.getLong("id") == 0) {
                o.set("id", newId());
            }
            writes.add(new Object[]{o.getDataEntityType().getName(), toRecord(o, o.getDataEntityType())});
        }
        synchronized (LOCK) {
            for (Object[] w : writes) {
                Map<String, Object> rec = rec(w[1]);
                Map<Long, Map<String, Object>> table = TABLES.computeIfAbsent((String) w[0], k -> new LinkedHashMap<>());
                Long id = (Long) rec.get("id");
                Map<String, Object> prev = table.get(id);
                Map<String, Object> next = rec;
                if (prev != null) {
                    next = new LinkedHashMap<>(prev);
                    next.putAll(rec);
                }
                table.put(id, next);
                log((String) w[0], id, prev);
                bump(rec);
            }
        }
        return objects;
    }

    /** Deletes the records that match; returns their count. */
    public static int delete(String entity, QFilter[] filters) {
        MainEntityType t = Meta.entity(entity);
        synchronized (LOCK) {
            List<Long> ids = Query.ids(t, filters, null, -1);
            for (Long id : ids) {
                log(t.getName(), id, table(t.getName()).remove(id));
            }
            return ids.size();
        }
    }

    /** Entity keys of the records of other entities whose references (header or entry) point to (entity, pk). */
    public static List<String> referrers(String entity, Object pk) {
        String target = Meta.entity(entity).getName();
        Long id = Values.toLong(pk);
        List<String> result = new ArrayList<>();
        synchronized (LOCK) {
            TABLES.forEach((key, table) -> {
                if (!key.equals(target)) {
                    table.values().stream().filter(rec -> refers(Meta.entity(key), rec, target, id)).forEach(rec -> result.add(key));
                }
            });
        }
        return result;
    }

    /** Opens a transaction scope on this thread: later writes of this thread are logged to it until it closes. */
    public static Scope begin() {
        Scope scope = new Scope(SCOPES.get());
        scope.stack.push(scope);
        return scope;
    }

    public static final class Scope {
        private final Deque<Scope> stack;
        private final List<Object[]> undo = new ArrayList<>();
        private boolean rollback;
        private boolean closed;

        private Scope(Deque<Scope> stack) {
            this.stack = stack;
        }

        public void markRollback() {
            rollback = true;
        }

        /** Commits, or undoes the writes made in this scope when marked for rollback. */
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            stack.remove(this);
            if (rollback) {
                synchronized (LOCK) {
                    // Undo restores whole previous records by id without checking what is there
                    // now. If another thread wrote the same record after this scope did, that
                    // later write is overwritten here, whereas a database would have kept the two
                    // transactions apart with row locks.
                    for (int i = undo.size() - 1; i >= 0; i--) {
                        Object[] u = undo.get(i);
                        Map<String, Object> prev = rec(u[2]);
                        Map<Long, Map<String, Object>> table = TABLES.computeIfAbsent((String) u[0], k -> new LinkedHashMap<>());
                        if (prev == null) {
                            table.remove((Long) u[1]);
                        } else {
                            table.put((Long) u[1], prev);
                        }
                    }
                }
            }
        }
    }

    /** The records of an entity by id (call under LOCK). */
    static Map<Long, Map<String, Object>> table(String entityKey) {
        return TABLES.getOrDefault(entityKey, Collections.emptyMap());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> rec(Object o) {
        return (Map<String, Object>) o;
    }

    private static void log(String entity, Long id, Map<String, Object> prev) {
        Scope scope = SCOPES.get().peek();
        if (scope != null) {
            scope.undo.add(new Object[]{entity, id, prev});
        }
    }

    @SuppressWarnings("unchecked")
    private static void bump(Map<String, Object> rec) {
        rec.forEach((k, v) -> {
            if ("id".equals(k) && v instanceof Long) {
                NEXT_ID.accumulateAndGet((Long) v + 1, Math::max);
            } else if (v instanceof List) {
                ((List<Object>) v).forEach(row -> {
                    if (row instanceof Map) {
                        bump((Map<String, Object>) row);
                    }
                });
            }
        });
    }

    private static JsonNode readTree(String json) {
        try {
            return JSON.readTree(json);
        } catch (JsonProcessingException e) {
            throw new KDBizException("Invalid JSON: " + e.getOriginalMessage());
        }
    }

    /** A record (or entry row) from its JSON form; records and rows without id are added to noId. */
    private static Map<String, Object> parse(DynamicObjectType t, JsonNode node, List<Map<String, Object>> noId) {
        Map<String, Object> rec = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> e : node.properties()) {
            Field f = Meta.require(t, e.getKey());
            JsonNode v = e.getValue();
            if (f.kind == Field.Kind.ENTRY) {
                if (f.isLinked()) {
                    throw new KDBizException(t.getName() + "." + f.key + ": linked rows are records of " + f.linkTable);
                }
                List<Map<String, Object>> rows = new ArrayList<>();
                for (JsonNode r : v) {
                    Map<String, Object> row = parse(f.itemType, r, noId);
                    row.putIfAbsent("seq", rows.size() + 1);
                    rows.add(row);
                }
                rec.put(f.key, rows);
            } else if (f.kind == Field.Kind.MULTIREF) {
                List<Long> ids = new ArrayList<>();
                v.forEach(x -> ids.add(Values.toLong(scalar(x))));
                rec.put(f.key, ids);
            } else {
                rec.put(f.key, Values.convert(f, scalar(v)));
            }
        }
        Object id = rec.get("id");
        if (id == null || (Long) id == 0) {
            noId.add(rec);
        }
        return rec;
    }

    private static Object scalar(JsonNode v) {
        if (v.isNull()) {
            return null;
        }
        if (v.isNumber()) {
            return v.numberValue();
        }
        if (v.isBoolean()) {
            return v.booleanValue();
        }
        if (v.isTextual()) {
            return v.textValue();
        }
        throw new KDBizException("Not a plain value: " + v);
    }

    /** Records as plain JSON values: dates as text, no nulls. */
    @SuppressWarnings("unchecked")
    private static Object plain(Object v) {
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            ((Map<String, Object>) v).forEach((k, x) -> {
                if (x != null) {
                    out.put(k, plain(x));
                }
            });
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            ((List<Object>) v).forEach(x -> out.add(plain(x)));
            return out;
        }
        return v instanceof Date ? Values.formatDate((Date) v, false) : v;
    }

    /**
     * A full object from a record (call under LOCK): references become lazy, linked entries take their rows from
     * linked (rows by header id per linked entry, read from the store once per entry and kept there).
     */
    @SuppressWarnings("unchecked")
    private static DynamicObject toObject(DynamicObjectType t, Map<String, Object> rec,
                                          Map<Field, Map<Long, List<Map<String, Object>>>> linked) {
        DynamicObject o = new DynamicObject(t);
        for (IDataEntityProperty p : t.getProperties()) {
            Field f = (Field) p;
            Object v = rec.get(f.key);
            switch (f.kind) {
                case ENTRY:
                    List<Map<String, Object>> rows = f.isLinked()
                            ? linked.computeIfAbsent(f, Query::linkedRows).getOrDefault(rec.get("id"), List.of())
                            : (List<Map<String, Object>>) v;
                    DynamicObjectCollection coll = o.getDynamicObjectCollection(f.key);
                    if (rows != null) {
                        rows.forEach(row -> coll.add(toObject(f.itemType, row, linked)));
                    }
                    break;
                case MULTIREF:
                    if (v != null) {
                        ((List<Long>) v).forEach(id -> o.getDynamicObjectCollection(f.key).addNew().set("fbasedataid", new Ref(id)));
                    }
                    break;
                case REF:
                    if (v != null) {
                        o.set(f.key, new Ref((Long) v));
                    }
                    break;
                default:
                    if (rec.containsKey(f.key)) {
                        o.set(f.key, v);
                    }
            }
        }
        return o;
    }

    /** The record of a full object; entry rows without id or seq get one (also set on the rows). */
    private static Map<String, Object> toRecord(DynamicObject o, DynamicObjectType t) {
        Map<String, Object> rec = new LinkedHashMap<>();
        for (IDataEntityProperty p : t.getProperties()) {
            Field f = (Field) p;
            switch (f.kind) {
                case ENTRY:
                    if (!f.isLinked()) {
                        List<Map<String, Object>> rows = new ArrayList<>();
                        for (DynamicObject row : o.getDynamicObjectCollection(f.key)) {
                            if (row.getLong("id") == 0) {
                                row.set("id", newId());
                            }
                            if (row.getInt("seq") == 0) {
                                row.set("seq", rows.size() + 1);
                            }
                            rows.add(toRecord(row, f.itemType));
                        }
                        rec.put(f.key, rows);
                    }
                    break;
                case MULTIREF:
                    List<Long> ids = new ArrayList<>();
                    o.getDynamicObjectCollection(f.key).forEach(row -> {
                        if (row.getLong("fbasedataid") != 0) {
                            ids.add(row.getLong("fbasedataid"));
                        }
                    });
                    rec.put(f.key, ids);
                    break;
                case REF:
                    rec.put(f.key, Values.convert(f, o.getLong(f.key)));
                    break;
                default:
                    rec.put(f.key, Values.convert(f, o.get(f.key)));
            }
        }
        return rec;
    }

    @SuppressWarnings("unchecked")
    private static boolean refers(DynamicObjectType t, Map<String, Object> rec, String target, Long id) {
        for (IDataEntityProperty p : t.getProperties()) {
            Field f = (Field) p;
            Object v = rec.get(f.key);
            if (v == null) {
                continue;
            }
            if (f.kind == Field.Kind.REF) {
                if (target.equalsIgnoreCase(f.targetEntity(rec::get)) && v.equals(id)) {
                    return true;
                }
            } else if (f.kind == Field.Kind.MULTIREF && f.target.equals(target) && ((List<Long>) v).contains(id)
                    || f.kind == Field.Kind.ENTRY && !f.isLinked()
                    && ((List<Map<String, Object>>) v).stream().anyMatch(row -> refers(f.itemType, row, target, id))) {
                return true;
            }
        }
        return false;
    }
}
