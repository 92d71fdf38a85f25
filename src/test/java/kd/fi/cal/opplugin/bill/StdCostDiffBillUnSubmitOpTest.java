/*
 * Runs unsubmit on standard cost difference bill 1 seeded from stdcostdiff-feeshare.sql. It checks
 * that the bill and each of its entries return to status A, while bill 2, which is not in the
 * operation, keeps its entries at B.
 */
package kd.fi.cal.opplugin.bill;

import static kd.fi.cal.opplugin.OpTestSupport.run;
import static kd.fi.cal.opplugin.OpTestSupport.seed;
import static kd.fi.cal.opplugin.OpTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class StdCostDiffBillUnSubmitOpTest {
    @Test
    void unsubmitResetsEveryEntryAndTheBill() {
        seed("stdcostdiff-feeshare.sql");
        // Only bill 1 is passed; bill 2 shows that unsubmit touches no other bill.
        OperationResult result = run("unsubmit", "cal_stdcostdiffbill", new Object[]{1L});
        assertTrue(result.isSuccess());
        assertEquals("A|A", text("select fentrystatus from t_cal_stdcostdiffentry where fid = 1 order by fseq"));
        assertEquals("A", text("select fbillstatus from t_cal_stdcostdiff where fid = 1"));
        assertEquals("B|B", text("select fentrystatus from t_cal_stdcostdiffentry where fid = 2 order by fseq"));
    }
}
