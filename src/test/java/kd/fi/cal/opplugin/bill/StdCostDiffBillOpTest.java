/*
 * Drives the cal_stdcostdiffbill operations save, submit, audit, unaudit, generatevoucher and
 * deletevoucher over bills seeded from std-bills.sql and a bill built in memory as an import.
 * Tests often run several operations in order and use Store scripts between runs to reset a status
 * or prepare a refusal. They read headers, entries, sub-entries, balances in t_cal_bal and
 * t_cal_bal_tp, the in-time buffer pool and group difference bills back as text. Audit calls to
 * the group-difference service are recorded in DispatchServiceHelper.CALLS, which setUp clears.
 */
package kd.fi.cal.opplugin.bill;

import static kd.fi.cal.opplugin.OpTestSupport.messages;
import static kd.fi.cal.opplugin.OpTestSupport.run;
import static kd.fi.cal.opplugin.OpTestSupport.seed;
import static kd.fi.cal.opplugin.OpTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class StdCostDiffBillOpTest {
    private static final String E = "cal_stdcostdiffbill";

    @BeforeEach
    void setUp() {
        seed("std-bills.sql");
        DispatchServiceHelper.CALLS.clear();
    }

    @Test
    void saveSetsThePeriodAndRefusesABillWithoutEntry() {
        OperationResult result = run("save", E, new Object[]{1L, 3L});
        // Bill 3 has no entry and is refused, so its period stays 0 while bill 1 gets period 102.
        assertEquals("[1]", result.getSuccessPkIds().toString());
        assertTrue(messages(result).contains("单据必须至少有一条分录"));
        assertEquals("1 102|3 0", text("select fid, fperiodid from t_cal_stdcostdiff where fid in (1, 3) order by fid"));
    }

    /**
     * Builds an unsaved import bill IMP-1 with one entry and two sub-entries for sub-elements 71
     * and 72. Each call makes a new object with the same bill number, which the duplicate-number
     * check below depends on.
     */
    private static DynamicObject importBill() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(E);
        bill.set("billno", "IMP-1");
        bill.set("billcretype", "import");
        bill.set("biztype", "A");
        bill.set("billtype_id", 80L);
        bill.set("costaccount_id", 1L);
        bill.set("bookdate", Timestamp.valueOf("2024-02-05 00:00:00"));
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("material_id", 30L);
        entry.set("storageorgunit_id", 10L);
        entry.set("warehouse_id", 20L);
        entry.set("invtype_id", 90L);
        entry.set("baseunit_id", 95L);
        for (long sub : new long[]{71L, 72L}) {
            DynamicObject detail = entry.getDynamicObjectCollection("subentryentity").addNew();
            detail.set("costelement_id", 70L);
            detail.set("costsubelement_id", sub);
            // Gives ddiff_g 71-67 = 4 and 72-67 = 5, so each sub row differs and the sums below
            // are checkable.
            detail.set("ddiff_g", BigDecimal.valueOf(sub - 67));
            detail.set("ddiff_h", BigDecimal.ONE);
        }
        return bill;
    }

    @Test
    void importSaveSumsTheSubEntriesAndRefusesATakenBillNo() {
        OperationResult result = OperationServiceHelper.executeOperate("save", E, new DynamicObject[]{importBill()}, OperateOption.create());
        assertTrue(result.isSuccess(), messages(result));
        // Save sums the sub-entries into the entry: fdiff_g 4+5 = 9, fdiff_h 1+1 = 2 and
        // fadjustamt 9+2 = 11. It also fills currency 7, period 102 and material category 40, and
        // puts adjustamt in fnoupdatecalfields.
        assertEquals("7 102 9 2 11 adjustamt 40", text("select h.fcurrencyid, h.fperiodid, e.fdiff_g, e.fdiff_h, e.fadjustamt,"
                + " e.fnoupdatecalfields, e.fmaterialcategoryid from t_cal_stdcostdiff h join t_cal_stdcostdiffentry e on e.fid = h.fid"
                + " where h.fbillno = 'IMP-1'"));
        // Each sub row's adjustamt is its ddiff_g plus ddiff_h: 4+1 = 5 and 5+1 = 6.
        assertEquals("5|6", text("select fsub_adjustamt from t_cal_stdcostdiffsubentry s join t_cal_stdcostdiffentry e"
                + " on e.fentryid = s.fentryid join t_cal_stdcostdiff h on h.fid = e.fid where h.fbillno = 'IMP-1' order by 1"));

        // A second, new import bill with the same number IMP-1 is refused.
        result = OperationServiceHelper.executeOperate("save", E, new DynamicObject[]{importBill()}, OperateOption.create());
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("单据编号已存在"), messages(result));
    }

    @Test
    void anImportedBillIsNoDuplicateOfItself() {
        assertTrue(OperationServiceHelper.executeOperate("save", E, new DynamicObject[]{importBill()}, OperateOption.create()).isSuccess());
        // Saving the stored IMP-1 again by its id passes, so the duplicate-number check does not
        // match the bill against itself.
        OperationResult result = run("save", E, new Object[]{Long.valueOf(text("select fid from t_cal_stdcostdiff where fbillno = 'IMP-1'"))});
        assertTrue(result.isSuccess(), messages(result));
    }

    @Test
    void submitFillsRangeAndStatusAndRefusesABookDateBeforeTheCurrentPeriod() {
        // Every bill is reset to status A so that submit accepts it.
        Store.runScript("update t_cal_stdcostdiff set fbillstatus = 'A';");
        OperationResult result = run("submit", E, new Object[]{1L, 2L});
        assertTrue(result.isSuccess(), messages(result));
        // Every entry gets status B and range 60; only entries 11 and 21 get adjustamt in
        // fnoupdatecalfields.
        assertEquals("11 B 60 adjustamt|12 B 60 |21 B 60 adjustamt|22 B 60 ", text(
                "select fentryid, fentrystatus, fcalrangeid, fnoupdatecalfields from t_cal_stdcostdiffentry where fid in (1, 2) order by 1"));
        assertEquals("1 102 1", text("select fid, fperiodid, flastupdateuserid from t_cal_stdcostdiff where fid = 1"));

        // Changing material 31's configuration property and reopening bill 2 makes submit demand
        // configuredcode on row 2.
        Store.runScript("update t_bd_material set fconfigproperties = '2' where fid = 31;\n"
                + "update t_cal_stdcostdiff set fbillstatus = 'A' where fid = 2;");
        result = run("submit", E, new Object[]{2L});
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("第2行:“configuredcode”"), messages(result));

        // Bill 4's book date lies before the start of the account's current period, so submit
        // refuses it.
        result = run("submit", E, new Object[]{4L});
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("标准成本差异单单据记账日期不能小于此成本账簿的当期期间起始日期"));
    }

    @Test
    void auditWritesStatusDetailAndBalanceAndCallsTheGroupDiffService() {
        // auditor_id=7 is passed as an operation option; bill 4 is refused as prior-period data,
        // so only bill 1 passes.
        OperationResult result = run("audit", E, new Object[]{1L, 4L}, "auditor_id=7");
        assertEquals("[1]", result.getSuccessPkIds().toString());
        // the auditor the option names, and the bill's audit date on its entries
        assertEquals("7 2", text("select fauditorid, count(*) from t_cal_stdcostdiff h join t_cal_stdcostdiffentry e on e.fid = h.fid"
                + " where h.fid = 1 and e.finvauditdate = h.fauditdate group by fauditorid"));
        assertTrue(messages(result).contains("标准成本差异单为往期数据不允许审核。"));
        // Audit sets bill status C, calc status A, source system A and keeps the book date.
        assertEquals("C A A 2024-02-10 00:00:00", text("select fbillstatus, fcalstatus, fsrcsys, cast(fbookdate as varchar) from t_cal_stdcostdiff where fid = 1"));
        assertEquals("C A D 0|C A D 0", text("select fentrystatus, fecalstatus, faccounttype, fqueuetype from t_cal_stdcostdiffentry where fid = 1"));
        // the sub-element the entry lacks gets a zero row (the account calculates by cost element)
        assertEquals("11 71 10|11 72 5|12 71 7|12 72 0",
                text("select fentryid, fcostsubelementid, fsub_adjustamt from t_cal_stdcostdiffsubentry where fentryid < 20 order by 1, 2"));
        // The balances 15 and 7 equal the sub-entry sums of entries 11 (10+5) and 12 (7+0).
        assertEquals("1_60_30_10_20_ 202402 15|1_60_31_10_20_ 202402 7",
                text("select fkeycol, fperiod, factualcost_bal from t_cal_bal order by 1"));
        // The group-difference service is called with the audited bill id only, not the refused
        // bill 4.
        assertTrue(DispatchServiceHelper.CALLS.toString().contains("CalGroupDiffBillService.createDiffGroupBill [{diffbillid=[1]}]"));
    }

    @Test
    void auditReadsThePricingMethodOfTheRange() {
        // entry 22 (warehouse 21: moving average) passes with its linked cost record, whose fields it takes,
        // and is refused without one
        assertTrue(run("audit", E, new Object[]{2L}).isSuccess());
        // Entry 21 keeps account type D and queue type 0, while entry 22 takes account type A,
        // queue type 7 and business type B1 from its linked cost record.
        assertEquals("D 0 |A 7 B1", text("select faccounttype, fqueuetype, finvbiztype from t_cal_stdcostdiffentry where fid = 2 order by fseq"));
        assertTrue(run("unaudit", E, new Object[]{2L}).isSuccess());
        // Clearing finvbillnum unlinks entry 22 from its cost record, and status B lets audit run
        // again.
        Store.runScript("update t_cal_stdcostdiffentry set finvbillnum = '' where fentryid = 22;\n"
                + "update t_cal_stdcostdiff set fbillstatus = 'B' where fid = 2;");
        OperationResult result = run("audit", E, new Object[]{2L});
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("存在计价方法是非标准成本法的物料【Copper】"), messages(result));
    }

    @Test
    void unauditReversesTheBalanceDeletesGroupBillsAndRefusesABillWithVoucher() {
        assertTrue(run("audit", E, new Object[]{1L, 2L}).isSuccess());
        // Links group bill 900 to entry 11 of bill 1 and adds a voucher tracker row for bill 2, so
        // the two bills meet different outcomes.
        Store.runScript("insert into t_cal_groupdiffbill (fid, fbillno, fcostaccountid) values (900, 'GDB-1', 1);\n"
                + "update t_cal_stdcostdiffentry set fgroupdiffbillid = 900 where fentryid = 11;\n"
                + "insert into t_ai_daptracker (fid, fsourcebillid) values (1, 2);");
        OperationResult result = run("unaudit", E, new Object[]{1L, 2L});
        // Bill 2 is refused because of its voucher tracker row; bill 1 returns to A on the header
        // and every entry, while bill 2 stays C.
        assertEquals("[1]", result.getSuccessPkIds().toString());
        assertTrue(messages(result).contains("成本调整单已生成凭证，不允许反审核"));
        assertEquals("A A A|C C C", text("select h.fbillstatus, min(e.fentrystatus), max(e.fentrystatus) from t_cal_stdcostdiff h"
                + " join t_cal_stdcostdiffentry e on e.fid = h.fid where h.fid in (1, 2) group by h.fid, h.fbillstatus order by h.fid"));
        // With bill 1's amounts reversed, the balances and t_cal_bal_tp hold only bill 2's effect,
        // and group bill 900, linked to bill 1, is deleted.
        assertEquals("1_60_30_10_20_ -4|1_60_31_10_20_ 0|1_60_31_10_21_ 2", text("select fkeycol, factualcost_bal from t_cal_bal order by 1"));
        assertEquals("2", text("select distinct fbillid from t_cal_bal_tp"));
        assertEquals("0", text("select count(*) from t_cal_groupdiffbill"));
    }

    @Test
    void unauditRefusesEveryBillOfAGroupBillWithVoucher() {
        assertTrue(run("audit", E, new Object[]{1L, 2L}).isSuccess());
        // Group bill 901 is marked as vouchered and linked to an entry of each bill, so unaudit
        // refuses both bills and keeps the group bill.
        Store.runScript("insert into t_cal_groupdiffbill (fid, fbillno, fcostaccountid, fisvoucher) values (901, 'GDV-1', 1, '1');\n"
                + "update t_cal_stdcostdiffentry set fgroupdiffbillid = 901 where fentryid in (11, 21);");
        OperationResult result = run("unaudit", E, new Object[]{1L, 2L});
        assertEquals("[]", result.getSuccessPkIds().toString(), messages(result));
        assertEquals("GDV-1", text("select fbillno from t_cal_groupdiffbill"));
    }

    @Test
    void inTimePoolTakesNonStandardEntriesInsteadOfTheBalanceAndUnauditTakesThemBack() {
        // Turns on entrysplitintimecal and moves entry 21 to warehouse 21 with a linked bill
        // number; both entries of bill 2 then go to the in-time buffer pool and none to
        // t_cal_bal_tp.
        Store.runScript("insert into t_cal_dbparam (fid, fkey, fvalue) values (2, 'entrysplitintimecal', 'true');\n"
                + "update t_cal_stdcostdiffentry set fwarehouseid = 21, finvbillnum = 'PUR-2' where fentryid = 21;");
        assertTrue(run("audit", E, new Object[]{2L}).isSuccess());
        assertEquals("2 21 audit|2 22 audit", text("select fbillid, fentryid, faction from t_cal_intimebufferpool order by 2"));
        assertEquals("0", text("select count(*) from t_cal_bal_tp"));
        assertTrue(run("unaudit", E, new Object[]{2L}).isSuccess());
        // Unaudit removes the pool rows that audit added.
        assertEquals("0", text("select count(*) from t_cal_intimebufferpool"));
    }

    @Test
    void voucherChecksPassAGoodBillAndRefuseEachBadOneOfTheBatch() {
        // Bill 4 loses its calc org and bill 2 gets create type E, which is refused with the
        // bill-synchronisation message; only bill 1 generates.
        Store.runScript("update t_cal_stdcostdiff set fcalorgid = 0 where fid = 4;\nupdate t_cal_stdcostdiff set fcreatetype = 'E' where fid = 2;");
        OperationResult result = run("generatevoucher", E, new Object[]{4L, 1L, 2L});
        assertEquals("[1]", result.getSuccessPkIds().toString());
        assertTrue(messages(result).contains("单据同步的差异单不允许生成凭证"), messages(result));

        // For deletion, bill 2 gets create type B, a January book date and a source bill number,
        // and an app parameter for org 10 sets dischargetype B. The expected refusals are manual
        // voucher deletion and a voucher in a closed costing period.
        Store.runScript("update t_cal_stdcostdiff set fcreatetype = 'B', fbookdate = '2024-01-20' where fid = 2;\n"
                + "update t_cal_stdcostdiffentry set fsrcbillnum = 'RED-1' where fid = 2;\n"
                + "insert into t_bos_appparam (fid, fappid, forg, fkey, fvalue) values (1, '/KIUHEXROK3D', 10, 'dischargetype', 'B');");
        result = run("deletevoucher", E, new Object[]{4L, 1L, 2L});
        assertEquals("[1]", result.getSuccessPkIds().toString());
        assertTrue(messages(result).contains("不允许手工删除凭证") && messages(result).contains("不能删除核算已结账期间的凭证"), messages(result));
    }
}
