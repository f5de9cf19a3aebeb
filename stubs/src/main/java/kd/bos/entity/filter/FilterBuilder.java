/* Stand-in for the host platform's FilterBuilder: turns a saved FilterCondition into QFilters on
 * an entity type. A row with base data values on a reference field f gives "f.number in (...)";
 * a row with values gives "f <compareType> value(s)" with the values converted to the field's type. */
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.mem.Values;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter qFilter;
    private List<QFilter> qFilters = new ArrayList<>();

    /** The flag (always true in callers) is not used by the stand-in. */
    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean flag) {
        this.type = type;
        this.condition = condition;
    }

    /**
     * Builds one QFilter per row and the whole condition, the rows joined by their logic from left
     * to right. Throws KDBizException when a row names a field the type lacks or holds a value
     * that does not fit the field. The flag (always true in callers) is not used.
     */
    public void buildFilter(boolean flag) {
        qFilters = new ArrayList<>();
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            qFilters.add(build(row));
            // A fresh QFilter for the whole condition, because and/or change the filter they join.
            QFilter f = build(row);
            qFilter = qFilter == null ? f : "or".equalsIgnoreCase(row.logic) ? qFilter.or(f) : qFilter.and(f);
        }
    }

    /** The whole condition, or null when it has no rows. */
    public QFilter getQFilter() {
        return qFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    private QFilter build(SimpleFilterRow row) {
        IDataEntityProperty property = type.getProperties().get(row.fieldName);
        if (property == null) {
            throw new KDBizException("Field " + row.fieldName + " is not a property of " + type.getName());
        }
        String op = String.valueOf(row.compareType).trim().toLowerCase(Locale.ROOT);
        if (!row.baseDataIds.isEmpty()) {
            boolean reference = property.getType().startsWith("ref:");
            List<Object> numbers = new ArrayList<>();
            row.baseDataIds.forEach(v -> numbers.add(reference ? String.valueOf(v.value) : convert(property, v.value)));
            return new QFilter(property.getName() + (reference ? ".number" : ""), "not in".equals(op) ? "not in" : "in", numbers);
        }
        if ("is null".equals(op)) {
            return QFilter.isNull(property.getName());
        }
        if ("is not null".equals(op)) {
            return QFilter.isNotNull(property.getName());
        }
        List<Object> values = new ArrayList<>();
        row.value.forEach(v -> values.add(convert(property, v.value)));
        Object value = op.endsWith("in") ? values : values.isEmpty() ? null : values.get(0);
        return new QFilter(property.getName(), op, value);
    }

    /** A value in the Java type of the field's schema type word (references hold their id). */
    private static Object convert(IDataEntityProperty property, Object value) {
        String type = property.getType();
        String text = value == null ? null : value.toString().trim();
        if (text == null) {
            return null;
        }
        try {
            return switch (type) {
                case "integer" -> Integer.valueOf(text);
                case "long" -> Long.valueOf(text);
                case "decimal" -> new BigDecimal(text);
                case "boolean" -> "1".equals(text) || "true".equalsIgnoreCase(text);
                // The store's date reader; blank text (no date there) does not fit here, as for numbers.
                case "date", "datetime" -> {
                    if (text.isEmpty()) {
                        throw new KDBizException(text);
                    }
                    yield Values.toDate(text);
                }
                // ref:<entity>, ref:@<field> and multiref:<entity> hold ids; other types keep the text.
                default -> type.contains("ref:") ? Long.valueOf(text) : text;
            };
        } catch (NumberFormatException | KDBizException e) {
            throw new KDBizException("Value " + text + " does not fit field " + property.getName());
        }
    }
}
