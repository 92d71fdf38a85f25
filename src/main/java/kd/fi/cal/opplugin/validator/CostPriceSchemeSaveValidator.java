/*
 * Checks the entries of each cost price scheme before save and reports at most the first failing
 * entry of a scheme, with its row number counted from 1. validate queries two lookup maps once per
 * call: price number to entity object, from one cal_pricelib bill and from one cal_costprice bill.
 * It passes them to check for every entry, together with the scheme's priceobject and whether its
 * entityobject is cal_in_calculate. check returns a message pattern whose %1$s takes the row, or
 * null when the entry passes.
 */
package kd.fi.cal.opplugin.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Rules of the cost price scheme entries, checked per scheme before the save. */
public class CostPriceSchemeSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        Map<String, String> priceEntity = entityMap("cal_pricelib", 747819409392815104L);
        Map<String, String> costPriceEntity = entityMap("cal_costprice", 752057291171328000L);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject scheme = entity.getDataEntity();
            String priceobject = scheme.getString("priceobject");
            DynamicObject entityobject = scheme.getDynamicObject("entityobject");
            boolean inCalculate = entityobject != null && "cal_in_calculate".equals(entityobject.getString("number"));
            // Rows count from 1, and the break stops at the first bad entry, so one scheme never
            // gets more than one message.
            int row = 0;
            for (DynamicObject entry : scheme.getDynamicObjectCollection("entry")) {
                row++;
                String error = check(entry, priceobject, inCalculate, priceEntity, costPriceEntity);
                if (error != null) {
                    addErrorMessage(entity, String.format(error, row));
                    break;
                }
            }
        }
    }

    /**
     * The checks run in a fixed order and the first failure wins: manual entry under
     * cal_in_calculate, then the source prices, then the target prices.
     */
    private String check(DynamicObject entry, String priceobject, boolean inCalculate, Map<String, String> priceEntity,
                         Map<String, String> costPriceEntity) {
        String costprice = entry.getString("costprice");
        if (inCalculate && "YS-SGLR-001".equals(costprice)) {
            return ResManager.loadKDString("适用对象是入库汇总核算时，分录第%1$s行所选择成本价类别不能选择手工录入。", "CostPriceSchemeSave_6", "fi-cal-opplugin");
        }
        // A null or empty srcprice becomes "" and splits to [""], so srcPrices[0].isEmpty() means
        // nothing is selected; for example ",A,B," gives [A, B], since one comma is stripped at
        // each end.
        String[] srcPrices = trimComma(entry.getString("srcprice")).split(",");
        String costEntity = costPriceEntity.get(costprice);
        // Source prices are checked only when the cost price maps to a non-empty entity object,
        // and each must map to that same object; a number missing from the price map gives null
        // and fails.
        if (costEntity != null && !costEntity.isEmpty() && !srcPrices[0].isEmpty()) {
            for (String price : srcPrices) {
                if (!costEntity.equals(priceEntity.get(price))) {
                    return ResManager.loadKDString("分录第%1$s行所选择单价类别的业务对象需要和对应成本价类别的业务对象相同。", "CostPriceSchemeSave_7", "fi-cal-opplugin");
                }
            }
            // The count limit comes after the per-price loop, so eleven prices of a wrong object
            // report the object mismatch instead.
            if (srcPrices.length > 10) {
                return ResManager.loadKDString("分录第%1$s行所选择单价类别的个数不能超过10个。", "CostPriceSchemeSave_4", "fi-cal-opplugin");
            }
            if (srcPrices.length != 1 && ("G".equals(priceobject) || "J".equals(priceobject))) {
                return ResManager.loadKDString("取价对象是组织间交易/外部单据取成本价时，分录第%1$s行所选择单价类别只能单选。", "CostPriceSchemeSave_8", "fi-cal-opplugin");
            }
        }
        String[] destPrices = trimComma(entry.getString("destprice")).split(",");
        if (!destPrices[0].isEmpty()) {
            for (String price : destPrices) {
                // Each target must map to the same entity object as the first one; Objects.equals
                // lets targets that are all missing from the map (null) pass.
                if (!Objects.equals(priceEntity.get(destPrices[0]), priceEntity.get(price))) {
                    return ResManager.loadKDString("分录第%1$s行所选择的多个目标单价类别的业务对象必须相同。", "CostPriceSchemeSave_9", "fi-cal-opplugin");
                }
            }
            if (destPrices.length > 10) {
                return ResManager.loadKDString("分录第%1$s行所选择目标单价类别的个数不能超过10个。", "CostPriceSchemeSave_10", "fi-cal-opplugin");
            }
        }
        return null;
    }

    /** Price number -> its entity object, of the entries of one price category bill. */
    private Map<String, String> entityMap(String entityName, long id) {
        Map<String, String> map = new HashMap<>(64);
        for (DynamicObject price : QueryServiceHelper.query(entityName, "entry.pricenum,entry.entityobject",
                new QFilter("id", "=", id).toArray())) {
            // A price number read twice keeps the entity object of the last row.
            map.put(price.getString("entry.pricenum"), price.getString("entry.entityobject"));
        }
        return map;
    }

    /**
     * Turns null into "" and removes at most one leading and one trailing comma.
     */
    private String trimComma(String prices) {
        return prices == null ? "" : prices.replaceAll("^,|,$", "");
    }
}
