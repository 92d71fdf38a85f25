package kd.fi.cal.business.balance;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;

/**
 * The purchase price difference of standard-cost materials in the old balance (cal_balance.purpricediff): a cost
 * adjustment of a standard-cost entry is a price difference of the balance row of its period.
 */
public class PurPriceDiffCalculator {
    public void updatePurPriceDiff4CostAdjust(Object[] entryIds) {
        post(entryIds, BigDecimal.ONE);
    }

    public void updatePurPriceDiff4CostAdjustDel(Object[] entryIds) {
        post(entryIds, BigDecimal.ONE.negate());
    }

    private void post(Object[] entryIds, BigDecimal sign) {
        for (DynamicObject entry : BalanceCalculator.adjustEntries(new QFilter("entryentity.id", "in", entryIds))) {
            if (AccountTypeEnum.STANDARDCOST.getValue().equals(entry.getString("accounttype"))) {
                DynamicObject balance = BalanceCalculator.balanceFrom(entry).get(0);
                balance.set("purpricediff", balance.getBigDecimal("purpricediff").add(entry.getBigDecimal("adjustamt").multiply(sign)));
                SaveServiceHelper.save(new DynamicObject[]{balance});
            }
        }
    }
}
