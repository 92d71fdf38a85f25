/*
 * Submits cal_initbill bills seeded from init-bills.sql, with bill 1 saved in setUp first. The
 * tests check status changes and the lot-number check on material inventory info. They also check
 * comparisons with the upstream inventory initial bill: a cost mismatch only warns, while a gift
 * mismatch refuses. A refused or skipped bill must not block the others in a batch.
 */
package kd.fi.cal.opplugin.bill;

import static kd.fi.cal.opplugin.OpTestSupport.messages;
import static kd.fi.cal.opplugin.OpTestSupport.run;
import static kd.fi.cal.opplugin.OpTestSupport.seed;
import static kd.fi.cal.opplugin.OpTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

class InitCalBillSubmitOpTest {
    @BeforeEach
    void setUp() {
        seed("init-bills.sql");
        // Only bill 1 is saved first, so its entries are filled before submit; the other bills go
        // to submit as seeded.
        run("save", "cal_initbill", new Object[]{1L});
    }

    @Test
    void submitSetsStatusesAndRefusesAMissingLot() {
        OperationResult result = run("submit", "cal_initbill", new Object[]{1L, 3L});
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertTrue(messages(result).contains("分录第【1】行物料【Nut】的物料库存信息启用了批号管理，但是没有录入批号。"));
        // Submit moves bill 1 to status B with user 1 as last updater, and sets every entry to B
        // with stock-in date 2023-12-31; refused bill 3 stays at A.
        assertEquals("B 1", text("SELECT fbillstatus, flastupdateuserid FROM t_cal_initbill WHERE fid = 1"));
        assertEquals("A", text("SELECT fbillstatus FROM t_cal_initbill WHERE fid = 3"));
        assertEquals("B 2023-12-31|B 2023-12-31",
                text("SELECT fentrystatus, CAST(CAST(fstockindate AS DATE) AS VARCHAR) FROM t_cal_initbillentry WHERE fid = 1"));
        // The notcheckmatinvinfo option skips the lot-number check, so the same bill 3 then
        // submits.
        assertTrue(run("submit", "cal_initbill", new Object[]{3L}, "notcheckmatinvinfo=true").isSuccess());
    }

    @Test
    void upstreamCostMismatchWarnsAndGiftMismatchRefuses() {
        OperationResult result = run("submit", "cal_initbill", new Object[]{1L});
        assertTrue(result.isSuccess());
        // A cost that differs from the upstream bill gives only this warning; the bill still
        // succeeds.
        assertEquals("分录第【1】行成本与上游初始库存单不一致，请确认是否提交\n", messages(result));
        // Marking the upstream entries as gifts and resetting bill 1 to A lets it be submitted
        // again, this time against a gift mismatch.
        Store.update("UPDATE t_im_initbillentry SET fispresent = '1'", null);
        Store.update("UPDATE t_cal_initbill SET fbillstatus = 'A'", null);
        result = run("submit", "cal_initbill", new Object[]{1L});
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertTrue(messages(result).contains("分录第【1】行赠品与上游库存单据赠品不一致"));
    }

    @Test
    void aSkippedBillDoesNotFailTheOthers() {
        // Bills 9 and 10 may be skipped or refused; the test only requires bill 1 to succeed
        // alongside them.
        OperationResult result = run("submit", "cal_initbill", new Object[]{1L, 9L, 10L});
        assertTrue(result.getSuccessPkIds().contains(1L), messages(result));
    }
}
