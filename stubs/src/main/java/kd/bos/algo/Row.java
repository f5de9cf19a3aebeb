/* Stand-in for the host platform's DataSet Row: typed access to one row's values by column
 * name, converting between the number types and text where callers read them differently. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) {
        return values[meta.indexOf(field)];
    }

    /** Text of the value; a decimal is written without exponent. */
    public String getString(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal d ? d.toPlainString() : v.toString();
    }

    /** The value as a Long; numbers are narrowed and text is parsed. */
    public Long getLong(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Number n) {
            return n.longValue();
        }
        return Long.valueOf(v.toString().trim());
    }

    /** The value as an Integer; numbers are narrowed and text is parsed. */
    public Integer getInteger(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Number n) {
            return n.intValue();
        }
        return Integer.valueOf(v.toString().trim());
    }

    /** The value as a BigDecimal; other numbers and numeric text are converted exactly. */
    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString().trim());
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }
}
