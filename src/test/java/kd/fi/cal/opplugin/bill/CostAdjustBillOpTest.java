/*
 * Drives the cost adjustment bill's save, submit and audit operations through OpTestSupport
 * against data seeded from adj-costadjust.sql. It then checks the rows each operation leaves in
 * the bill, entry, cost-adjust detail and balance tables. Each test calls run with an operation
 * key, the bill entity and primary keys. It reads results back with text, whose output the
 * assertions compare as rows joined by '|' and columns joined by spaces. Audit tests also count
 * the calls recorded by CalMoveInvoker and FIFOCalculate. Several tests first change seeded rows
 * through Store so that the operation reaches one specific rule.
 */
package kd.fi.cal.opplugin.bill;

import static kd.fi.cal.opplugin.OpTestSupport.messages;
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
import kd.fi.cal.business.calculate.out.CalMoveInvoker;
import kd.fi.cal.business.calculate.out.FIFOCalculate;

class CostAdjustBillOpTest {
    private static final String BILL = "cal_costadjust_subentity";

    @BeforeEach
    void setUp() {
        // Reseeding before each test keeps one test's status changes and postings from leaking
        // into the next.
        seed("adj-costadjust.sql");
        // The CALLS lists are static and shared by all tests, so they are emptied here; otherwise
        // the size-1 assertions in the audit test would also count calls made by earlier tests.
        CalMoveInvoker.CALLS.clear();
        FIFOCalculate.CALLS.clear();
    }


    @Test
    void saveSetsPeriodAndDiffTypeAndRefusesBillWithoutEntry() {
        // Bill 4 has no entry and is refused with the at-least-one-entry message, yet bill 1 in
        // the same batch still saves.
        OperationResult result = run("save", BILL, new Object[]{1L, 4L});
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertTrue(messages(result).contains("单据必须至少有一条分录"));
        // Save fills bill 1's period with 202405 and its difference type with B.
        assertEquals("202405 B", text("select concat(fperiodid, ' ', fdifftype) from t_cal_costadjustbill where fid = 1"));
    }

    @Test
    void importedBillsAreCheckedAndCompleted() {
        // importtype=1 makes save run the import checks; only bill 8 ends among the successes,
        // while the lot, warehouse-organization and configured-code messages all appear in the one
        // result.
        OperationResult result = run("save", BILL, new Object[]{8L, 9L}, "importtype=1");
        assertEquals(List.of(8L), result.getSuccessPkIds(), messages(result));
        String text = messages(result);
        assertTrue(text.contains("库存策略没有启用批号管理，但是录入了批号"), text);
        assertTrue(text.contains("录入的仓库【Other】不属于库存组织【Plant 1】"), text);
        assertTrue(text.contains("第1行:“configuredcode”"), text);
        // Save completes bill 8's currency to 97.
        assertEquals("97", text("select fcurrencyid from t_cal_costadjustbill where fid = 8"));
        assertEquals("95 96 lot,adjustamt|0 96 |", text("select listagg(concat(fproductlineid, ' ', fmaterialcategoryid, ' ',"
                + " fnoupdatecalfields, '|'), '') within group (order by fentryid) from t_cal_costadjustbillentry where fid = 8"));
    }

    @Test
    void submitSetsPeriodRangeAndEntryStatus() {
        // The bill is saved first so that its period is filled before submit.
        run("save", BILL, new Object[]{1L});
        OperationResult result = run("submit", BILL, new Object[]{1L});
        assertTrue(result.isSuccess(), messages(result));
        // Submit moves the bill to status B and stamps user 1 as last updater; each entry gets
        // calculation range 40 and entry status B.
        assertEquals("B 202405 1", text("select concat(fbillstatus, ' ', fperiodid, ' ', flastupdateuserid) from t_cal_costadjustbill where fid = 1"));
        assertEquals("40 B|40 B|", text("select listagg(concat(fcalrangeid, ' ', fentrystatus, '|'), '') from t_cal_costadjustbillentry where fid = 1"));
    }

