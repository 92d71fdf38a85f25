/*
 * Runs the feeshare operation on cal_feeshare_newrecord and checks the calls recorded in
 * DispatchServiceHelper.CALLS. Records of one write-off type are passed to the share service
 * together in one call. A selection that mixes types is refused before anything is dispatched.
 */
package kd.fi.cal.opplugin.bill;

import static kd.fi.cal.opplugin.OpTestSupport.messages;
import static kd.fi.cal.opplugin.OpTestSupport.run;
import static kd.fi.cal.opplugin.OpTestSupport.seed;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DispatchServiceHelper;

class FeeShareOpTest {
    @BeforeEach
    void setUp() {
        seed("stdcostdiff-feeshare.sql");
        // CALLS is static and outlives each test, so it is emptied after seeding; otherwise index
        // 0 could hold a call left by an earlier test.
        DispatchServiceHelper.CALLS.clear();
    }

    @Test
    void recordsOfOneWriteOffTypeGoToTheShareService() {
        OperationResult result = run("feeshare", "cal_feeshare_newrecord", new Object[]{101L, 102L});
        assertTrue(result.isSuccess());
        assertTrue(DispatchServiceHelper.CALLS.get(0).contains("CalNewFeeShareService.execute4Ids [[101, 102]]"),
                DispatchServiceHelper.CALLS.toString());
    }

    @Test
    void recordsOfTwoWriteOffTypesAreRefused() {
        OperationResult result = run("feeshare", "cal_feeshare_newrecord", new Object[]{101L, 103L});
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("请只选择一种分摊类别的费用分摊勾稽记录"));
        // An empty call list shows the refusal comes before any dispatch, not after a failed call.
        assertTrue(DispatchServiceHelper.CALLS.isEmpty());
    }
}
