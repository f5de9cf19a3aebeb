/* Stand-in for the host platform's IDataEntityProperty: a property of an entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    /** The schema type word, e.g. "text", "ref:bd_currency", "multiref:bos_org", "entry". */
    String getType();
}
