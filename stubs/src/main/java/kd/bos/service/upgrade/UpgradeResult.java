/* Stand-in for the host platform's UpgradeResult: the outcome an upgrade hook reports. */
package kd.bos.service.upgrade;

/**
 * Plain mutable fields with getters and setters: success flag, error info, log and el.
 */
public class UpgradeResult {

    private String el;
    private String log;
    private boolean success;
    private String errorInfo;

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
