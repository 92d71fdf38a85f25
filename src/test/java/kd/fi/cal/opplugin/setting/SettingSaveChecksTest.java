/*
 * Saves setting forms over data from setting-save-checks.sql and checks which ids of each batch
 * pass and which refusal messages appear. The forms are cost price schemes, fall-price schemes and
 * calculation-range material settings. Batches mix one good id with bad ones, so each run shows
 * that a refusal stays with its own bill.
 */
package kd.fi.cal.opplugin.setting;

import static kd.fi.cal.opplugin.OpTestSupport.messages;
import static kd.fi.cal.opplugin.OpTestSupport.rows;
import static kd.fi.cal.opplugin.OpTestSupport.run;
import static kd.fi.cal.opplugin.OpTestSupport.seed;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

class SettingSaveChecksTest {
    @BeforeEach
    void setUp() {
        seed("setting-save-checks.sql");
    }

    /**
     * Requires each text to occur somewhere in the joined messages; it neither ties a message to a
     * bill nor checks how many messages there are.
     */
    private static void assertRefused(OperationResult result, String... texts) {
        String all = messages(result);
        for (String text : texts) {
            assertTrue(all.contains(text), all);
        }
    }

    @Test
    void costPriceSchemeSaveNormalisesTheEntriesAndFillsTheirDisplays() {
        OperationResult result = run("save", "cal_costpricescheme", new Object[]{1201L, 1202L});
        assertTrue(result.isSuccess(), messages(result));
        // Scheme 1201 keeps source prices P1,P2 with display "price 1,price 2", its destination
        // becomes P1, and the cost price display is filled.
        assertArrayEquals(new Object[]{"P1,P2", "price 1,price 2", "P1", "price 1", "cost one"}, rows(
                "select fsrcprice, fsrcdisplay, fdestprice, fdestdisplay, fpricedisplay from t_cal_costpriceschemeentry where fid = 1201").get(0));
        // Scheme 1202's destination is set to ys-cal-018 with the display "cost price".
        assertArrayEquals(new Object[]{"ys-cal-018", "cost price"},
                rows("select fdestprice, fdestdisplay from t_cal_costpriceschemeentry where fid = 1202").get(0));
    }

    @Test
    void costPriceSchemeRulesRefuseTheBadSchemesOnly() {
        // Only 1201 passes. The others break, in turn, the same-business-object rule, the limit of
        // 10 price types, single choice for inter-org or external pricing, and no manual entry for
        // inbound summary costing.
        OperationResult result = run("save", "cal_costpricescheme", new Object[]{1201L, 1203L, 1204L, 1205L, 1206L});
        assertEquals("[1201]", result.getSuccessPkIds().toString());
        assertRefused(result, "分录第1行所选择单价类别的业务对象需要和对应成本价类别的业务对象相同。",
                "分录第1行所选择单价类别的个数不能超过10个。",
                "取价对象是组织间交易/外部单据取成本价时，分录第1行所选择单价类别只能单选。",
                "适用对象是入库汇总核算时，分录第1行所选择成本价类别不能选择手工录入。");
    }

    @Test
    void fallPriceRulesRefuseTheBadSchemesOnly() {
        // The refused schemes cover an empty entry list, rows with the same dimensions, nested
        // material groups in one scheme and a material already in enabled scheme FP6.
        OperationResult result = run("save", "cal_fallprice_setting", new Object[]{1301L, 1302L, 1303L, 1304L, 1305L});
        assertEquals("[1301]", result.getSuccessPkIds().toString());
        assertRefused(result, "分录不允许为空", "第2行与第1行维度重复， 请确认", "计提方案内物料分类不允许存在包含关系",
                "已存在相同物料, 方案编号：FP6，方案名称：enabled，物料编号：M3，物料名称：mat three, 请确认！");
    }

    @Test
    void fallPriceGroupsMayNotNestWithinOneSchemeOnly() {
        OperationResult result = run("save", "cal_fallprice_setting", new Object[]{1501L, 1502L, 1503L, 1504L});
        assertTrue(result.isSuccess(), messages(result));
        // 1507 and 1508 saved together are both refused, while 1501 to 1504 above all save.
        result = run("save", "cal_fallprice_setting", new Object[]{1507L, 1508L});
        assertEquals("[]", result.getSuccessPkIds().toString(), messages(result));
    }

    @Test
    void siblingWarehouseGroupsSharingANumberPrefixAreNotNested() {
        // Groups whose numbers share a prefix but are siblings are not treated as nested, so both
        // save.
        OperationResult result = run("save", "cal_fallprice_setting", new Object[]{1505L, 1506L});
        assertTrue(result.isSuccess(), messages(result));
    }

    @Test
    void materialsAndGroupsWithBusinessDataAreRefusedUnlessTheParameterNamesTheOrg() {
        OperationResult result = run("save", "cal_calrange_matsetting", new Object[]{1401L, 1402L, 1403L});
        assertEquals("[1403]", result.getSuccessPkIds().toString());
        assertRefused(result, "物料/物料分类已发生业务数据！物料:mat one", "物料/物料分类已发生业务数据！物料分类:group 01");
        // A true ischeckexistdata parameter for org 10 lets 1401 and 1402 save despite their
        // business data.
        Store.update("insert into t_cal_dbparam (fid, fkey, fvalue, forg) values (1, 'ischeckexistdata', 'true', 10)", new Object[0]);
        assertTrue(run("save", "cal_calrange_matsetting", new Object[]{1401L, 1402L}).isSuccess());
    }
}
