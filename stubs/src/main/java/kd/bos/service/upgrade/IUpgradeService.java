/* Stand-in for the host platform's IUpgradeService: a hook run by the upgrade after its SQL. */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
