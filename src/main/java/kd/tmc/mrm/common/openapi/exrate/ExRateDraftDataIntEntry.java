/*
 * One interest cash flow of an open API draft record; inExMap holds extra entry fields by key.
 */
package kd.tmc.mrm.common.openapi.exrate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class ExRateDraftDataIntEntry {

    private Date indate;

    private BigDecimal inamount;

    private Map<String, Object> inExMap;

    public Date getIndate() {
        return indate;
    }

    public void setIndate(Date indate) {
        this.indate = indate;
    }

    public BigDecimal getInamount() {
        return inamount;
    }

    public void setInamount(BigDecimal inamount) {
        this.inamount = inamount;
    }

    public Map<String, Object> getInExMap() {
        return inExMap;
    }

    public void setInExMap(Map<String, Object> inExMap) {
        this.inExMap = inExMap;
    }
}
