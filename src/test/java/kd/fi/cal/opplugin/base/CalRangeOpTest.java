/*
 * Tests audit, unaudit, enable and disable of cal_bd_calrange on the base-calrange.sql seed. They
 * check the range and account type written onto cost record entries, and the sort calls recorded
 * in AutoSortHelperNew.CALLS and AutoSortServic.CALLS, which are cleared before each test.
 * records() writes each entry as id=range followed directly by the account type, so 311=21A is
 * range 21 with type A and 321=0 is range 0 with no type.
 */
package kd.fi.cal.opplugin.base;

import static kd.fi.cal.opplugin.OpTestSupport.messages;
import static kd.fi.cal.opplugin.OpTestSupport.rows;
import static kd.fi.cal.opplugin.OpTestSupport.run;
import static kd.fi.cal.opplugin.OpTestSupport.seed;
import static kd.fi.cal.opplugin.OpTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.fi.cal.business.autosort.AutoSortHelperNew;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;

class CalRangeOpTest {
    @BeforeEach
    void setUp() {
        seed("base-calrange.sql");
        AutoSortHelperNew.CALLS.clear();
        AutoSortServic.CALLS.clear();
    }

    /** entry id=range and account type of the cost record entries. */
    private static String records() {
        return text("select concat(fentryid, '=', fcalrangeid, faccounttype) from t_cal_calcostrecordentry order by fentryid");
    }

    @Test
    void auditStampsTheRangesAndWritesThemIntoTheirCostRecords() {
        OperationResult result = run("audit", "cal_bd_calrange", new Object[]{21L, 22L});
        assertTrue(result.isSuccess(), messages(result));
        // 21 holds all of org 2 but warehouse 502, which 22 names; 24 names 503 of org 3; 331 is of another account
        assertEquals("311=21A|312=22B|321=0|331=0", records());
        assertEquals(1L, rows("select fauditorid from t_cal_calrange where fid = 22").get(0)[0]);
        // One rebuild of account 10 per audited range, so ranges 21 and 22 make two calls with the
        // same reason.
        assertEquals(List.of("rebuildAllSortResultByCostAccounts [10] 核算范围审核",
                "rebuildAllSortResultByCostAccounts [10] 核算范围审核"), AutoSortHelperNew.CALLS);
        // After the audit, no stop-sync setting is left unfinished.
        assertEquals(0L, rows("select count(*) from t_cal_stopsyncsetting where fisfinish = '0'").get(0)[0]);
    }

    @Test
    void auditRefusesARangeWhoseDivideBasisDiffersFromItsAccount() {
        OperationResult result = run("audit", "cal_bd_calrange", new Object[]{24L});
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("核算范围的划分依据与成本账簿的划分依据不一致"));
    }

    @Test
    void unauditIsRefusedWhileRecordsCarryTheRangeUnlessTheParameterNamesTheOrg() {
        run("audit", "cal_bd_calrange", new Object[]{21L});
        OperationResult refused = run("unaudit", "cal_bd_calrange", new Object[]{21L});
        assertFalse(refused.isSuccess());
        assertTrue(messages(refused).contains("此核算范围已发生业务数据，不允许反审核"));
        // A true ischeckexistdata parameter for org 1 lets the unaudit through despite the
        // records; it clears range 21 from entry 311 and resets the auditor to 0.
        Store.update("insert into t_cal_dbparam (fid, fkey, fvalue, forg) values (1, 'ischeckexistdata', 'true', 1)", null);
        OperationResult result = run("unaudit", "cal_bd_calrange", new Object[]{21L});
        assertTrue(result.isSuccess(), messages(result));
        assertEquals("311=0A|312=0|321=0|331=0", records());
        assertEquals(0L, rows("select fauditorid from t_cal_calrange where fid = 21").get(0)[0]);
    }

    @Test
    void unauditIsRefusedForARangeOnASubmittedAdjustmentBillButNotOnASavedOne() {
        // Bill 61 in status A uses range 21 and bill 62 in status B uses range 22; only 21 is
        // unaudited, so a status B bill blocks the unaudit and a status A bill does not.
        Store.runScript("INSERT INTO t_cal_costadjustbill (fid, fbillstatus) VALUES (61, 'A'), (62, 'B');\n"
                + "INSERT INTO t_cal_costadjustbillentry (fentryid, fid, fcalrangeid) VALUES (611, 61, 21), (621, 62, 22);");
        OperationResult result = run("unaudit", "cal_bd_calrange", new Object[]{21L, 22L});
        assertEquals(List.of(21L), result.getSuccessPkIds());
        assertTrue(messages(result).contains("此核算范围已发生业务数据"));
    }

    @Test
    void enableSetsTheFlagAndWritesTheRanges() {
        OperationResult result = run("enable", "cal_bd_calrange", new Object[]{21L, 22L});
        assertTrue(result.isSuccess(), messages(result));
        assertEquals("311=21A|312=22B|321=0|331=0", records());
        assertEquals(2L, rows("select count(*) from t_cal_calrange where fenable = '1'").get(0)[0]);
        // Enabling two ranges makes a single rebuild call, where the audit made one per range.
        assertEquals(List.of("rebuildAllSortResultByCostAccounts [10] 核算范围启用"), AutoSortHelperNew.CALLS);
    }

    @Test
    void enableRefusesRangesHoldingWhatAnotherEnabledRangeHoldsAndAnotherDivideBasis() {
        // Only 22 is enabled; 23 (CR-3) repeats the storage org and warehouses of 22 (CR-2),
        // enabled in the same batch, and 24 fails on divide basis; afterwards 23 alone is still
        // refused.
        OperationResult first = run("enable", "cal_bd_calrange", new Object[]{22L, 23L, 24L});
        assertEquals(List.of(22L), first.getSuccessPkIds());
        assertTrue(messages(first).contains("核算范围CR-3的库存组织和仓库与已启用的核算范围CR-2重复。"), messages(first));
        assertTrue(messages(first).contains("核算范围的划分依据与成本账簿的划分依据不一致"));
        OperationResult again = run("enable", "cal_bd_calrange", new Object[]{23L});
        assertTrue(messages(again).contains("与已启用的核算范围CR-2重复"), messages(again));
    }

    @Test
    void disableTakesTheRangeOffItsRecordsAndSortsAllAccountsUnderTheNewGroupModel() {
        run("enable", "cal_bd_calrange", new Object[]{21L, 22L});
        // With isnewgroupmodel true at org 0, disabling 22 records one sortByAsync call with a
        // null argument; entry 312 loses its range but keeps type B.
        Store.update("insert into t_cal_dbparam (fid, fkey, fvalue, forg) values (2, 'isnewgroupmodel', 'true', 0)", null);
        OperationResult result = run("disable", "cal_bd_calrange", new Object[]{22L});
        assertTrue(result.isSuccess(), messages(result));
        assertEquals("311=21A|312=0B|321=0|331=0", records());
        assertEquals("0", rows("select fenable from t_cal_calrange where fid = 22").get(0)[0]);
        assertEquals(List.of("sortByAsync null"), AutoSortServic.CALLS);
    }
}
