/*
 * Runs generatevoucher and deletevoucher on the same four seeded group difference bills and
 * compares which ids pass. The two operations apply different checks, so one batch gives different
 * success lists and messages.
 */
package kd.fi.cal.opplugin.bill;

import static kd.fi.cal.opplugin.OpTestSupport.messages;
import static kd.fi.cal.opplugin.OpTestSupport.run;
import static kd.fi.cal.opplugin.OpTestSupport.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class GroupDiffBillVoucherOpTest {
    /**
     * Both tests send the whole batch, so one run must report every refusal while the good bills
     * still succeed.
     */
    private static final Object[] BILLS = {201L, 202L, 203L, 204L};

    @BeforeEach
    void setUp() {
        seed("vouch-records.sql");
    }

    @Test
    void generateRefusesEmptyCreateTypeBillSyncAndUninitializedAccount() {
        OperationResult result = run("generatevoucher", "cal_groupdiffbill", BILLS);
        assertEquals(List.of(201L), result.getSuccessPkIds());
        String text = messages(result);
        assertTrue(text.contains("核算组织和创建类型不能为空") && text.contains("单据同步的差异单不允许生成凭证")
                && text.contains("成本账簿未结束初始化"), text);
    }

    @Test
    void deleteRefusesEmptyCreateTypeAndUninitializedAccount() {
        OperationResult result = run("deletevoucher", "cal_groupdiffbill", BILLS);
        // Bill 203 is refused by generation but accepted by deletion, so at least one of
        // generation's checks has no counterpart on deletion.
        assertEquals(List.of(201L, 203L), result.getSuccessPkIds());
        assertTrue(messages(result).contains("核算组织，创建类型为空"), messages(result));
    }
}
