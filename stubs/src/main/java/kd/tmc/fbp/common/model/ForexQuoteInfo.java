/* Replacement for the treasury base module's ForexQuoteInfo: one currency-pair quote as stored
 * in a forex quote table. */
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;

public class ForexQuoteInfo {

    private final String fxquote;

    private final BigDecimal buyPrice;

    private final BigDecimal sellPrice;

    public ForexQuoteInfo(String fxquote, BigDecimal buyPrice, BigDecimal sellPrice) {
        this.fxquote = fxquote;
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
    }

    /** The pair as stored, e.g. "USD/CNY" (currency numbers). */
    public String getFxquote() {
        return fxquote;
    }

    public BigDecimal getBuyPrice() {
        return buyPrice;
    }

    public BigDecimal getSellPrice() {
        return sellPrice;
    }
}