    @Test
    void submitRefusesZeroAmountAndBookDateBeforeCurrentPeriod() {
        // Bill 5 is refused because its first entry's adjustment amount is zero.
        assertTrue(messages(run("submit", BILL, new Object[]{5L})).contains("第1行分录 , 调整金额不能为空或等于0。"));
        // Bill 6 is put back to status A so that submit reaches its book-date check, which refuses
        // a book date earlier than the start of the cost account's current period.
        Store.update("update t_cal_costadjustbill set fbillstatus = 'A' where fid = 6", new Object[0]);
        OperationResult result = run("submit", BILL, new Object[]{1L, 6L});
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("成本调整单单据记账日期不能小于此成本账簿的当期期间起始日期"));
        // Bill 1 is still at status A after the failed batch.
        assertEquals("A", text("select fbillstatus from t_cal_costadjustbill where fid = 1"));
    }

    @Test
    void auditPostsTheAdjustmentsIntoTheBalance() {
        // Audit needs status B, so bill 1 is moved there directly, while bill 2 is used as seeded.
        Store.update("update t_cal_costadjustbill set fbillstatus = 'B' where fid = 1", new Object[0]);
        OperationResult result = run("audit", BILL, new Object[]{1L, 2L});
        assertTrue(result.isSuccess(), messages(result));
        // Entry 22 ends with bill and entry status C, account type A and queue type 0.
        assertEquals("C C A 0", text("select concat(b.fbillstatus, ' ', e.fentrystatus, ' ', e.faccounttype, ' ', e.fqueuetype)"
                + " from t_cal_costadjustbill b join t_cal_costadjustbillentry e on e.fid = b.fid where e.fentryid = 22"));
        // one detail row per cost sub-element; the material element holds the amount
        assertEquals("-20", text("select fadjustamt from t_cal_costadjust_detail where fentryid = 22 and fcostsubelementid = 72"));
        assertEquals("0", text("select fadjustamt from t_cal_costadjust_detail where fentryid = 22 and fcostsubelementid = 74"));
        // M1: run 81 is split at 2024-05 (+130 received), the later run 83 moves too; M2: +30
        assertEquals("202404 202405 1000", text("select concat(fperiod, ' ', fendperiod, ' ', cast(fperiodendactualcost as int)) from t_cal_balance where fid = 81"));
        // The new 202405 row starts from run 81's end cost: 1000 at the beginning plus 130
        // received gives 1130 at the end.
        assertEquals("202406 1000 130 1130", text("select concat(fendperiod, ' ', cast(fperiodbeginactualcost as int), ' ',"
                + " cast(fperiodinactualcost as int), ' ', cast(fperiodendactualcost as int)) from t_cal_balance where fmaterialid = 51 and fperiod = 202405"));
        // Run 83 begins at 1130, the end of the new 202405 row, and ends at 1330.
        assertEquals("1130 1330", text("select concat(cast(fperiodbeginactualcost as int), ' ', cast(fperiodendactualcost as int)) from t_cal_balance where fid = 83"));
        assertEquals("530", text("select cast(fperiodendactualcost as int) from t_cal_balance where fmaterialid = 52 and fperiod = 202405"));
        // Auditing both bills calls the move invoker and the FIFO calculation once each.
        assertEquals(1, CalMoveInvoker.CALLS.size());
        assertEquals(1, FIFOCalculate.CALLS.size());
        // an audited bill is not audited (posted) again
        assertTrue(messages(run("audit", BILL, new Object[]{2L})).contains("audit needs status B, it is C"));
        // The M2 balance stays at 530 after the refused second audit.
        assertEquals("530", text("select cast(fperiodendactualcost as int) from t_cal_balance where fmaterialid = 52 and fperiod = 202405"));
    }

    @Test
    void eachBillTakesTheCostElementSettingOfItsOwnCostAccount() {
        // bill 1 on account 101 (no calculation by cost element), bill 2 on account 100 (by cost element: M2 -> Freight)
        Store.runScript("INSERT INTO t_cal_calpolicy (fid, fcalbycostelement, fperiodtypeid, fcurrencyid) VALUES (2, '0', 1, 97);\n"
                + "INSERT INTO t_cal_costaccount (fid, fname, fcalpolicyid, fcalorgid) VALUES (101, 'Book 2', 2, 10);\n"
                + "INSERT INTO t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fisenabled, fcurrentperiodid) VALUES (2, 1, 101, '1', 202405);\n"
                + "INSERT INTO t_cal_calrange (fid, fcostaccountid) VALUES (43, 101);\n"
                + "INSERT INTO t_cal_calrangeentry (fentryid, fid, fstorageorgunitid, fwarehouseid, faccounttype) VALUES (44, 43, 10, 0, 'A');\n"
                + "INSERT INTO t_cal_costtype (fid, fname) VALUES (5, 'CT');\n"
                + "INSERT INTO t_cal_costtypeorg (fid, fcostaccountid, fcosttypeid, fcalorgid, fstorageorgunitid, fbizstatus, feffectdate, finvaliddate)"
                + " VALUES (6, 100, 5, 10, 0, '1', '2020-01-01', '2099-01-01');\n"
                + "INSERT INTO t_cad_matcostinfo (fid, fcosttypeid, fmaterialid) VALUES (7, 5, 52);\n"
                + "INSERT INTO t_cad_matcostinfoentry (fentryid, fid, fseq, felementid, fsubelementid) VALUES (8, 7, 1, 73, 74);\n"
                + "UPDATE t_cal_costadjustbill SET fbillstatus = 'B', fcostaccountid = 101 WHERE fid = 1;");
        OperationResult result = run("audit", BILL, new Object[]{1L, 2L});
        assertTrue(result.isSuccess(), messages(result));
        // Entry 12 of bill 1 keeps its 50 on sub-element 72, while entry 22 of bill 2 moves its
        // -20 to sub-element 74.
        assertEquals("12 72 50|22 74 -20", text("select fentryid, fcostsubelementid, fadjustamt from t_cal_costadjust_detail"
                + " where fentryid in (12, 22) and fadjustamt <> 0 order by 1"));
    }

    @Test
    void auditRefusesStandardCostMaterialAndPastPeriodBill() {
        // Bill 3 holds Copper, a standard-cost material, so this audit fails with the
        // standard-cost message.
        OperationResult result = run("audit", BILL, new Object[]{2L, 3L});
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("存在计价方法是标准成本法的物料【Copper】，不允许生成调整实际成本的成本调整单"));
        // Balance 82 must keep its end cost of 500 after the failed audit.
        assertEquals("500", text("select cast(fperiodendactualcost as int) from t_cal_balance where fid = 82"));
        // Bill 6 is refused as past-period data.
        assertTrue(messages(run("audit", BILL, new Object[]{6L})).contains("成本调整单为往期数据不允许审核。"));
    }

    @Test
    void newBalanceModelPostsTheGivenDetailAndKeepsTheBalanceRecords() {
        // With newbalance on, audit posts to t_cal_bal and t_cal_balance_costadjust, and the old
        // balance row 81 keeps its 1000.
        Store.update("insert into t_cal_dbparam (fid, fkey, fvalue) values (1, 'newbalance', 'true')", new Object[0]);
        Store.update("update t_cal_costadjustbill set fbillstatus = 'B' where fid = 1", new Object[0]);
        // Entry 11 is split into 60 on sub-element 72 and 40 on 74, and entry 12 takes 50 on 72.
        String detail = "[{\"entryid\":11,\"costElementId\":71,\"costSubElementId\":72,\"adjustAmt\":60},"
                + "{\"entryid\":11,\"costElementId\":73,\"costSubElementId\":74,\"adjustAmt\":40},"
                + "{\"entryid\":12,\"costElementId\":71,\"costSubElementId\":72,\"adjustAmt\":50}]";
        // The detail passed as the CostAdjustDetailParms option is what audit writes, as the 40 on
        // sub-element 74 shows.
        OperationResult result = run("audit", BILL, new Object[]{1L}, "CostAdjustDetailParms=" + detail, "cal_balance_costadjust=1");
        assertTrue(result.isSuccess(), messages(result));
        assertEquals("40", text("select fadjustamt from t_cal_costadjust_detail where fentryid = 11 and fcostsubelementid = 74"));
        // Balance 91 takes entry 11's 60 + 40 = 100, which is also recorded as one adjustment row
        // of 100.
        assertEquals("1100", text("select cast(factualcost_bal as int) from t_cal_bal where fid = 91"));
        assertEquals("1000", text("select cast(fperiodendactualcost as int) from t_cal_balance where fid = 81"));
        assertEquals("100", text("select cast(fadjustamt as int) from t_cal_balance_costadjust where fbalanceid = 91"));
    }

    @Test
    void periodEndBillTurningTheBalanceNegativeIsRefused() {
        // With the balance check flags on, bill 7 would leave M2 with quantity and amount of
        // opposite direction, so audit refuses it.
        OperationResult result = run("audit", BILL, new Object[]{7L}, "cal_balance_costadjust=1", "checkBalQtyAmtDc=1");
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("出单失败：物料Copper:M2 出单后造成余额表中存在数量和金额方向不一致的数据."), messages(result));
        // Nothing is posted: balance 82 stays at 500 and no balance adjustment record is written.
        assertEquals("500 0", text("select concat(cast(fperiodendactualcost as int), ' ', (select count(*) from t_cal_balance_costadjust))"
                + " from t_cal_balance where fid = 82"));
    }
}
