package kd.fi.cal.opplugin.bill;

import static kd.fi.cal.opplugin.OpTestSupport.messages;
import static kd.fi.cal.opplugin.OpTestSupport.rows;
import static kd.fi.cal.opplugin.OpTestSupport.run;
import static kd.fi.cal.opplugin.OpTestSupport.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class InitCalBillSaveOpTest {
    @BeforeEach
    void setUp() {
        seed("init-bills.sql");
    }

    /** Cost-element rows of an entry as "element|sub-element|price|amount|diff". */
    static List<String> subRows(long entryId) {
        List<String> list = new ArrayList<>();
        for (Object[] r : rows("SELECT fcostelementid, fcostsubelementid, fsub_price, fsub_amount, fsub_costdiff"
                + " FROM t_cal_initbillsubentry WHERE fentryid = ? ORDER BY fseq", entryId)) {
            list.add(r[0] + "|" + r[1] + "|" + plain(r[2]) + "|" + plain(r[3]) + "|" + plain(r[4]));
        }
        return list;
    }

    static String plain(Object decimal) {
        return ((BigDecimal) decimal).stripTrailingZeros().toPlainString();
    }

    @Test
    void importedBillsAreFilledAndAWrongAmountIsRefused() {
        OperationResult result = run("save", "cal_initbill", new Object[]{1L, 2L});
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertTrue(messages(result).contains("单据体需满足数量*单价=金额 或者 金额/数量 =单价。"));
        Object[] head = rows("SELECT fperiodid, flocalcurrencyid FROM t_cal_initbill WHERE fid = 1").get(0);
        assertEquals("501|1", head[0] + "|" + head[1]);
        assertEquals("0", rows("SELECT flocalcurrencyid FROM t_cal_initbill WHERE fid = 2").get(0)[0].toString());
        List<String> entries = new ArrayList<>();
        for (Object[] r : rows("SELECT fbaseunitid, fprice, famount, faccounttype, fcalrangeid FROM t_cal_initbillentry"
                + " WHERE fid = 1 ORDER BY fseq")) {
            entries.add(r[0] + "|" + plain(r[1]) + "|" + plain(r[2]) + "|" + r[3] + "|" + r[4]);
        }
        assertEquals(List.of("1|5|50|B|401", "1|10|30|D|401"), entries);
        assertEquals(List.of("1|11|5|50|0"), subRows(11));
        assertEquals(List.of("1|11|10|30|0"), subRows(12));
    }

    @Test
    void byElementRowsComeFromImportedRowsAndStandardCosts() {
        assertTrue(run("save", "cal_initbill", new Object[]{6L}).isSuccess());
        assertEquals(List.of("1|11|5|50|0", "2|21|0.8|8|0"), subRows(61));
        assertEquals(List.of("1|11|6|12|0", "2|21|4|8|3"), subRows(62));
        List<String> entries = new ArrayList<>();
        for (Object[] r : rows("SELECT fprice, famount, fcostdiff FROM t_cal_initbillentry WHERE fid = 6 ORDER BY fseq")) {
            entries.add(plain(r[0]) + "|" + plain(r[1]) + "|" + plain(r[2]));
        }
        assertEquals(List.of("5.8|58|0", "10|20|3"), entries);
    }

    @Test
    void yearInCostRulesReadTheYearInCost() {
        OperationResult result = run("save", "cal_initbill", new Object[]{7L, 8L});
        assertEquals(List.of(8L), result.getSuccessPkIds());
        assertEquals("本年累计收入数量与本年累计收入金额的数据方向不一致。\n", messages(result));
    }

    @Test
    void importChecksReportEachFault() {
        OperationResult result = run("save", "cal_initbill", new Object[]{5L});
        String text = messages(result);
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertTrue(text.contains("录入的仓库不属于库存组织。"), text);
        assertTrue(text.contains("非标准成本法物料【Bolt】单据体不可录入差异或本年累计差异值。"), text);
        assertTrue(text.contains("物料【Bolt】单据体录入的单价【1.23456】精度不正确。"), text);
    }
}
