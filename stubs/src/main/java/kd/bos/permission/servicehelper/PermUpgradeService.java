/* Stand-in for the host platform's PermUpgradeService: base class of permission upgrade hooks. */
package kd.bos.permission.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.service.upgrade.IUpgradeService;

public abstract class PermUpgradeService implements IUpgradeService {

    /** The stack trace of e as text. */
    protected String printMyStatckTrace(Exception e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
