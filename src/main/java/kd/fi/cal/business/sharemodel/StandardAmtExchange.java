package kd.fi.cal.business.sharemodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.cal.common.helper.SynBizBillHelper;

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
        BigDecimal rate = SynBizBillHelper.getExchangeRate(exrateTableId, standardCurrency.getPkValue(), currency.getPkValue(), date);
        if (rate == null) {
            throw new KDBizException(String.format("no exchange rate from currency %s to %s", standardCurrency.getPkValue(),
                    currency.getPkValue()));
        }
        return amount.multiply(rate).setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
    }
}
