/*
 * Reverses cost adjustment bills on unaudit: a validator screens the bills first, then inside the
 * transaction each entry gets entrystatus A and the bills' postings are taken out of the balance.
 * The new balance model reverses by bill id through an invoker for the cost adjustment entity; the
 * old one recalculates balance and purchase price difference by entry id, unless the option
 * not_update_bal is present.
 */
package kd.fi.cal.opplugin.bill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.PurPriceDiffCalculator;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.opplugin.validator.CostAdjustBillUnAuditValidator;

/**
 * 成本调整单反审核: takes the bills' adjustments back out of the balance (what their audit posted) and sets their
 * entries back to not calculated.
 */
public class CostAdjustBillUnAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CostAdjustBillUnAuditValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Bill ids feed the new-model reversal and entry primary keys the old-model calculators;
        // both are gathered in the same pass.
        Set<Long> billIds = new HashSet<>(16);
        List<Object> entryIds = new ArrayList<>(16);
        for (DynamicObject bill : e.getDataEntities()) {
            billIds.add(bill.getLong("id"));
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                entry.set("entrystatus", "A");
                entryIds.add(entry.getPkValue());
            }
        }
        if (CalBalanceModelHelper.isNewBalance()) {
            BalanceOpInvoker invoker = new BalanceOpInvoker();
            invoker.setEntity("cal_costadjust_subentity");
            invoker.invokeBalReverseOp(billIds, null);
        } else if (!getOption().containsVariable("not_update_bal")) {
            new BalanceCalculator().updateBalance4CostAdjustDel(entryIds.toArray());
            new PurPriceDiffCalculator().updatePurPriceDiff4CostAdjustDel(entryIds.toArray());
        }
    }
}
