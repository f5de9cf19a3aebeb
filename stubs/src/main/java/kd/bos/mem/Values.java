/* Stand-in internals for the host platform's value handling: canonical value types per schema type, and the
 * normalised comparison used by QFilter matching and ordering. */
package kd.bos.mem;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;

public final class Values {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private Values() {
    }

    /** The canonical value of a scalar property: Integer, Long, BigDecimal, Date, Boolean or String. */
    public static Object convert(Field f, Object v) {
        switch (f.kind) {
            case TEXT:
            case LOCALIZED: return text(v);
            case INTEGER:
                BigDecimal i = toDecimal(v);
                return i == null ? 0 : i.intValue();
            case LONG:
                Long l = toLong(v);
                return l == null ? 0L : l;
            case DECIMAL:
                BigDecimal d = toDecimal(v);
                return d == null ? BigDecimal.ZERO : d;
            case DATE:
            case DATETIME: return toDate(v);
            case BOOLEAN: return toBool(v);
            case REF:
                Long id = toLong(v);
                return id == null || id == 0 ? null : id;
            default: return v instanceof Date ? new Date(((Date) v).getTime()) : v;
        }
    }

    public static String text(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return text(((DynamicObject) v).getPkValue());
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    /** A number, numeric text or object (its pk) as Long; null and blank text give null. */
    public static Long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || v instanceof String && ((String) v).isBlank()) {
            return null;
        }
        if (v instanceof Long) {
            return (Long) v;
        }
        return toDecimal(v).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = text(v).trim();
        try {
            return s.isEmpty() ? null : new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new KDBizException("Not a number: " + s);
        }
    }

    /** true, "1", "true" and non-zero numbers are true; null and everything else false. */
    public static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toDecimal(v).signum() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    /** A Date (copied), or text "yyyy-MM-dd" / "yyyy-MM-dd HH:mm:ss"; blank gives null. */
    public static Date toDate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim().replace('T', ' ');
        if (s.isEmpty()) {
            return null;
        }
        try {
            LocalDateTime t = s.length() <= 10 ? LocalDate.parse(s, DATE).atStartOfDay()
                    : LocalDateTime.parse(s.length() == 16 ? s + ":00" : s.substring(0, 19), DATE_TIME);
            return Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
        } catch (RuntimeException e) {
            throw new KDBizException("Not a date: " + s);
        }
    }

    /** "yyyy-MM-dd" for a day, "yyyy-MM-dd HH:mm:ss" when the date has a time of day. */
    public static String formatDate(Date d, boolean alwaysTime) {
        LocalDateTime t = LocalDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault());
        return !alwaysTime && t.toLocalTime().toSecondOfDay() == 0 ? t.format(DATE) : t.format(DATE_TIME);
    }

    /** A select-list or filter literal: integer (Integer, or Long when larger), decimal, or null if not a number. */
    public static Object parseNumber(String s) {
        if (!s.matches("-?\\d+(\\.\\d+)?")) {
            return null;
        }
        if (s.contains(".")) {
            return new BigDecimal(s);
        }
        long l = Long.parseLong(s);
        return l == (int) l ? (Object) (int) l : (Object) l;
    }

    /** The elements of an "in" value: a Collection, any array, or a single value. */
    public static List<Object> elements(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v instanceof Character ? v.toString() : v;
    }

    /** Normalised equality: numbers by value, booleans as true/"1"/1, dates by time, text exactly; null never equals. */
    public static boolean eq(Object a, Object b) {
        Integer c = cmp(a, b);
        return c != null && c == 0;
    }

    /** Normalised comparison, or null when a side is null or the values are not comparable. */
    public static Integer cmp(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return null;
        }
        try {
            if (a instanceof Boolean || b instanceof Boolean) {
                return Boolean.compare(toBool(a), toBool(b));
            }
            if (a instanceof Number || b instanceof Number) {
                return toDecimal(a).compareTo(toDecimal(b));
            }
            if (a instanceof Date || b instanceof Date) {
                return Long.compare(toDate(a).getTime(), toDate(b).getTime());
            }
        } catch (KDBizException | NullPointerException e) {
            return null;
        }
        return a.toString().compareTo(b.toString());
    }

    /** Evaluates "actual cp expected" for the QFilter operators; a multi-reference value matches by any element. */
    public static boolean test(String cp, Object actual, Object expected) {
        if (actual instanceof List && !"is null".equals(cp) && !"is not null".equals(cp)) {
            List<?> list = (List<?>) actual;
            return "not in".equals(cp) || "!=".equals(cp) ? list.stream().allMatch(a -> test(cp, a, expected))
                    : list.stream().anyMatch(a -> test(cp, a, expected));
        }
        switch (cp) {
            case "is null": return actual == null || actual instanceof List && ((List<?>) actual).isEmpty();
            case "is not null": return !test("is null", actual, null);
            case "in": return elements(expected).stream().anyMatch(e -> eq(actual, e));
            case "not in":
                List<Object> elements = elements(expected);
                return elements.isEmpty() || actual != null && elements.stream().noneMatch(e -> eq(actual, e));
            default:
                Integer c = cmp(actual, expected);
                if (c == null) {
                    return false;
                }
                switch (cp) {
                    case "=": return c == 0;
                    case "!=": return c != 0;
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    case "<": return c < 0;
                    default: return c <= 0;
                }
        }
    }

    /** A value as a literal of the DataSet.filter grammar (QFilter.toString). */
    public static String literal(Object v) {
        v = norm(v);
        if (v == null) {
            return "null";
        }
        if (v instanceof Collection || v.getClass().isArray()) {
            List<String> parts = new ArrayList<>();
            elements(v).forEach(e -> parts.add(literal(e)));
            return "(" + String.join(",", parts) + ")";
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Number) {
            return toDecimal(v).toPlainString();
        }
        if (v instanceof Date) {
            return "'" + formatDate((Date) v, true) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
