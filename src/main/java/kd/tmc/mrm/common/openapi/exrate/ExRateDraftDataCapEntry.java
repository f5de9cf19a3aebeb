/*
 * One principal cash flow of an open API draft record; capExMap holds extra entry fields by key.
 */
package kd.tmc.mrm.common.openapi.exrate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class ExRateDraftDataCapEntry {

    private Date capdate;

    private BigDecimal capamount;

    private Map<String, Object> capExMap;

    public Date getCapdate() {
        return capdate;
    }

    public void setCapdate(Date capdate) {
        this.capdate = capdate;
    }

    public BigDecimal getCapamount() {
        return capamount;
    }

    public void setCapamount(BigDecimal capamount) {
        this.capamount = capamount;
    }

    public Map<String, Object> getCapExMap() {
        return capExMap;
    }

    public void setCapExMap(Map<String, Object> capExMap) {
        this.capExMap = capExMap;
    }
}
