/*
 * Runs the voucher-generation operations on cost records (cal_costrecord) against data seeded from
 * vouch-records.sql. It checks the voucher type each operation stamps on a record and the rules
 * that refuse a record. The generate helper runs an operation key over record ids, and type reads
 * back a record's voucher type, which is empty when none was stamped. Tests also check that data
 * locks are released after the operation, and that a lock held by another operation blocks
 * generation unless parameter INV0005 is on.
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

class CostRecordBuildVoucherOPTest {
    @BeforeEach
    void setUp() {
        seed("vouch-records.sql");
    }

    private static String type(long id) {
        return text("select fvouchertype from t_cal_calcostrecord where fid = ?", id);
    }

    private static OperationResult generate(String key, Long... ids) {
        return run(key, "cal_costrecord", ids);
    }

    @Test
    void eachKeyStampsItsTypeAndRefusesARecordThatHasThatVoucher() {
        // Each row holds an operation key, the voucher type it stamps and the message that refuses
        // a record already holding that kind of voucher.
        String[][] keys = {{"generatevoucher", "A", "已生成过正式凭证"}, {"generatetempvoucher", "B", "已生成过暂估凭证"},
                {"generatedischargevoucher", "C", "已生成过冲回凭证"}, {"generatecarryovervoucher", "D", "已生成过成本结转凭证"},
                {"generatefeevoucher", "E", "已生成过费用凭证"}};
        for (String[] key : keys) {
            // Record 101 passes every key even after an earlier pass stamped another type, so the
            // check is per voucher kind; record 102 is refused each time.
            OperationResult result = generate(key[0], 101L, 102L);
            assertEquals(List.of(101L), result.getSuccessPkIds(), key[0]);
            assertTrue(messages(result).contains(key[2]), messages(result));
            assertEquals(key[1], type(101));
            assertEquals("", type(102));
        }
        // the locks are released, also when every record was refused
        generate("generatevoucher", 102L);
        assertEquals("", text("select * from t_bos_datamutex"));
    }

    @Test
    void aBillLockedByAnotherOperationIsRefusedUnlessINV0005IsOn() {
        // Inventory bill 1001 is locked by an unaudit operation, so generation refuses record 101
        // and leaves that lock in place.
        Store.update("INSERT INTO t_bos_datamutex (fid, fdataobjid, fentitykey, fgroupid, foperationkey)"
                + " VALUES (1, '1001', 'im_purinbill', 'default_netctrl', 'unaudit')", new Object[0]);
        OperationResult result = generate("generatevoucher", 101L);
        assertTrue(messages(result).contains("您选择的单据正在反审核或者编辑，不能同时生成凭证"), messages(result));
        assertEquals("", type(101));
        assertEquals("1", text("select count(*) from t_bos_datamutex where foperationkey = 'unaudit'"));

        // With INV0005 true, the same lock no longer stops generation.
        Store.update("INSERT INTO t_scm_param (fid, fnumber, fvalue) VALUES (1, 'INV0005', 'true')", new Object[0]);
        assertTrue(generate("generatevoucher", 101L).isSuccess());
        assertEquals("A", type(101));
    }

    @Test
    void temporaryVoucherRulesOfBeginPeriodClearRecords() {
        // Only record 108 passes; 106 and 107 are refused by the begin-period rules on discharge
        // vouchers and on child bills.
        OperationResult result = generate("generatetempvoucher", 106L, 107L, 108L);
        assertEquals(List.of(108L), result.getSuccessPkIds());
        String text = messages(result);
        assertTrue(text.contains("所选初始化单据的原单没有手工生成冲回凭证"), text);
        assertTrue(text.contains("只允许其中最末级子单B生成暂估凭证"), text);

        // A voucher row of type C, the type generatedischargevoucher stamps, on record 106 lets
        // 106's temporary voucher go through.
        Store.update("INSERT INTO t_cal_voucher (fid, fvoucherid, fcostrecordid, fvouchertype, fvouchersource, fcostaccountid)"
                + " VALUES (9, 7001, 106, 'C', 'A', 1)", new Object[0]);
        assertTrue(generate("generatetempvoucher", 106L).isSuccess());
    }

    @Test
    void feeVoucherIsRefusedForDifferenceAdjustment() {
        // Record 109's discharge method is difference adjustment, which forbids a fee voucher.
        OperationResult result = generate("generatefeevoucher", 109L);
        assertTrue(messages(result).contains("冲回方式为差额调整，不允许生成费用凭证"), messages(result));
        assertEquals("", type(109));
    }

    @Test
    void unauditedInventoryBillClosedPeriodAndUninitializedAccountAreRefused() {
        // All three records are refused, for an unaudited or deleted inventory bill, a closed
        // period and an unfinished account initialization.
        OperationResult result = generate("generatevoucher", 104L, 105L, 110L);
        assertTrue(result.getSuccessPkIds().isEmpty());
        String text = messages(result);
        assertTrue(text.contains("单据PI-4对应的库存单据未审核或已删除"), text);
        assertTrue(text.contains("单据所在的核算期间已结账"), text);
        assertTrue(text.contains("成本账簿未结束初始化"), text);
    }
}
