/*
 * Runs the temporary and formal voucher deletion operations on cost records seeded from
 * vouch-records.sql, and checks which vouchers and flags are removed and which records are
 * refused.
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

class CostRecordDeleteVoucherOPTest {
    @BeforeEach
    void setUp() {
        seed("vouch-records.sql");
    }

    @Test
    void deletingTheTemporaryVoucherClearsTheChildRecords() {
        // Record 101 has no temporary voucher and is refused. Deleting 102's voucher removes GL
        // voucher 5002 and also clears the temporary-voucher flag of record 103, which was not
        // selected.
        OperationResult result = run("deletetempvoucher", "cal_costrecord", new Object[]{101L, 102L});
        assertEquals(List.of(102L), result.getSuccessPkIds());
        assertTrue(messages(result).contains("选中的单据尚未生成暂估凭证或凭证已删除"), messages(result));
        assertEquals("", text("select fid from t_gl_voucher where fid = 5002"));
        assertEquals("0", text("select fistempvoucher from t_cal_calcostrecord where fid = 103"));
    }

    @Test
    void formalVoucherGoesWithStaleRowsButNotOneFromPayables() {
        // Record 111's formal voucher came from a payable write-back and is kept as 5011; 102's
        // voucher 5001 is deleted along with the voucher link row for 5009.
        OperationResult result = run("deletefivoucher", "cal_costrecord", new Object[]{102L, 111L});
        assertEquals(List.of(102L), result.getSuccessPkIds());
        assertTrue(messages(result).contains("由应付反写生成的正式凭证不允许手工删除"), messages(result));
        assertEquals("5011", text("select fid from t_gl_voucher where fid in (5001, 5011)"));
        assertEquals("", text("select fid from t_cal_voucher where fvoucherid = 5009"));
    }
}
