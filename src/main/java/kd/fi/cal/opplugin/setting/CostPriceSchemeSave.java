/*
 * On the "save" operation, checks and normalizes each entry row of a cost price scheme and fills
 * its display name fields. doBefore first fills four instance maps from fixed records of
 * "cal_pricelib" and "cal_costprice", mapping each price number to its name and to its business
 * object. It then walks every entry row, trims the comma-separated price lists, throws
 * KDBizException with the 1-based row number at the first rule broken, and writes back the trimmed
 * values and names built from the maps. The maps must be filled before the row loop, since every
 * rule and display name looks numbers up in them. Further checks come from
 * CostPriceSchemeSaveValidator.
 */
package kd.fi.cal.opplugin.setting;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.opplugin.validator.CostPriceSchemeSaveValidator;

public class CostPriceSchemeSave extends AbstractOperationServicePlugIn {
    //单价类别
    private static final long PRICELIB_PAGEID = 747819409392815104L;
    //成本价类别
    private static final long COSTPRICE_PAGEID = 752057291171328000L;
    private Map<String, String> priceNameMap = new HashMap<String, String>(64);
    private Map<String, String> priceEntityMap = new HashMap<String, String>(64);
    private Map<String, String> costPriceNameMap = new HashMap<String, String>(16);
    private Map<String, String> costPriceEntityMap = new HashMap<String, String>(16);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CostPriceSchemeSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String key = e.getOperationKey();
        if ("save".equals(key)) {
            doBefore(e);
        }
    }

    private void doBefore(BeginOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        DynamicObject dynamicObject = null;
        //生成单价类别map，有名称和实体处理
        createPriceLibMap();
        //生成成本价类别map，有名称和实体处理
        createCostPriceMap();
        for (int i = 0; i < dynamicObjects.length; i++) {
            dynamicObject = dynamicObjects[i];
            String priceobject = dynamicObject.getString("priceobject");//取价对象
            String entityobject = dynamicObject.getDynamicObject("entityobject").getString("number");//适用对象
            DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entry");
            int rowIndex = 0;
            for (DynamicObject entryrow : entrys) {
                // Incremented before use, so messages count rows from 1.
                rowIndex++;
                //单价分录
                String srcprice = entryrow.getString("srcprice");//源单价类别
                String destprice = entryrow.getString("destprice");//目标单价类别
                //成本价类别
                String costprice = entryrow.getString("costprice");
                // Strips one leading and one trailing comma, e.g. ",P1,P2," becomes "P1,P2".
                srcprice = trimComma(srcprice);
                destprice = trimComma(destprice);
                // When the applicable object is "cal_in_calculate", the cost price code
                // "YS-SGLR-001" is rejected.
                if ("cal_in_calculate".equals(entityobject) && "YS-SGLR-001".equals(costprice)) {
                    String msg = String.format(ResManager.loadKDString("适用对象是入库汇总核算时，分录第%1$s行所选择成本价类别不能选择手工录入。",
                                    "CostPriceSchemeSave_6", "fi-cal-opplugin", new Object[]{}),
                            rowIndex);
                    throw new KDBizException(msg);
                }
                String entityObject = costPriceEntityMap.get(costprice);
                // Source prices are checked only when the cost price has a business object in the
                // map and the row has source prices.
                if (StringUtils.isNotEmpty(entityObject) && StringUtils.isNotEmpty(srcprice)) {
                    String[] srcPrices = srcprice.split(",");
                    for (String srcPriceNum : srcPrices) {
                        // A source number missing from priceEntityMap gives null and so fails this
                        // comparison as well.
                        if (!entityObject.equals(priceEntityMap.get(srcPriceNum))) {
                            String errorMsg = String.format(ResManager.loadKDString("分录第%1$s行所选择单价类别的业务对象需要和对应成本价类别的业务对象相同。", "CostPriceSchemeSave_7", "fi-cal-opplugin", new Object[]{}), rowIndex);
                            throw new KDBizException(errorMsg);
                        }
                    }
                    // The business object check runs first, so an 11-item list with one mismatch
                    // reports the mismatch, not the count.
                    if (srcPrices.length > 10) {
                        String errorMsg = String.format(ResManager.loadKDString("分录第%1$s行所选择单价类别的个数不能超过10个。", "CostPriceSchemeSave_4", "fi-cal-opplugin", new Object[]{}), rowIndex);
                        throw new KDBizException(errorMsg);
                    }
                    // For price objects "G" and "J" the source list must hold exactly one number.
                    if (srcPrices.length != 1 && ("G".equals(priceobject) || "J".equals(priceobject))) {
                        String errorMsg = String.format(ResManager.loadKDString("取价对象是组织间交易/外部单据取成本价时，分录第%1$s行所选择单价类别只能单选。", "CostPriceSchemeSave_8", "fi-cal-opplugin", new Object[]{}), rowIndex);
                        throw new KDBizException(errorMsg);
                    }
                }
                if (StringUtils.isNotEmpty(destprice)) {
                    String[] destprices = destprice.split(",");
                    // Every destination price must share the business object of the first one,
                    // e.g. "P1,P2" with different objects fails.
                    String priceEntity = priceEntityMap.get(destprices[0]);
                    for (String destPriceNum : destprices) {
                        if (!priceEntity.equals(priceEntityMap.get(destPriceNum))) {
                            String errorMsg = String.format(ResManager.loadKDString("分录第%1$s行所选择的多个目标单价类别的业务对象必须相同。",
                                    "CostPriceSchemeSave_9", "fi-cal-opplugin", new Object[]{}), rowIndex);
                            throw new KDBizException(errorMsg);
                        }
                    }
                    if (destprices.length > 10) {
                        String errorMsg = String.format(ResManager.loadKDString("分录第%1$s行所选择目标单价类别的个数不能超过10个。",
                                "CostPriceSchemeSave_10", "fi-cal-opplugin", new Object[]{}), rowIndex);
                        throw new KDBizException(errorMsg);
                    }
                }
                //取价对象是组织间交易或外部单据取成本价时，目标单价类别固定
                if ("G".equals(priceobject) || "J".equals(priceobject)) {
                    // This replaces the user's destination after the destination checks have
                    // already run on it.
                    destprice = "ys-cal-018";
                }
                entryrow.set("srcprice", srcprice);
                entryrow.set("srcdisplay", getDisplayName(srcprice));
                entryrow.set("destprice", destprice);
                entryrow.set("destdisplay", getDisplayName(destprice));
                entryrow.set("costprice", costprice);
                entryrow.set("pricedisplay", getCostPriceDisplayName(costprice));
            }
        }
    }

    private Object getCostPriceDisplayName(String costprice) {
        StringBuilder displayname = new StringBuilder(32);
        // Each non-empty number is mapped to its name and joined with commas, e.g. "C1,,C2" gives
        // the names of C1 and C2 separated by one comma, since the empty segment is skipped.
        String[] pricesArr = costprice.split(",");
        for (String s : pricesArr) {
            if (!StringUtils.isEmpty(s)) {
                displayname.append(costPriceNameMap.get(s)).append(',');
            }
        }
        //取掉最后一个逗号
        if (displayname.length() > 0) {
            // Drops the trailing comma added after the last name; an input with no non-empty
            // numbers returns "".
            return displayname.substring(0, displayname.length() - 1);
        }
        return "";
    }

    private void createCostPriceMap() {
        //获取成本价类别
        QFilter qcostprice = new QFilter("id", "=", COSTPRICE_PAGEID);
        // The query returns one row per entry line of the record, keyed here by price number; a
        // repeated number keeps the last line's values.
        DynamicObjectCollection prices = QueryServiceHelper.query("cal_costprice",
                "entry.pricenum,entry.pricename,entry.entityobject", qcostprice.toArray());
        for (DynamicObject price : prices) {
            costPriceNameMap.put(price.getString("entry.pricenum"), price.getString("entry.pricename"));
            costPriceEntityMap.put(price.getString("entry.pricenum"), price.getString("entry.entityobject"));
        }
    }

    private void createPriceLibMap() {
        //获取单价类别
        QFilter qpricelib = new QFilter("id", "=", PRICELIB_PAGEID);
        // Same loading as createCostPriceMap, but over the price library record, filling the maps
        // used for source and destination prices.
        DynamicObjectCollection prices = QueryServiceHelper.query("cal_pricelib",
                "entry.pricenum,entry.pricename,entry.entityobject", qpricelib.toArray());
        for (DynamicObject price : prices) {
            priceNameMap.put(price.getString("entry.pricenum"), price.getString("entry.pricename"));
            priceEntityMap.put(price.getString("entry.pricenum"), price.getString("entry.entityobject"));
        }
    }

    //拼接单价类别名称
    private String getDisplayName(String prices) {
        StringBuilder displayname = new StringBuilder(32);
        // Works like getCostPriceDisplayName but looks names up in priceNameMap, so source and
        // destination lists show price library names.
        String[] pricesArr = prices.split(",");
        for (String s : pricesArr) {
            if (!StringUtils.isEmpty(s)) {
                displayname.append(priceNameMap.get(s)).append(',');
            }
        }
        //取掉最后一个逗号
        if (displayname.length() > 0) {
            return displayname.substring(0, displayname.length() - 1);
        }
        return "";
    }

    //去除首尾逗号
    private String trimComma(String prices) {
        // Null or empty input becomes "", which the later isNotEmpty checks treat as no prices
        // selected.
        if (StringUtils.isEmpty(prices)) {
            return "";
        }
        // Only a single comma is removed at each end, so ",,P1" becomes ",P1".
        if (prices.startsWith(",")) {
            prices = prices.substring(1, prices.length());
        }
        if (prices.endsWith(",")) {
            prices = prices.substring(0, prices.length() - 1);
        }
        return prices;
    }
}
