/*
 * Saves cal_initbill bills seeded from init-bills.sql and reads the stored rows back with SQL.
 * Saving fills header fields such as period and local currency, fills entry fields, and builds
 * cost-element sub-entry rows. Those rows come either from the material's cost information or from
 * imported rows. A faulty bill is refused with its messages while the rest of the batch still
 * saves.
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

class InitCalBillSaveOpTest {
    @BeforeEach
    void setUp() {
        seed("init-bills.sql");
    }

    /** Cost-element rows of an entry: element, sub-element, price, amount, diff. */
    private static String subRows(long entryId) {
        return text("SELECT fcostelementid, fcostsubelementid, fsub_price, fsub_amount, fsub_costdiff"
                + " FROM t_cal_initbillsubentry WHERE fentryid = ? ORDER BY fseq", entryId);
    }

    @Test
    void importedBillsAreFilledAndAWrongAmountIsRefused() {
        OperationResult result = run("save", "cal_initbill", new Object[]{1L, 2L});
        // Bill 2 breaks the quantity*price = amount rule, so only bill 1 is saved.
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertTrue(messages(result).contains("单据体需满足数量*单价=金额 或者 金额/数量 =单价。"));
        assertEquals("501 1", text("SELECT fperiodid, flocalcurrencyid FROM t_cal_initbill WHERE fid = 1"));
        // Refused bill 2 keeps local currency 0, which shows nothing is written for a refused
        // bill.
        assertEquals("0", text("SELECT flocalcurrencyid FROM t_cal_initbill WHERE fid = 2"));
        assertEquals("1 5 50 B 401|1 10 30 D 401", text("SELECT fbaseunitid, fprice, famount, faccounttype, fcalrangeid"
                + " FROM t_cal_initbillentry WHERE fid = 1 ORDER BY fseq"));
        // Without element detail each entry gets one sub row, element 1 and sub-element 11,
        // carrying the entry's own price and amount (5/50 and 10/30) and zero difference.
        assertEquals("1 11 5 50 0", subRows(11));
        assertEquals("1 11 10 30 0", subRows(12));
    }

    @Test
    void anEntryNotByElementTakesItsMaterialsElement() {
        // Adds a cost-information record for material 1001 with element 2 and sub-element 21; the
        // save then gives entry 11 that element pair, keeping price 5 and amount 50.
        Store.runScript("INSERT INTO t_cad_matcostinfo (fid, fcosttypeid, fmaterialid, feffectdate, fexpdate)"
                + " VALUES (2, 1, 1001, '2000-01-01', '2100-01-01');\n"
                + "INSERT INTO t_cad_matcostinfoentry (fentryid, fid, fseq, felementid, fsubelementid, fstandardcost)"
                + " VALUES (3, 2, 1, 2, 21, 1);");
        assertTrue(run("save", "cal_initbill", new Object[]{1L}).isSuccess());
        assertEquals("2 21 5 50 0", subRows(11));
    }

    @Test
    void byElementRowsComeFromImportedRowsAndStandardCosts() {
        assertTrue(run("save", "cal_initbill", new Object[]{6L}).isSuccess());
        // Entry prices, amounts and differences are sums of their sub rows: entry 61 has 5+0.8 =
        // 5.8 and 50+8 = 58; entry 62 has 6+4 = 10, 12+8 = 20 and diff 0+3 = 3.
        assertEquals("1 11 5 50 0|2 21 0.8 8 0", subRows(61));
        assertEquals("1 11 6 12 0|2 21 4 8 3", subRows(62));
        assertEquals("5.8 58 0|10 20 3", text("SELECT fprice, famount, fcostdiff FROM t_cal_initbillentry WHERE fid = 6 ORDER BY fseq"));
    }

    @Test
    void yearInCostRulesReadTheYearInCost() {
        OperationResult result = run("save", "cal_initbill", new Object[]{7L, 8L});
        // Bill 7 is refused because its year-to-date receipt quantity and amount point in opposite
        // directions; the whole message text is compared, so it must be the only message.
        assertEquals(List.of(8L), result.getSuccessPkIds());
        assertEquals("本年累计收入数量与本年累计收入金额的数据方向不一致。\n", messages(result));
    }

    @Test
    void importChecksReportEachFault() {
        // Bill 5 carries several faults, and each is reported rather than only the first: a
        // warehouse outside the inventory org, difference values on a non-standard-cost material,
        // and a unit price with too many decimals.
        OperationResult result = run("save", "cal_initbill", new Object[]{5L});
        String text = messages(result);
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertTrue(text.contains("录入的仓库不属于库存组织。"), text);
        assertTrue(text.contains("非标准成本法物料【Bolt】单据体不可录入差异或本年累计差异值。"), text);
        assertTrue(text.contains("物料【Bolt】单据体录入的单价【1.23456】精度不正确。"), text);
    }
}
