/*
 * Gives the collection service the handler for one configuration entry. Every data source is
 * extracted by the same handler class, so the entry only travels on through the handler's context.
 */
package kd.tmc.mrm.business.service.integrate.draft.exrate;

import kd.tmc.mrm.business.service.integrate.draft.exrate.handler.ExRateDataGetHandler;
import kd.tmc.mrm.common.entry.DraftCfgEntry;

public class ExRateDataGetHandlerFactory {

    /** A new handler per entry; it learns the entry from initContext. */
    public static ExRateDataGetHandler createDraftDataGetHandler(DraftCfgEntry cfg) {
        return new ExRateDataGetHandler();
    }
}
