/*
 * Runs as an upgrade hook after the upgrade SQL. It appends permission-item authorizations for
 * three mrm entities by passing a fixed table to the platform permission service and reports the
 * outcome in an UpgradeResult. A failure reported by the service gives an unsuccessful result that
 * carries the service's process text. An exception is logged and rethrown.
 */
package kd.tmc.mrm.business.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ImportAndExportAuthUpgradeService extends PermUpgradeService implements IUpgradeService {


    private static Log logger = LogFactory.getLog(ImportAndExportAuthUpgradeService.class);
    /**
     * Each non-empty array names the same entity twice, around two permission item ids, and ends
     * with an empty Long array; each is followed by an empty array. The list goes unchanged to
     * appendPermItemAuthUpgrade.
     */
    private static List<Object[]> permItemAuthList=  Arrays.asList(
            new Object[]{"mrm_subject","47156aff000000ac","mrm_subject","4730fc9f000003ae", new Long[0]},
            new Object[0],
            new Object[]{"mrm_subject","4715a0df000000ac","mrm_subject","4730fc9f000003ae", new Long[0]},
            new Object[0],
            new Object[]{"mrm_subject","47150e89000000ac","mrm_subject","4730fc9f000004ae", new Long[0]},
            new Object[0],

            new Object[]{"mrm_rate_draft_cfg","47156aff000000ac","mrm_rate_draft_cfg","4730fc9f000003ae", new Long[0]},
            new Object[0],
            new Object[]{"mrm_rate_draft_cfg","4715a0df000000ac","mrm_rate_draft_cfg","4730fc9f000003ae", new Long[0]},
            new Object[0],
            new Object[]{"mrm_rate_draft_cfg","47150e89000000ac","mrm_rate_draft_cfg","4730fc9f000004ae", new Long[0]},
            new Object[0],

            new Object[]{"mrm_exrate_draft_cfg","47156aff000000ac","mrm_exrate_draft_cfg","4730fc9f000003ae", new Long[0]},
            new Object[0],
            new Object[]{"mrm_exrate_draft_cfg","4715a0df000000ac","mrm_exrate_draft_cfg","4730fc9f000003ae", new Long[0]},
            new Object[0],
            new Object[]{"mrm_exrate_draft_cfg","47150e89000000ac","mrm_exrate_draft_cfg","4730fc9f000004ae", new Long[0]},
            new Object[0]
    );


    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set to warning before any work, so it stays warning on both success and
        // failure.
        result.setEl("warning");

        try {
            result.setLog("Process Start");
            StringBuilder processInfo = new StringBuilder();
            // processInfo is filled in by the call and read only when the result is not ok.
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(permItemAuthList,processInfo);
            if(upgradeResult.isOk()){
                result.setSuccess(true);
            }else{
                result.setSuccess(false);
                result.setErrorInfo(processInfo.toString());
            }
            result.setLog("Process End");
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = "Process Exception";
            logger.warn(errorInfo, e);
            // The exception is rethrown after logging, with the stack trace text appended, so the
            // result filled in this block is never returned.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }

        return result;
    }

}
