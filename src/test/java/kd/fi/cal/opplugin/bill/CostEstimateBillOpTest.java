/*
 * Drives the cost estimate bill's confirm (reached through submit or save) and cancel through
 * OpTestSupport over data seeded from est-fee.sql. Confirming bill 1 writes the estimated fees
 * into cost record 201 of the same period. For the earlier record 202 it creates and audits a cost
 * adjustment bill, or a standard cost difference bill when that entry's account type is D. It also
 * posts to the balance and marks the payable entries allocated. Cancel is checked to undo each of
 * these writes. Further tests cover the refusal rules, records that are split, deleted or charged
 * off, and a failed payable write-back, which must leave the bill and records unchanged.
 */
package kd.fi.cal.opplugin.bill;

import static kd.fi.cal.opplugin.OpTestSupport.messages;
import static kd.fi.cal.opplugin.OpTestSupport.run;
import static kd.fi.cal.opplugin.OpTestSupport.seed;
import static kd.fi.cal.opplugin.OpTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

class CostEstimateBillOpTest {
    private static final String BILL = "cal_costestimatebill";

    @BeforeEach
    void setUp() {
        seed("est-fee.sql");
    }


    @Test
    void confirmWritesTheSamePeriodFeeAndAuditsAnAdjustmentForTheEarlierRecord() {
        // Submit confirms bill 1 and leaves it at status C, last updated by user 1.
        OperationResult result = run("submit", BILL, new Object[]{1L});
        assertTrue(result.isSuccess(), messages(result));
        assertEquals("C 1", text("select concat(fbillstatus, ' ', flastupdateuserid) from t_cal_costestimatebill where fid = 1"));
        // record 201 (May, as the payable) takes freight 60 and insurance 40 straight
        assertEquals("108 1108 F", text("select concat(cast(ffee as int), ' ', cast(factualcost as int), ' ', fcostpricesource)"
                + " from t_cal_calcostrecordentry where fentryid = 2011"));
        // Record 201's 100 is spread over its first two detail rows: 1003 + 40 = 1043 and 5 + 60 =
        // 65, while the third row keeps 500.
        assertEquals("1043|65|500", text("select factualcost from t_cal_costrecord_detail order by fid"));
        // record 202 (April) gets an audited adjustment bill of freight 40 on the freight sub-element
        assertEquals("C F 40 2021", text("select concat(b.fbillstatus, ' ', b.fcreatetype, ' ', cast(e.fadjustamt as int), ' ', e.finvbillentryid)"
                + " from t_cal_costadjustbill b join t_cal_costadjustbillentry e on e.fid = b.fid"));
        // The adjustment's 40 sits on freight sub-element 74.
        assertEquals("40", text("select fadjustamt from t_cal_costadjust_detail where fcostsubelementid = 74"));
        // Against the cancelled values of 1008 and 1508, balance 82 rises by 140: 100 for record
        // 201 plus the 40 adjustment.
        assertEquals("1148 1648", text("select concat(cast(fperiodinactualcost as int), ' ', cast(fperiodendactualcost as int)) from t_cal_balance where fid = 82"));
        // Both entries of payable 500 become allocated, with 100 and 40 allocated and nothing left
        // unallocated.
        assertEquals("1 100 0 1 40 0", text("select listagg(concat(fisallocate, ' ', cast(fallocatedamt as int), ' ', cast(funallocatedamt as int)), ' ')"
                + " within group (order by e.fentryid) from t_ap_busbillentry e join t_ap_busbillentry_e x on x.fentryid = e.fentryid where e.fid = 500"));
    }

