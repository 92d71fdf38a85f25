/*
 * Runs the excute operation of cal_standardcostregain for settings 1 and 2 seeded from
 * regain-records.sql. The job restores standard cost on the cost record details its filters
 * select, then rebuilds the difference bills. Bill 301 is unaudited and deleted, and new audited
 * adjustment bills are made for records whose standard and actual cost still differ. If that
 * unaudit is refused, the job stops with no detail changed and returns the messages.
 */
package kd.fi.cal.opplugin.setting;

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

class StandardCostRegainOPTest {
    private static final String FORM = "cal_standardcostregain";

    @BeforeEach
    void setUp() {
        seed("regain-records.sql");
    }

    /** "unit standard standard unit actual actual" of the detail rows, by id. */
    private static String details() {
        return text("select funitstandardcost, fstandardcost, funitactualcost, factualcost from t_cal_costrecord_detail order by fid");
    }

    @Test
    void excuteRestoresStandardCostAndRebuildsTheDifferenceBills() {
        OperationResult result = run("excute", FORM, new Object[]{1L});
        assertTrue(result.isSuccess(), messages(result));
        // 201 purchase: standard only (2.345 x 3 rounds to 7.04); 202 standard = actual: both; 203 after the range:
        // untouched; 204 outsourcing receipt: standard only, from the general cost type
        assertEquals("10 30 10 30|2.345 7.04 3.3333 10|5 20 5 20|1 3 10 30|10 20 12 24", details());
        // The entry's standard cost 37.04 is the sum of the standard costs 30 + 7.04 of its detail
        // rows, against an actual cost of 10+30 = 40.
        assertEquals("37.04 40.00", text("select concat(cast(fstandardcost as decimal(9,2)), ' ', cast(factualcost as decimal(9,2))) from t_cal_calcostrecordentry where fentryid = 2011"));
        assertEquals("99", text("select fstandardcost from t_cal_calcostrecordentry where fentryid = 2031"));
        // The old difference bill 301 is removed once its unaudit succeeds.
        assertEquals("0", text("select count(*) from t_cal_costadjustbill where fid = 301"));
        // The new bills carry the remaining differences: 201 gets 40 - 37.04 = 2.96, and 204 gets
        // 24 - 20 = 4.00 from its detail with standard 20 and actual 24; both have status C and
        // create type E.
        assertEquals("201 2011 2.96 C E|204 2041 4.00 C E|", text("select listagg(concat(e.finvbillid, ' ', e.finvbillentryid, ' ',"
                + " cast(e.fadjustamt as decimal(9,2)), ' ', b.fbillstatus, ' ', b.fcreatetype, '|'), '') within group (order by e.finvbillid)"
                + " from t_cal_costadjustbill b join t_cal_costadjustbillentry e on e.fid = b.fid"));
        // The 2.96 is carried by sub-element 74 alone; the other adjustment detail rows are zero.
        assertEquals("2.96", text("select fadjustamt from t_cal_costadjust_detail where fcostsubelementid = 74 and fadjustamt <> 0"));
    }

    @Test
    void anUnauditFailureStopsTheJobWithItsMessages() {
        // With this book date, bill 301's unaudit is refused as prior-period data.
        Store.update("update t_cal_costadjustbill set fbookdate = '2024-04-20' where fid = 301", new Object[0]);
        String before = details();
        OperationResult result = run("excute", FORM, new Object[]{1L});
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("单据为往期数据不允许反审核。"), messages(result));
        // The details are unchanged and bill 301 is still the only bill, status C, so the refusal
        // undoes the whole job.
        assertEquals(before, details());
        assertEquals("C 1", text("select concat(fbillstatus, ' ', (select count(*) from t_cal_costadjustbill)) from t_cal_costadjustbill"));
    }

    @Test
    void billNumbersBusinessObjectAndMaterialsNarrowTheRecords() {
        OperationResult result = run("excute", FORM, new Object[]{2L});
        assertTrue(result.isSuccess(), messages(result));
        // only 202 (OI-1, other receipt, material 52), where standard = actual: no bill is rebuilt
        assertEquals("1 3 10 30|32 96 3.3333 10|5 20 5 20|1 3 10 30|12 24 12 24", details());
        // Bill 301 stays because no bill is rebuilt for this setting.
        assertEquals("301", text("select listagg(fid, ',') from t_cal_costadjustbill"));
    }
}
