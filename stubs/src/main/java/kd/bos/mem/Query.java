/* Stand-in internals for the host platform's query engine: select lists (paths, aliases, literals), entry
 * expansion as a left join, reference paths, QFilter evaluation, order by and top, over the in-memory store. */
package kd.bos.mem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class Query {

    private static final Pattern ALIAS = Pattern.compile("(?i)^(.+?)\\s+as\\s+(\\S+)$");

    /** One expanded row: a header record and one row (or null: no rows) of each entry used. */
    private static final class Ctx {
        final MainEntityType type;
        final Map<String, Object> head;
        final Map<Field, Map<String, Object>> rows;

        Ctx(MainEntityType type, Map<String, Object> head, Map<Field, Map<String, Object>> rows) {
            this.type = type;
            this.head = head;
            this.rows = rows;
        }
    }

    private Query() {
    }

    /** Column names of a select list: the alias, or the item as written. */
    public static String[] columns(String select) {
        return items(select).stream().map(i -> i[0]).toArray(String[]::new);
    }

    /** One value array per matching expanded row, in select-list order. */
    public static List<Object[]> rows(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = Meta.entity(entity);
        List<String[]> items = items(select);
        List<String> paths = new ArrayList<>();
        items.stream().filter(i -> i[2] == null).forEach(i -> paths.add(i[1]));
        List<Object[]> result = new ArrayList<>();
        synchronized (MemStore.LOCK) {
            for (Ctx c : matching(t, paths, filters, orderBy)) {
                if (top > 0 && result.size() == top) {
                    break;
                }
                Object[] row = new Object[items.size()];
                for (int i = 0; i < row.length; i++) {
                    String[] item = items.get(i);
                    row[i] = item[2] != null ? literal(item[2]) : resolve(c, item[1]);
                }
                result.add(row);
            }
        }
        return result;
    }

    /** Distinct pks of the records with a matching expanded row. */
    public static List<Long> ids(MainEntityType t, QFilter[] filters, String orderBy, int top) {
        Set<Long> ids = new LinkedHashSet<>();
        synchronized (MemStore.LOCK) {
            for (Ctx c : matching(t, new ArrayList<>(), filters, orderBy)) {
                if (top > 0 && ids.size() == top) {
                    break;
                }
                ids.add((Long) c.head.get("id"));
            }
        }
        return new ArrayList<>(ids);
    }

    /** Rows of a linked entry by header id, each with its 1-based seq (call under LOCK). */
    static Map<Long, List<Map<String, Object>>> linkedRows(Field entry) {
        Map<Long, List<Map<String, Object>>> byHead = new HashMap<>();
        for (Map<String, Object> rec : MemStore.table(entry.linkTable).values()) {
            List<Map<String, Object>> rows = byHead.computeIfAbsent(Values.toLong(rec.get(entry.linkField)), k -> new ArrayList<>());
            Map<String, Object> row = new LinkedHashMap<>(rec);
            row.put("seq", rows.size() + 1);
            rows.add(row);
        }
        return byHead;
    }

    /** {name, path, literal text or null} per non-empty item. */
    private static List<String[]> items(String select) {
        List<String[]> items = new ArrayList<>();
        for (String part : (select == null ? "" : select).split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            Matcher m = ALIAS.matcher(s);
            String expr = m.matches() ? m.group(1).trim() : s;
            String name = m.matches() ? m.group(2) : s;
            boolean literal = expr.startsWith("'") || Values.parseNumber(expr) != null;
            items.add(new String[]{name, expr, literal ? expr : null});
        }
        return items;
    }

    private static Object literal(String expr) {
        return expr.startsWith("'") ? expr.substring(1, expr.length() - 1).replace("''", "'") : Values.parseNumber(expr);
    }

    /** Expanded rows of the entity that match all filters, ordered (call under LOCK). */
    private static List<Ctx> matching(MainEntityType t, List<String> paths, QFilter[] filters, String orderBy) {
        List<Object[]> order = new ArrayList<>();
        for (String part : (orderBy == null ? "" : orderBy).split(",")) {
            String[] words = part.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                order.add(new Object[]{words[0], words.length > 1 && "desc".equalsIgnoreCase(words[1])});
                paths.add(words[0]);
            }
        }
        List<QFilter> active = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    active.add(f);
                    f.collectProperties(paths);
                }
            }
        }
        List<Ctx> result = new ArrayList<>();
        for (Ctx c : expand(t, paths)) {
            if (active.stream().allMatch(f -> f.match(p -> resolve(c, p)))) {
                result.add(c);
            }
        }
        Comparator<Ctx> cmp = (a, b) -> 0;
        for (Object[] o : order) {
            String path = (String) o[0];
            Comparator<Ctx> key = (a, b) -> compare(resolve(a, path), resolve(b, path));
            cmp = cmp.thenComparing((boolean) o[1] ? key.reversed() : key);
        }
        result.sort(cmp);
        return result;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer c = Values.cmp(a, b);
        return c == null ? 0 : c;
    }

    /** Header records times the rows of every entry a path goes into; a header without rows keeps one row of nulls. */
    private static List<Ctx> expand(MainEntityType t, Collection<String> paths) {
        Map<Field, Map<Long, List<Map<String, Object>>>> entries = new LinkedHashMap<>();
        for (String p : paths) {
            Field f = Values.parseNumber(p) != null ? null : Meta.require(t, p.split("\\.")[0]);
            if (f != null && f.kind == Field.Kind.ENTRY && !entries.containsKey(f)) {
                entries.put(f, f.isLinked() ? linkedRows(f) : null);
            }
        }
        List<Ctx> result = new ArrayList<>();
        for (Map<String, Object> head : MemStore.table(t.getName()).values()) {
            List<Ctx> ctxs = List.of(new Ctx(t, head, new HashMap<>()));
            for (Map.Entry<Field, Map<Long, List<Map<String, Object>>>> e : entries.entrySet()) {
                Field f = e.getKey();
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> rows = e.getValue() != null ? e.getValue().getOrDefault(head.get("id"), List.of())
                        : (List<Map<String, Object>>) head.getOrDefault(f.key, List.of());
                if (rows.isEmpty()) {
                    continue;
                }
                List<Ctx> next = new ArrayList<>();
                for (Ctx c : ctxs) {
                    for (Map<String, Object> row : rows) {
                        Map<Field, Map<String, Object>> chosen = new HashMap<>(c.rows);
                        chosen.put(f, row);
                        next.add(new Ctx(t, head, chosen));
                    }
                }
                ctxs = next;
            }
            result.addAll(ctxs);
        }
        return result;
    }

    /** The value of a path on an expanded row: references as ids, multilingual texts as String. */
    private static Object resolve(Ctx c, String path) {
        Object number = Values.parseNumber(path);
        if (number != null) {
            return number;
        }
        String[] segs = path.split("\\.");
        Field f = Meta.require(c.type, segs[0]);
        if (f.kind == Field.Kind.ENTRY) {
            if (segs.length < 2) {
                throw new KDBizException("Entry " + path + " needs a field");
            }
            return walk(c.rows.get(f), Meta.require(f.itemType, segs[1]), segs, 2);
        }
        return walk(c.head, f, segs, 1);
    }

    private static Object walk(Map<String, Object> rec, Field f, String[] segs, int i) {
        if (rec == null) {
            return null;
        }
        Object v = rec.containsKey(f.key) ? rec.get(f.key) : f.defaultValue();
        if (i == segs.length) {
            if (f.kind == Field.Kind.ENTRY) {
                throw new KDBizException("Entry " + String.join(".", segs) + " needs a field");
            }
            return v instanceof Date ? new Date(((Date) v).getTime()) : v instanceof List ? new ArrayList<>((List<?>) v) : v;
        }
        if (f.kind != Field.Kind.REF) {
            throw new KDBizException("Cannot select " + String.join(".", segs) + ": " + f.key + " is not a reference");
        }
        if (v == null || i == segs.length - 1 && "id".equalsIgnoreCase(segs[i])) {
            return v;
        }
        MainEntityType t = Meta.find(f.targetEntity(rec::get));
        return t == null ? null : walk(MemStore.table(t.getName()).get(v), Meta.require(t, segs[i]), segs, i + 1);
    }
}
