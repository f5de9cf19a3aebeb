/* Stand-in for the host platform's QFilter: a condition "property op value"; and/or change the filter itself and
 * group left to right, so after a.and(x).or(y) it means ((a) AND (x)) OR (y). Matched against store records, and
 * printed by toString in the expression form that DataSet.filter parses. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.exception.KDBizException;
import kd.bos.mem.Values;

public class QFilter {

    private static final Set<String> OPERATORS = Set.of("=", "!=", ">", ">=", "<", "<=", "in", "not in", "is null", "is not null");

    private final String property;
    private final String cp;
    private final Object value;
    /** {"AND"|"OR", QFilter} applied in order to the condition so far. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        String op = cp == null ? "" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        op = "<>".equals(op) ? "!=" : op;
        if (!OPERATORS.contains(op)) {
            throw new KDBizException("Unsupported QFilter operator: " + cp);
        }
        this.property = property;
        this.cp = op;
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"AND", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"OR", other});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The field path of the first condition. */
    public String getProperty() {
        return property;
    }

    /** Stand-in internal: evaluates the filter with the value of each property path given by values. */
    public boolean match(Function<String, Object> values) {
        boolean result = Values.test(cp, values.apply(property), value);
        for (Object[] nest : nests) {
            QFilter other = (QFilter) nest[1];
            result = "AND".equals(nest[0]) ? result && other.match(values) : result || other.match(values);
        }
        return result;
    }

    /** Stand-in internal: adds every property path the filter uses. */
    public void collectProperties(Collection<String> out) {
        out.add(property);
        nests.forEach(nest -> ((QFilter) nest[1]).collectProperties(out));
    }

    /** "property op literal", composites as "(left) AND (right)" / "(left) OR (right)". */
    @Override
    public String toString() {
        String s = property + " " + cp + (cp.startsWith("is ") ? "" : " " + Values.literal(value));
        for (Object[] nest : nests) {
            s = "(" + s + ") " + nest[0] + " (" + nest[1] + ")";
        }
        return s;
    }
}
