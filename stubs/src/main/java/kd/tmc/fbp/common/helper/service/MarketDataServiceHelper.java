/* Replacement for the treasury base module's MarketDataServiceHelper: reads currency-pair
 * quotes from a forex quote table (bd_forexquote, entry rows {fxquote, buyprice, sellprice}). */
package kd.tmc.fbp.common.helper.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;

public class MarketDataServiceHelper {

    private MarketDataServiceHelper() {
    }

    /**
     * The quote of the pair "AAA/BBB" in the given quote table, or of its inverse "BBB/AAA" when
     * only that is set; the result carries the row's own pair and prices, not inverted. Null when
     * the table has neither. The last two arguments are not used. Reads only, so it is safe to
     * call from several threads.
     */
    public static ForexQuoteInfo getForexQuoteInfoWithoutThrow(long forexQuoteId, String currencyPair, Object quoteDate, Object option) {
        String[] ccys = currencyPair.split("/");
        String inverse = ccys.length == 2 ? ccys[1] + "/" + ccys[0] : currencyPair;
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_forexquote",
                "entryentity.fxquote as fxquote,entryentity.buyprice as buyprice,entryentity.sellprice as sellprice",
                new QFilter("id", "=", forexQuoteId).toArray());
        DynamicObject row = rows.stream().filter(r -> currencyPair.equals(r.getString("fxquote"))).findFirst()
                .orElseGet(() -> rows.stream().filter(r -> inverse.equals(r.getString("fxquote"))).findFirst().orElse(null));
        if (row == null) {
            return null;
        }
        return new ForexQuoteInfo(row.getString("fxquote"), row.getBigDecimal("buyprice"), row.getBigDecimal("sellprice"));
    }
}
