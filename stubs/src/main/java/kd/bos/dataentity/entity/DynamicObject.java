/* Stand-in for the host platform's DynamicObject: a full object (entity or entry row; references are resolved
 * lazily from the in-memory store) or a flat query row (one value per select column). Names are
 * case-insensitive; a dotted name that is not a property of its own navigates through a reference. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.mem.Field;
import kd.bos.mem.MemStore;
import kd.bos.mem.Meta;
import kd.bos.mem.Values;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Object[] values;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
        for (IDataEntityProperty p : type.getProperties()) {
            values[((Field) p).index] = ((Field) p).newSlot();
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return Meta.field(type, name) != null;
    }

    /** The value: references as DynamicObject (or the raw id when set by id), multilingual texts as OrmLocaleValue. */
    public Object get(String name) {
        Field f = Meta.field(type, name);
        if (f == null) {
            return path(name, false);
        }
        Object v = slot(f);
        if (v instanceof MemStore.Ref) {
            DynamicObject o = MemStore.resolve(f, this, ((MemStore.Ref) v).id);
            synchronized (this) {
                if (o != null && values[f.index] == v) {
                    values[f.index] = o;
                }
            }
            return o;
        }
        return v;
    }

    public void set(String name, Object value) {
        Field f = Meta.require(type, name);
        Object v;
        switch (f.kind) {
            case ANY:
                v = value;
                break;
            case REF:
                v = value instanceof DynamicObject || value instanceof MemStore.Ref ? value : Values.convert(f, value);
                break;
            case LOCALIZED:
                v = new OrmLocaleValue(Values.text(value));
                break;
            case ENTRY:
            case MULTIREF:
                throw new KDBizException("Rows of '" + name + "' are changed through getDynamicObjectCollection");
            default:
                v = Values.convert(f, value);
        }
        // Rows of a multi-reference keep fbasedataid_id equal to the id of fbasedataid.
        Field idField = f.kind == Field.Kind.REF ? Meta.field(type, f.key + "_id") : null;
        Long id = idField == null ? null : v instanceof MemStore.Ref ? ((MemStore.Ref) v).id : Values.toLong(v);
        synchronized (this) {
            values[f.index] = v;
            if (idField != null) {
                values[idField.index] = id == null ? 0L : id;
            }
        }
    }

    public String getString(String name) {
        return Values.text(scalar(name));
    }

    /** The value as long; null gives 0, a reference gives the referenced id. */
    public long getLong(String name) {
        Long v = Values.toLong(scalar(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        BigDecimal v = Values.toDecimal(scalar(name));
        return v == null ? 0 : v.intValue();
    }

    public boolean getBoolean(String name) {
        return Values.toBool(scalar(name));
    }

    /** The value as BigDecimal; null gives zero. */
    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Values.toDecimal(scalar(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public Date getDate(String name) {
        Object v = scalar(name);
        return v == null || v instanceof Date ? (Date) v : Values.toDate(v);
    }

    /** The referenced object, or null; a reference set by id is loaded from the store. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        Field f = Meta.field(type, name);
        if (f == null || f.kind != Field.Kind.REF) {
            throw new KDBizException("'" + name + "' of '" + type.getName() + "' is not a reference");
        }
        return MemStore.resolve(f, this, Values.toLong(v));
    }

    /** Rows of an entry, sub-entry or multi-reference property (never null). */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (!(v instanceof DynamicObjectCollection)) {
            throw new KDBizException("'" + name + "' of '" + type.getName() + "' is not an entry");
        }
        return (DynamicObjectCollection) v;
    }

    /** The value of id (for a flat row: its id column, or null). */
    public Object getPkValue() {
        return Meta.field(type, "id") == null ? null : scalar("id");
    }

    private synchronized Object slot(Field f) {
        return values[f.index];
    }

    /** Like get, but a reference not yet loaded gives its id. */
    private Object scalar(String name) {
        Field f = Meta.field(type, name);
        if (f == null) {
            return path(name, true);
        }
        Object v = slot(f);
        return v instanceof MemStore.Ref ? ((MemStore.Ref) v).id : v;
    }

    /** "ref.field" navigation; "ref.id" needs no loading. */
    private Object path(String name, boolean scalar) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            throw new KDBizException("Property '" + name + "' not found in '" + type.getName() + "'");
        }
        Field f = Meta.require(type, name.substring(0, dot));
        String rest = name.substring(dot + 1);
        Object v = slot(f);
        if ("id".equalsIgnoreCase(rest) && (v instanceof MemStore.Ref || v instanceof Long)) {
            return v instanceof Long ? v : ((MemStore.Ref) v).id;
        }
        DynamicObject o = getDynamicObject(f.key);
        return o == null ? null : scalar ? o.scalar(rest) : o.get(rest);
    }
}
