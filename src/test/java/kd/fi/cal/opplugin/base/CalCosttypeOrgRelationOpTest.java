/*
 * Tests the save and synmultifactory operations of cal_costtypeorg_relation on the
 * base-calrange.sql seed, reading back t_cal_costtypeorg ordered by storage org. Bill 41 is the
 * relation bill that save works on, bill 42 is the one that is switched to multi-factory, and bill
 * 43 names a cal org without storage orgs.
 */
package kd.fi.cal.opplugin.base;

import static kd.fi.cal.opplugin.OpTestSupport.messages;
import static kd.fi.cal.opplugin.OpTestSupport.rows;
import static kd.fi.cal.opplugin.OpTestSupport.run;
import static kd.fi.cal.opplugin.OpTestSupport.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

class CalCosttypeOrgRelationOpTest {
    private static final String RELATIONS =
            "select fid, fstorageorgunitid, finvaliddate from t_cal_costtypeorg order by fstorageorgunitid";

    @BeforeEach
    void setUp() {
        seed("base-calrange.sql");
    }

    @Test
    void saveUpdatesTheListedRelationsAndInsertsTheNewRows() {
        OperationResult result = run("save", "cal_costtypeorg_relation", new Object[]{41L});
        assertTrue(result.isSuccess(), messages(result));
        List<Object[]> relations = rows(RELATIONS);
        assertEquals(2, relations.size());
        // Relation 101 is updated in place and keeps its id on storage org 2, and the new row for
        // org 3 sorts after it.
        assertEquals(List.of(101L, 2L), List.of(relations.get(0)[0], relations.get(0)[1]));
        assertEquals(3L, relations.get(1)[1]);
    }

    @Test
    void saveRefusesDuplicatesDisabledAccountsAndMissingStorageOrgs() {
        run("save", "cal_costtypeorg_relation", new Object[]{41L});
        // Saving the same bill again finds its own stored relation for Store B and refuses it as a
        // duplicate.
        OperationResult duplicate = run("save", "cal_costtypeorg_relation", new Object[]{41L});
        assertTrue(messages(duplicate).contains("已存在核算组织【Cal org】成本账簿【Book 1】库存组织【Store B】的成本类型对应关系。"),
                messages(duplicate));
        // Once the storage org of entry 0 is cleared, the multi-factory account requires one.
        Store.update("update t_cal_costtypeorgrelationentry set fstorageorgunitid = 0 where fentryid = 0", null);
        OperationResult noStorageOrg = run("save", "cal_costtypeorg_relation", new Object[]{41L});
        assertTrue(messages(noStorageOrg).contains("成本账簿已经启用多工厂核算，必须录入对应的库存组织。"), messages(noStorageOrg));
        Store.update("update t_cal_costaccount set fenable = '0'", null);
        OperationResult disabled = run("save", "cal_costtypeorg_relation", new Object[]{41L});
        assertFalse(disabled.isSuccess());
        assertTrue(messages(disabled).contains("保存失败，账簿已禁用。"));
        // Only the two rows of the first save remain, so none of the refused saves wrote a row.
        assertEquals(2, rows(RELATIONS).size());
    }

    @Test
    void clearingTheStorageOrgOfAListedRelationIsNoDuplicateOfItself() {
        // Relation 101 stores org 2 while its listed entry clears it, and entry 0 and the app
        // parameters are removed; the save must not treat 101 as its own duplicate, and it stores
        // org 0.
        Store.runScript("UPDATE t_cal_costtypeorg SET fstorageorgunitid = 2 WHERE fid = 101;\n"
                + "UPDATE t_cal_costtypeorgrelationentry SET fstorageorgunitid = 0 WHERE fentryid = 101;\n"
                + "DELETE FROM t_cal_costtypeorgrelationentry WHERE fentryid = 0;\n"
                + "DELETE FROM t_bos_appparam;");
        OperationResult result = run("save", "cal_costtypeorg_relation", new Object[]{41L});
        assertTrue(result.isSuccess(), messages(result));
        assertEquals(0L, rows(RELATIONS).get(0)[1]);
    }

    @Test
    void anExpiredDuplicateWithoutStorageOrgOfAMultiFactoryOrgIsRefusedWithTheMessage() {
        // An invalid date in 2001 on the entry without a storage org does not exempt it, and the
        // duplicate message then leaves out the storage org.
        Store.update("update t_cal_costtypeorgrelationentry set fstorageorgunitid = 0, finvaliddate = '2001-01-01 00:00:00'"
                + " where fentryid = 0", null);
        OperationResult result = run("save", "cal_costtypeorg_relation", new Object[]{41L});
        assertTrue(messages(result).contains("已存在核算组织【Cal org】成本账簿【Book 1】的成本类型对应关系。"), messages(result));
    }

    @Test
    void synMultifactoryClosesTheOrgLevelRelationAndAddsOnePerStorageOrg() {
        // Relation 101 sorts first; its invalid date is set no later than now, with one second of
        // slack for the clock, and new rows follow for storage orgs 2 and 3.
        OperationResult result = run("synmultifactory", "cal_costtypeorg_relation", new Object[]{42L});
        assertTrue(result.isSuccess(), messages(result));
        List<Object[]> relations = rows(RELATIONS);
        assertEquals(3, relations.size());
        assertEquals(101L, relations.get(0)[0]);
        assertTrue(((Date) relations.get(0)[2]).before(new Date(System.currentTimeMillis() + 1000)));
        assertEquals(List.of(2L, 3L), List.of(relations.get(1)[1], relations.get(2)[1]));
    }

    @Test
    void synMultifactoryRefusesACalOrgWithoutStorageOrgs() {
        // The cal org of bill 43 has no storage orgs, so the switch fails with the org's name in
        // the message.
        OperationResult result = run("synmultifactory", "cal_costtypeorg_relation", new Object[]{43L});
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("Lone cal org核算组织“多工厂核算”修改失败，核算组织不存在对应的库存组织"));
    }
}
