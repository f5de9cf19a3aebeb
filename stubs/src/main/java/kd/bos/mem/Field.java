/* Stand-in internals for the host platform's metadata: one property of an entity, entry, multi-reference row or
 * flat query row, with its schema type. */
package kd.bos.mem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;

public final class Field implements IDataEntityProperty {

    public enum Kind { TEXT, INTEGER, LONG, DECIMAL, DATE, DATETIME, BOOLEAN, LOCALIZED, REF, MULTIREF, ENTRY, ANY }

    /** Schema key (lowercase) or, for flat rows, the column name as written. */
    public final String key;
    public final String typeWord;
    public final Kind kind;
    /** Position of the value slot in a DynamicObject of the owning type. */
    public final int index;
    /** REF / MULTIREF: target entity key, or "@field" for a polymorphic reference. */
    public final String target;
    /** ENTRY: the row type; MULTIREF: the row type with fbasedataid / fbasedataid_id. */
    public DynamicObjectType itemType;
    /** Linked entry: entity holding the rows and its field that points at the header id. */
    public final String linkTable;
    public final String linkField;
    private final LocaleString displayName;

    public Field(String key, String typeWord, int index, String displayName, String linkTable, String linkField) {
        this.key = key;
        this.typeWord = typeWord;
        this.index = index;
        this.displayName = new LocaleString(displayName == null ? key : displayName);
        this.linkTable = linkTable;
        this.linkField = linkField;
        String t = typeWord;
        if (t.startsWith("ref:")) {
            kind = Kind.REF;
            target = t.substring(4).toLowerCase();
        } else if (t.startsWith("multiref:")) {
            kind = Kind.MULTIREF;
            target = t.substring(9).toLowerCase();
        } else {
            try {
                kind = Kind.valueOf(t.toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new KDBizException("Unknown type '" + t + "' of property " + key);
            }
            target = null;
        }
    }

    @Override
    public String getName() {
        return key;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public String getType() {
        return typeWord;
    }

    /** REF: the target entity key; a polymorphic reference reads it from the owner's field (values by name). */
    public String targetEntity(Function<String, Object> values) {
        return target.startsWith("@") ? Values.text(values.apply(target.substring(1))) : target;
    }

    public boolean isLinked() {
        return linkTable != null;
    }

    /** Value of an unset property in a store record or flat row. */
    public Object defaultValue() {
        switch (kind) {
            case INTEGER: return 0;
            case LONG: return 0L;
            case DECIMAL: return BigDecimal.ZERO;
            case BOOLEAN: return Boolean.FALSE;
            case MULTIREF: return new ArrayList<Long>();
            default: return null;
        }
    }

    /** Value of an unset property in a full object (collections and localized values are objects there). */
    public Object newSlot() {
        switch (kind) {
            case ENTRY: return new DynamicObjectCollection(itemType);
            case MULTIREF: return new MulBasedataDynamicObjectCollection(itemType);
            case LOCALIZED: return new OrmLocaleValue();
            default: return defaultValue();
        }
    }
}
