package kd.fi.cal.business.sharemodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Turns amounts of a bill's standard currency into another currency by the rates of the bill's exchange rate table. */
public class StandardAmtExchange {
    private final DynamicObject standardCurrency;
    private final Long exrateTableId;

    public StandardAmtExchange(DynamicObject standardCurrency, Long exrateTableId) {
        this.standardCurrency = standardCurrency;
        this.exrateTableId = exrateTableId;
    }

    /** The amount in the currency, at the latest rate in force on the date, rounded to the currency's amount precision. */
    public BigDecimal exchangeToSourceAmt(BigDecimal amount, DynamicObject currency, Date date) {
        if (amount == null || currency.getPkValue().equals(standardCurrency.getPkValue())) {
            return amount;
        }
        QFilter filter = new QFilter("exctable", "=", exrateTableId);
        filter.and("orgcur", "=", standardCurrency.getPkValue()).and("cur", "=", currency.getPkValue());
        filter.and("effectdate", "<=", date);
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate_tree", "excval", filter.toArray(), "effectdate desc", 1);
        if (rates.isEmpty()) {
            throw new KDBizException(String.format("no exchange rate from currency %s to %s", standardCurrency.getPkValue(),
                    currency.getPkValue()));
        }
        return amount.multiply(rates.get(0).getBigDecimal("excval")).setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
    }
}
