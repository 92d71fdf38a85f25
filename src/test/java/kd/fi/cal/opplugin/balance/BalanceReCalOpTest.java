/*
 * Tests the recal operation of cal_balancerecal on a database seeded from bal-recal.sql, where
 * each primary key names a recalculation bill set up for one case. Each test compares
 * t_cal_balance, as rendered by balances(), either with the rebuilt rows or, in the refused,
 * locked and dispatched cases, with the seeded row of material 51, which must stay untouched.
 * JobClient.JOBS records dispatched jobs and is cleared before each test so that counts start at
 * zero.
 */
package kd.fi.cal.opplugin.balance;

import static kd.fi.cal.opplugin.OpTestSupport.messages;
import static kd.fi.cal.opplugin.OpTestSupport.rows;
import static kd.fi.cal.opplugin.OpTestSupport.run;
import static kd.fi.cal.opplugin.OpTestSupport.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.schedule.executor.JobClient;

class BalanceReCalOpTest {
    private static final String FORM = "cal_balancerecal";

    @BeforeEach
    void setUp() {
        seed("bal-recal.sql");
        JobClient.JOBS.clear();
    }

    /** material period endperiod: opening, received, issued, ending (quantity/actual cost), one line per row. */
    private static String balances() {
        StringBuilder text = new StringBuilder();
        for (Object[] r : rows("select fmaterialid, fperiod, fendperiod, cast(fperiodbeginqty as int), cast(fperiodbeginactualcost as int),"
                + " cast(fperiodinqty as int), cast(fperiodinactualcost as int), cast(fperiodoutqty as int),"
                + " cast(fperiodoutactualcost as int), cast(fperiodendqty as int), cast(fperiodendactualcost as int)"
                + " from t_cal_balance order by fmaterialid, fperiod")) {
            // r is an Object[], so it fills the eleven format arguments, and the int casts drop
            // the decimals; for example, material 51 in 202404 opens at 0/0, receives 10/1000 and
            // issues 4/400, so it ends at 6/600, which opens 202405.
            text.append(String.format("%s %s %s: %s/%s +%s/%s -%s/%s =%s/%s%n", r));
        }
        return text.toString();
    }

    @Test
    void rebuildsTheBalanceFromAuditedRecordsAndAdjustments() {
        OperationResult result = run("recal", FORM, new Object[]{1L});
        assertTrue(result.isSuccess(), messages(result));
        // A closed period ends at the next period, 202405, and the latest row ends at 999999;
        // 12/1310 is 6/600 plus 6/710.
        String rebuilt = "51 202404 202405: 0/0 +10/1000 -4/400 =6/600\n"
                + "51 202405 999999: 6/600 +6/710 -0/0 =12/1310\n"
                + "52 202404 202405: 0/0 +5/500 -0/0 =5/500\n"
                + "52 202405 999999: 5/500 +2/200 -3/300 =4/400\n";
        assertEquals(rebuilt, balances());
        // After the rebuild, the detail rows, the snapshot rows and the seeded balance row fid 81
        // must add up to zero.
        assertEquals(0L, rows("select (select count(*) from t_cal_balance_detail) + (select count(*) from t_cal_balance_snapshoot)"
                + " + (select count(*) from t_cal_balance where fid = 81)").get(0)[0]);
        // from the later period on: the earlier rows are reopened and carry their closing into the rebuilt ones
        assertTrue(run("recal", FORM, new Object[]{7L}).isSuccess());
        assertEquals(rebuilt, balances());
    }

