/*
 * Runs the feebackshare operation on fee share records (cal_feeshare_newrecord) over data seeded
 * from feeback-share.sql. It checks that undoing a share removes it from the cost records, their
 * detail rows, the adjustment bills, the payable entries and the balance. Record 102 exercises an
 * actual share against a finance payable, and record 104 an estimated share against a business
 * payable. The result message reports counts of successes and failures. The batch tests check that
 * a refused record neither blocks nor silently refuses the others.
 */
package kd.fi.cal.opplugin.bill;

import static kd.fi.cal.opplugin.OpTestSupport.run;
import static kd.fi.cal.opplugin.OpTestSupport.seed;
import static kd.fi.cal.opplugin.OpTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

class FeeBackShareOpTest {
    private static final String RECORD = "cal_feeshare_newrecord";

    @BeforeEach
    void setUp() {
        seed("feeback-share.sql");
    }


    @Test
    void actualShareIsTakenBackOutOfCostRecordsBillsPayableAndBalance() {
        OperationResult result = run("feebackshare", RECORD, new Object[]{102L});
        assertEquals("反分摊成功数量：1,失败数量：0。FEEBACKSHARE", result.getMessage());
        // Entries 2011 and 2021 lose all fee and their allocated mark, going back to actual costs
        // 1000 and 500 at unit cost 100; 2011's fee of 30 (1030 before) is gone.
        assertEquals("0 0 0 1000 100 0|0 0 0 500 100 0", text("select ffee, funitfee, ftotalsharefee, factualcost, funitactualcost,"
                + " fisallocate from t_cal_calcostrecordentry where fentryid in (2011, 2021) order by fentryid"));
        assertEquals("1000 100|0 0", text("select factualcost, funitactualcost from t_cal_costrecord_detail where fentryid = 2011 order by fid"));
        // The fee record, its entries, the share details, the total-share rows and the adjustment
        // bill are all deleted.
        assertEquals("0 0 0 0 0", text("select (select count(*) from t_cal_feerecord where fid = 102), (select count(*) from"
                + " t_cal_feerecordentry where fid = 102), (select count(*) from t_cal_sharedetailentry), (select count(*) from"
                + " t_cal_fee_totalsharefee), (select count(*) from t_cal_costadjustbill)"));
        // Payable entry 7011 is unallocated again, with 50 open.
        assertEquals("0 0 50", text("select e.fisallocate, x.fallocatedamt, x.funallocatedamt from t_ap_finapbilldetailentry e"
                + " join t_ap_finapbilldetailentry_e x on x.fentryid = e.fentryid where e.fentryid = 7011"));
        // Balance 82 loses the share, leaving 1000 received in the period and 1500 at the end.
        assertEquals("1000 1500", text("select fperiodinactualcost, fperiodendactualcost from t_cal_balance where fid = 82"));
        // One app-log row names the record and organization 10.
        assertEquals("编号【WF-102】反分摊成功 10", text("select fopdescription, forgid from t_cal_applog"));
    }

    @Test
    void estimatedShareIsTakenBackOutOfCostRecordAndEstimatePayable() {
        OperationResult result = run("feebackshare", RECORD, new Object[]{104L});
        assertEquals("反分摊成功数量：1,失败数量：0。FEEBACKSHARE", result.getMessage());
        // Entry 2041 keeps no fee and goes back to an actual cost of 400.
        assertEquals("0 400 0", text("select ffee, factualcost, fisallocate from t_cal_calcostrecordentry where fentryid = 2041"));
        assertEquals("0 0 0", text("select (select count(*) from t_cal_esbilldetailentry), (select count(*) from t_cal_feerecord"
                + " where fid = 104), (select factualcost from t_cal_costrecord_detail where fid = 4)"));
        // The business payable entry returns its 12 to unallocated.
        assertEquals("0 0 12", text("select e.fisallocate, x.fallocatedamt, x.funallocatedamt from t_ap_busbillentry e"
                + " join t_ap_busbillentry_e x on x.fentryid = e.fentryid"));
        assertEquals("400", text("select fperiodendactualcost from t_cal_balance where fid = 83"));
    }

    @Test
    void recordWithLaterShareIsRefusedWithoutBlockingTheNextOneAndPayableIsLeftWhenAsked() {
        // With ignorefiroute=true the payable is left alone, so entry 7011 stays allocated with
        // 50.
        OperationResult result = run("feebackshare", RECORD, new Object[]{101L, 102L}, "ignorefiroute=true");
        assertTrue(result.getMessage().startsWith("反分摊成功数量：1,失败数量：1。FEEBACKSHARE"), result.getMessage());
        // Record 101 is refused because WF-103 shared after it, while 102 in the same batch still
        // goes through.
        assertTrue(result.getMessage().contains("勾稽序号【 WF-101】存在后续分摊，不能直接反分摊，请先反分摊如下勾稽序号的分摊记录：WF-103"));
        assertEquals("101|103|104", text("select fid from t_cal_feerecord order by fid"));
        assertEquals("1 50", text("select e.fisallocate, x.fallocatedamt from t_ap_finapbilldetailentry e"
                + " join t_ap_finapbilldetailentry_e x on x.fentryid = e.fentryid where e.fentryid = 7011"));
    }

    @Test
    void aRefusedRecordDoesNotSilentlyRefuseTheLaterShareItNamesInTheSameBatch() {
        // Record 101 is refused for the later share 103, yet 103 itself, named in that refusal,
        // succeeds and is removed.
        OperationResult result = run("feebackshare", RECORD, new Object[]{101L, 103L});
        assertTrue(result.getMessage().startsWith("反分摊成功数量：1,失败数量：1。FEEBACKSHARE"), result.getMessage());
        assertEquals("101|102|104", text("select fid from t_cal_feerecord order by fid"));
    }

    @Test
    void aRefusedBillUnauditUndoesOnlyItsOwnRecord() {
        // Moving adjustment bill 601 into a past period makes its unaudit fail, so record 102's
        // back share is refused.
        Store.update("UPDATE t_cal_costadjustbill SET fbookdate = '2024-03-20' WHERE fid = 601", new Object[0]);
        OperationResult result = run("feebackshare", RECORD, new Object[]{102L, 104L});
        assertTrue(result.getMessage().contains("单据为往期数据不允许反审核"), result.getMessage());
        // Entry 2011 keeps its fee of 30 (1000 + 30 = 1030), while record 104's entry 2041 is
        // undone to 0 and 400; only fee record 104 is removed.
        assertEquals("30 1030|0 400", text("select ffee, factualcost from t_cal_calcostrecordentry where fentryid in (2011, 2041)"
                + " order by fentryid"));
        assertEquals("101 102 103", text("select listagg(fid, ' ') within group (order by fid) from t_cal_feerecord"));
    }

    @Test
    void shareDatedInAnEarlierPeriodIsRefused() {
        // An April share date puts the share in a past period, so it is refused and nothing
        // changes: 2011 keeps fee 30 and the adjustment bill remains.
        Store.update("update t_cal_feerecord set fsharedate = '2024-04-25' where fid = 102", new Object[0]);
        OperationResult result = run("feebackshare", RECORD, new Object[]{102L});
        assertTrue(result.getMessage().startsWith("反分摊成功数量：0,失败数量：1。FEEBACKSHARE"), result.getMessage());
        assertTrue(result.getMessage().contains("勾稽序号：WF-102的分摊日期在往期"));
        assertEquals("30 1", text("select ffee, (select count(*) from t_cal_costadjustbill) from t_cal_calcostrecordentry where fentryid = 2011"));
    }
}