    @Test
    void cancelPutsRecordsBalancePayableAndStatusBack() {
        // Cancel needs a confirmed bill, so save confirms it first.
        assertTrue(run("save", BILL, new Object[]{1L}).isSuccess());
        OperationResult result = run("cancel", BILL, new Object[]{1L});
        assertTrue(result.isSuccess(), messages(result));
        // Record 201 returns to fee 8 and actual cost 1008, which is 1108 - 100; the unit cost
        // 100.8 is 1008 over a quantity of 10.
        assertEquals("8 1008 100.8", text("select concat(cast(ffee as int), ' ', cast(factualcost as int), ' ', cast(funitactualcost as decimal(10, 1)))"
                + " from t_cal_calcostrecordentry where fentryid = 2011"));
        // the price source loses the fee estimate and its designation (the save of the records keeps that)
        assertEquals("[] 0", text("select concat('[', fcostpricesource, '] ', fisdesignated) from t_cal_calcostrecordentry where fentryid = 2011"));
        assertEquals("9|9", text("select festimatebillid from t_cal_esbilldetailentry"));
        // The detail rows lose their 40 and 60 and return to 1003 and 5.
        assertEquals("1003|5|500", text("select factualcost from t_cal_costrecord_detail order by fid"));
        // The adjustment bill and its detail rows are deleted.
        assertEquals("0 0", text("select concat((select count(*) from t_cal_costadjustbill), ' ', (select count(*) from t_cal_costadjust_detail))"));
        assertEquals("1008 1508", text("select concat(cast(fperiodinactualcost as int), ' ', cast(fperiodendactualcost as int)) from t_cal_balance where fid = 82"));
        // The payable entries are unallocated again, with 100 and 40 open.
        assertEquals("0 0 100 0 0 40", text("select listagg(concat(fisallocate, ' ', cast(fallocatedamt as int), ' ', cast(funallocatedamt as int)), ' ')"
                + " within group (order by e.fentryid) from t_ap_busbillentry e join t_ap_busbillentry_e x on x.fentryid = e.fentryid where e.fid = 500"));
        // The estimate bill returns to status A and no estimate result of bill 1 remains.
        assertEquals("A 0", text("select concat(fbillstatus, ' ', (select count(*) from t_cal_costestimateresult where fid = 1)) from t_cal_costestimatebill where fid = 1"));
    }

    @Test
    void standardCostEntryGetsADifferenceBillThatCancelRemoves() {
        // Account type D on record 202's entry makes confirm create a standard cost difference
        // bill instead of an adjustment bill.
        Store.update("update t_cal_calcostrecordentry set faccounttype = 'D' where fentryid = 2021", new Object[0]);
        assertTrue(run("save", BILL, new Object[]{1L}).isSuccess());
        // The difference bill is at status C with a difference of 40, and no adjustment bill
        // exists.
        assertEquals("C 40 0", text("select concat(b.fbillstatus, ' ', cast(e.fdiff_k as int), ' ', (select count(*) from t_cal_costadjustbill))"
                + " from t_cal_stdcostdiff b join t_cal_stdcostdiffentry e on e.fid = b.fid"));
        assertTrue(run("cancel", BILL, new Object[]{1L}).isSuccess());
        // Cancel deletes the difference bill.
        assertEquals("0", text("select count(*) from t_cal_stdcostdiff"));
    }

    @Test
    void standardCostDifferenceBillPostsItsCostElementsToTheBalance() {
        Store.update("update t_cal_calcostrecordentry set faccounttype = 'D' where fentryid = 2021", new Object[0]);
        OperationResult result = run("save", BILL, new Object[]{1L});
        assertTrue(result.isSuccess(), messages(result));
        // the balance takes the difference bill's own cost-element rows: freight 40 on sub-element 74
        assertEquals("40", text("select cast(factualcost_bal as int) from t_cal_bal"));
        // Sub-element 74, carrying 40, is the only non-zero sub-entry of the difference bill.
        assertEquals("74 40", text("select concat(fcostsubelementid, ' ', cast(fsub_adjustamt as int)) from t_cal_stdcostdiffsubentry"
                + " where fsub_adjustamt <> 0"));
    }

