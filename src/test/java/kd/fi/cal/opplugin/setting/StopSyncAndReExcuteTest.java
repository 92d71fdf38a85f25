/*
 * Covers three operations over data from stopsync-reexecute.sql. Excute on cal_businesslog re-runs
 * logged bill work through CalBizService. Start on cal_stopsyncsetting restarts synchronisation
 * and re-runs failed records. Excute on cal_changeestimate switches the estimate discharge type of
 * cost records. Results are read back as fsuccess values, recorded DispatchServiceHelper calls and
 * discharge types, and CALLS is cleared in setUp because it persists across tests.
 */
package kd.fi.cal.opplugin.setting;

import static kd.fi.cal.opplugin.OpTestSupport.messages;
import static kd.fi.cal.opplugin.OpTestSupport.run;
import static kd.fi.cal.opplugin.OpTestSupport.seed;
import static kd.fi.cal.opplugin.OpTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.DispatchServiceHelper;

class StopSyncAndReExcuteTest {
    @BeforeEach
    void setUp() {
        seed("stopsync-reexecute.sql");
        DispatchServiceHelper.CALLS.clear();
    }

    /**
     * The table name is concatenated into the SQL while the id is bound as a parameter.
     */
    private static String success(String table, long id) {
        return text("select fsuccess from " + table + " where fid = ?", id);
    }

    @Test
    void excuteReRunsTheLoggedWorkAndMarksTheLogs() {
        OperationResult result = run("excute", "cal_businesslog", new Object[]{501L, 502L, 503L});
        assertTrue(result.isSuccess(), messages(result));
        // Logs 501 and 502 get fsuccess 1 once their work is dispatched; 503, whose bill no longer
        // exists, gets 5, the same value given to write-off log 505 below.
        assertEquals("1", success("t_cal_businesslog", 501));
        assertEquals("1", success("t_cal_businesslog", 502));
        assertEquals("5", success("t_cal_businesslog", 503));
        String calls = DispatchServiceHelper.CALLS.toString();
        // Each log's own operation is replayed: bill 2001 is submitted again and bill 1001 audited
        // again.
        assertTrue(calls.contains("CalBizService.doService [submit, null, [im_saloutbill{id=2001"), calls);
        assertTrue(calls.contains("CalBizService.doService [audit, null, [im_purinbill{id=1001"), calls);
    }

    @Test
    void aClosedLogWhoseBillIsGoneIsRefusedAndLeftAsItWas() {
        // Closing log 503 makes excute refuse it by bill number PI-9 and leaves fsuccess 0 and
        // fisclose 1.
        Store.update("update t_cal_businesslog set fisclose = '1' where fid = 503", new Object[0]);
        OperationResult result = run("excute", "cal_businesslog", new Object[]{501L, 503L});
        assertTrue(messages(result).contains("单据编号【PI-9】的同步日志已关闭"), messages(result));
        assertEquals("0 1", text("select fsuccess, fisclose from t_cal_businesslog where fid = 503"));
    }

    @Test
    void writeOffWhoseMainBillIsGoneIsMarkedGone() {
        run("excute", "cal_businesslog", new Object[]{504L, 505L});
        assertEquals("1", success("t_cal_businesslog", 504));
        assertEquals("5", success("t_cal_businesslog", 505));
    }

    @Test
    void auditReRunIsRefusedWhileInv0005IsOn() {
        // With INV0005 on, the audit re-run of log 501 is refused and stays at 0, while log 502
        // still passes.
        Store.update("update t_scm_param set fvalue = '1' where fnumber = 'INV0005'", new Object[0]);
        OperationResult result = run("excute", "cal_businesslog", new Object[]{501L, 502L});
        assertTrue(messages(result).contains("已启用业财一体化，实时生成凭证。不允许使用此功能。"));
        assertEquals("[502]", result.getSuccessPkIds().toString());
        assertEquals("0", success("t_cal_businesslog", 501));
    }

    @Test
    void startRestartsSyncAndReRunsTheFailedRecords() {
        OperationResult result = run("start", "cal_stopsyncsetting", new Object[]{701L});
        assertTrue(result.isSuccess(), messages(result));
        // Starting setting 701 marks it finished, marks sync record 601 done and re-runs the logs
        // with the same 1 and 5 outcomes as excute.
        assertEquals("1", text("select fisfinish from t_cal_stopsyncsetting where fid = 701"));
        assertEquals("1", success("t_cal_syncbizbillrecord", 601));
        assertEquals("1", success("t_cal_businesslog", 501));
        assertEquals("5", success("t_cal_businesslog", 503));
    }

    @Test
    void startRefusesFinishedSettingsAndCostingOrgsWithPendingCostUpdates() {
        // 702 is refused for not being stopped and 703 for the unaudited cost update application
        // CUA-1, so record 601 is not re-run.
        String text = messages(run("start", "cal_stopsyncsetting", new Object[]{702L, 703L}));
        assertTrue(text.contains("状态为已停止才允许启动服务。"), text);
        assertTrue(text.contains("存在未审核的成本更新申请单：CUA-1，不能启动服务，请稍后再试。"), text);
        assertEquals("0", success("t_cal_syncbizbillrecord", 601));
    }

    private static String dischargeTypes() {
        // Discharge types of every cost record in id order, joined with '|'.
        return text("select fdischargetype from t_cal_calcostrecord order by fid");
    }

    @Test
    void reversalChangeSetsTheRecordsOfTheAccountFromTheStartPeriod() {
        OperationResult result = run("excute", "cal_changeestimate", new Object[]{1101L});
        assertTrue(result.isSuccess(), messages(result));
        // The first two records switch to B and the last two keep A.
        assertEquals("B|B|A|A", dischargeTypes());
    }

    @Test
    void reversalChangeIsRefusedForAnEarlyEndDateOrAVoucher() {
        // 1102 is refused because its end date is before the start date of its start period.
        assertTrue(messages(run("excute", "cal_changeestimate", new Object[]{1102L})).contains("结束日期必须在开始期间的开始日期之后"));
        // A temporary voucher on record 902 makes 1101 refuse the switch by bill number CR-2, and
        // no discharge type changes.
        Store.update("update t_cal_calcostrecord set fistempvoucher = '1' where fid = 902", new Object[0]);
        assertTrue(messages(run("excute", "cal_changeestimate", new Object[]{1101L})).contains("单据CR-2已生成凭证，不能进行暂估冲回方式切换"));
        assertEquals("A|A|A|A", dischargeTypes());
    }
}