    @Test
    void rebuiltRowsKeepTheirRangeSoARangeSettingOfTheirMaterialIsRefused() {
        // Moves the cost records of material 52 to range 21 and adds a material setting of range
        // 21 that names 52.
        Store.runScript("UPDATE t_cal_calcostrecordentry SET fcalrangeid = 21 WHERE fmaterialid = 52;\n"
                + "INSERT INTO t_cal_calrange (fid) VALUES (21);\n"
                + "INSERT INTO t_cal_calrange_matsetting (fid, fcalrangeid) VALUES (1, 21);\n"
                + "INSERT INTO t_cal_calrange_matsettingentry (fentryid, fid, fseq, fmaterialid) VALUES (11, 1, 1, 52);");
        assertTrue(run("recal", FORM, new Object[]{1L}).isSuccess());
        // Both rebuilt rows of material 52 carry range 21, so saving the setting then fails
        // because business data exists.
        assertEquals(2L, rows("select count(*) from t_cal_balance where fcalrangeid = 21").get(0)[0]);
        OperationResult result = run("save", "cal_calrange_matsetting", new Object[]{1L});
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("物料/物料分类已发生业务数据！"), messages(result));
    }

    @Test
    void materialFromLeavesOtherMaterialsAlone() {
        // With a starting material set on bill 4, only material 52 is rebuilt and 51 keeps its
        // seeded row.
        assertTrue(run("recal", FORM, new Object[]{4L}).isSuccess());
        assertEquals("51 202404 999999: 0/0 +0/0 -0/0 =999/999\n"
                + "52 202404 202405: 0/0 +5/500 -0/0 =5/500\n"
                + "52 202405 999999: 5/500 +2/200 -3/300 =4/400\n", balances());
    }

    @Test
    void refusesMissingPeriodUninitialisedAccountAndMaterialToAlone() {
        // Bills 5, 6 and 2 lack a period, point to an uninitialised account, and give a
        // material-to without a material-from; none of them changes the balance.
        assertTrue(messages(run("recal", FORM, new Object[]{5L})).contains("期间不能为空"));
        assertTrue(messages(run("recal", FORM, new Object[]{6L})).contains("成本账簿未结束初始化。"));
        OperationResult result = run("recal", FORM, new Object[]{2L});
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("请“选择物料从”"));
        assertEquals("51 202404 999999: 0/0 +0/0 -0/0 =999/999\n", balances());
    }

    @Test
    void anUninitialisedAccountAmongSeveralFailsTheOperationAndChangesNothing() {
        // Bill 8 lists accounts 100 and 101; the failure names Book 2, and the other account is
        // not rebuilt either.
        Store.runScript("INSERT INTO t_cal_balancerecal (fid, fperiodid, fmaterialtoid, faccountnum, fisconcurrency) VALUES (8, 0, 0, 1, '0');\n"
                + "INSERT INTO t_cal_balancerecal_acct (fpkid, fid, fbasedataid) VALUES (8, 8, 100), (9, 8, 101);");
        OperationResult result = run("recal", FORM, new Object[]{8L});
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("Book 2成本账簿未结束初始化。"), messages(result));
        assertEquals("51 202404 999999: 0/0 +0/0 -0/0 =999/999\n", balances());
    }

    @Test
    void anAccountLockedByAnotherRecalculationIsNotReportedAsRecalculated() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Holding balancerecal100 makes account 100 look busy; the result message goes to standard
        // error, so it is captured there, and finally restores System.err even if the run throws.
        try (DLock lock = DLock.create("balancerecal100", "test")) {
            assertTrue(lock.tryLock());
            System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
            run("recal", FORM, new Object[]{1L});
        } finally {
            System.setErr(err);
        }
        String sent = log.toString(StandardCharsets.UTF_8);
        assertTrue(sent.contains("content=Book 1正在余额重算，请稍后再试"), sent);
        assertFalse(sent.contains("余额重算计算成功"), sent);
    }

    @Test
    void concurrentRunIsDispatchedAsAJob() {
        // Bill 3 asks for concurrency, so the run only queues one BalanceReCalPartitionTask whose
        // JSON params carry account 100 and period 202404, and the balance stays as seeded.
        assertTrue(run("recal", FORM, new Object[]{3L}).isSuccess());
        assertEquals(1, JobClient.JOBS.size());
        assertEquals("kd.fi.cal.formplugin.calculate.in.BalanceReCalPartitionTask", JobClient.JOBS.get(0).getTaskClassname());
        String params = (String) JobClient.JOBS.get(0).getParams().get("params");
        assertTrue(params.contains("\"costAccColl\":[100]") && params.contains("\"period\":202404"), params);
        assertEquals("51 202404 999999: 0/0 +0/0 -0/0 =999/999\n", balances());
    }
}
