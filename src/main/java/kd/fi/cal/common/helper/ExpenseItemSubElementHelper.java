package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** The cost sub-element a fee of an expense item goes to. */
public class ExpenseItemSubElementHelper {
    /**
     * By cost element: the sub-element set for the expense item and cost type (cal_expenseitemelement), else the
     * material's of the cost type; otherwise (or when none is found) the default material sub-element.
     */
    public Long getSubElement(Long costTypeId, Long materialId, boolean calByCostElement, Long expenseId) {
        if (calByCostElement && costTypeId != null) {
            DynamicObject row = QueryServiceHelper.queryOne("cal_expenseitemelement", "costsubelement",
                    new QFilter("costtype", "=", costTypeId).and("expenseitem", "=", expenseId).toArray());
            if (row != null) {
                return row.getLong("costsubelement");
            }
            Long[] material = CostElementHelper.getCostElementsByMaterial(0L, new Long[]{costTypeId}, new Long[]{materialId})
                    .get(costTypeId + "|" + materialId);
            if (material != null) {
                return material[0];
            }
        }
        return CostElementHelper.getDefaultMaterialElements()[0];
    }

    /** The cost element of the sub-element. */
    public DynamicObject getElementBySubId(Long subElementId) {
        return BusinessDataServiceHelper.loadSingle(subElementId, "cal_bd_costsubelement").getDynamicObject("costelement");
    }
}