    @Test
    void confirmAndCancelRefuseWhatTheRulesForbid() {
        // Bill 2's upstream estimate payable is not audited, so bill 2 cannot be confirmed.
        OperationResult result = run("save", BILL, new Object[]{2L});
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("上游暂估应付单非审核状态"), messages(result));
        // A pre-share amount of 50 no longer equals the sum of its shared amounts, so confirm is
        // refused; setting it back to 40 restores the match.
        Store.update("update t_cal_costestimateresult set fpreshareamount1 = 50 where fentryid = 22", new Object[0]);
        assertTrue(messages(run("save", BILL, new Object[]{1L})).contains("第1行的费用分摊金额不等于分摊后金额之和"));
        // Cancel is refused because bill 1 has not been confirmed.
        assertTrue(messages(run("cancel", BILL, new Object[]{1L})).contains("暂估完成的暂估单才能进行取消暂估"));
        Store.update("update t_cal_costestimateresult set fpreshareamount1 = 40 where fentryid = 22", new Object[0]);
        assertTrue(run("save", BILL, new Object[]{1L}).isSuccess());
        // Once record 201's entry is marked allocated, cancel is refused and the bill stays at
        // status C.
        Store.update("update t_cal_calcostrecordentry set fisallocate = '1' where fentryid = 2011", new Object[0]);
        assertTrue(messages(run("cancel", BILL, new Object[]{1L})).contains("暂估单已经分摊过不能取消暂估"));
        assertEquals("C", text("select fbillstatus from t_cal_costestimatebill where fid = 1"));
    }

    @Test
    void aResultWhoseIncomingCostRecordIsGoneIsPassedOverByCancelAndConfirm() {
        assertTrue(run("save", BILL, new Object[]{1L}).isSuccess());
        // Cancel passes over record 202 once it is flagged as split-created, and still returns the
        // bill to status A.
        Store.update("update t_cal_calcostrecord set fissplitcreate = '1' where fid = 202", new Object[0]);
        OperationResult result = run("cancel", BILL, new Object[]{1L});
        assertTrue(result.isSuccess(), messages(result));
        assertEquals("A", text("select fbillstatus from t_cal_costestimatebill where fid = 1"));
        // Reseeding restores a confirmable bill; record 202 is then deleted, and confirm still
        // succeeds and writes record 201's fee of 108.
        seed("est-fee.sql");
        Store.update("delete from t_cal_calcostrecordentry where fid = 202", new Object[0]);
        Store.update("delete from t_cal_calcostrecord where fid = 202", new Object[0]);
        result = run("save", BILL, new Object[]{1L});
        assertTrue(result.isSuccess(), messages(result));
        assertEquals("108", text("select cast(ffee as int) from t_cal_calcostrecordentry where fentryid = 2011"));
    }

    @Test
    void batchCancelChecksVouchersOfEachBillWithoutAnAdjustmentBill() {
        assertTrue(run("save", BILL, new Object[]{1L}).isSuccess());
        // bill 2 estimated onto record 203, whose fee voucher is made; it has no adjustment bill
        Store.update("insert into t_cal_calcostrecord (fid, fcostaccountid, fcalorgid, fbizdate, fcalbilltype, fisfeevoucher)"
                + " values (203, 100, 10, '2024-05-12', 'IN', '1')", new Object[0]);
        Store.update("insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fcalentryid, fbaseqty) values (2031, 203, 1, 1003, 1)", new Object[0]);
        Store.update("insert into t_cal_costestimateresult (fentryid, fid, fseq, fcalentryid, fcostdetailid) values (23, 2, 1, 1003, 2031)", new Object[0]);
        // Bill 2 is set to status C so that cancel checks it.
        Store.update("update t_cal_costestimatebill set fbillstatus = 'C' where fid = 2", new Object[0]);
        OperationResult result = run("cancel", BILL, new Object[]{1L, 2L});
        assertTrue(messages(result).contains("核算成本记录已经生成凭证，不允许反暂估"), messages(result));
        // Bill 1 is cancelled back to A while bill 2 stays at C, so each bill in the batch is
        // judged on its own.
        assertEquals("1 A|2 C", text("select fid, fbillstatus from t_cal_costestimatebill order by fid"));
    }

    @Test
    void confirmPassesOverAResultWhoseCostRecordIsChargedOff() {
        // With record 202 charged off, confirm makes no adjustment bill for it, yet record 201
        // still takes its 108.
        Store.update("update t_cal_calcostrecord set fischargeoff = '1' where fid = 202", new Object[0]);
        OperationResult result = run("save", BILL, new Object[]{1L});
        assertTrue(result.isSuccess(), messages(result));
        assertEquals("108 0", text("select concat(cast(ffee as int), ' ', (select count(*) from t_cal_costadjustbill))"
                + " from t_cal_calcostrecordentry where fentryid = 2011"));
    }

    @Test
    void aFailedWriteBackToThePayableFailsConfirmAndCancel() {
        // This check constraint makes the write of allocated amounts to the payable fail during
        // confirm.
        Store.update("alter table t_ap_busbillentry_e add constraint ck_est check (fallocatedamt = 0)", new Object[0]);
        assertFalse(run("save", BILL, new Object[]{1L}).isSuccess());
        // The failed confirm leaves bill 1 at status A and record 201's fee at 8, so none of its
        // earlier writes remain.
        assertEquals("A 8", text("select concat(fbillstatus, ' ', (select cast(ffee as int) from t_cal_calcostrecordentry where fentryid = 2011))"
                + " from t_cal_costestimatebill where fid = 1"));
        Store.update("alter table t_ap_busbillentry_e drop constraint ck_est", new Object[0]);
        assertTrue(run("save", BILL, new Object[]{1L}).isSuccess());
        // This constraint makes cancel's restore of unallocated amounts fail; bill 1 then stays at
        // status C with fee 108.
        Store.update("alter table t_ap_busbillentry_e add constraint ck_est check (funallocatedamt = 0)", new Object[0]);
        assertFalse(run("cancel", BILL, new Object[]{1L}).isSuccess());
        assertEquals("C 108", text("select concat(fbillstatus, ' ', (select cast(ffee as int) from t_cal_calcostrecordentry where fentryid = 2011))"
                + " from t_cal_costestimatebill where fid = 1"));
    }
}
