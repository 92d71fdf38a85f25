package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SynBizBillHelper {
    /**
     * The rate turning an amount of the upstream bill's currency into the initial bill's local
     * currency: the latest rate of the bill's exchange rate table in force on its book date, under
     * "exchangerate" (null when there is none).
     */
    public static Map<String, Object> getInitExchangeRateMap(long currencyId, Long bizCurrencyId,
                                                             Map<Long, Long> calBillExratetableMap, DynamicObject bill) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("exchangerate", getExchangeRate(calBillExratetableMap.get(bill.getLong("id")), bizCurrencyId, currencyId,
                bill.getDate("bookdate")));
        return map;
    }

    /** The latest rate of the exchange rate table from orgCurrency to currency in force on the date; null when there is none. */
    public static BigDecimal getExchangeRate(Object exrateTableId, Object orgCurrencyId, Object currencyId, Date date) {
        QFilter filter = new QFilter("exctable", "=", exrateTableId);
        filter.and("orgcur", "=", orgCurrencyId).and("cur", "=", currencyId);
        filter.and("effectdate", "<=", date);
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate_tree", "excval", filter.toArray(),
                "effectdate desc", 1);
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval");
    }
}
