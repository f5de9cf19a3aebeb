/*
 * Runs ImportAndExportAuthUpgradeService once over the role permissions loaded from
 * validators.json. It then checks every perm_roleperm row afterwards as a "role entity item"
 * string.
 */
package kd.tmc.mrm.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.mrm.TestData;
import kd.tmc.mrm.business.upgrade.ImportAndExportAuthUpgradeService;

class ImportAndExportAuthUpgradeServiceTest {

    @Test
    void rolesHoldingTheFirstItemGetTheSecond() {
        TestData.load("validators.json");
        UpgradeResult result = new ImportAndExportAuthUpgradeService().afterExecuteSqlWithResult("", "", "", "");
        // The upgrade must report success before its grants are inspected.
        assertTrue(result.isSuccess());
        List<String> perms = QueryServiceHelper.query("perm_roleperm", "role,entitynum,permitem", null).stream()
                .map(r -> r.getString("role") + " " + r.getString("entitynum") + " " + r.getString("permitem"))
                .toList();
        // The count check catches duplicate grants, which the set comparison below would hide.
        assertEquals(7, perms.size());
        assertEquals(Set.of("risk_analyst mrm_subject 47156aff000000ac", "risk_analyst mrm_exrate_draft_cfg 47150e89000000ac",
                "risk_manager mrm_subject 4715a0df000000ac", "risk_manager mrm_subject 4730fc9f000003ae",
                "reader mrm_gap_analysis 47150e89000000ac",
                "risk_analyst mrm_subject 4730fc9f000003ae", "risk_analyst mrm_exrate_draft_cfg 4730fc9f000004ae"), new HashSet<>(perms));
    }
}
