package kd.fi.cal.common.helper;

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
        QFilter filter = new QFilter("exctable", "=", calBillExratetableMap.get(bill.getLong("id")));
        filter.and("orgcur", "=", bizCurrencyId).and("cur", "=", currencyId);
        filter.and("effectdate", "<=", bill.getDate("bookdate"));
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate_tree", "excval", new QFilter[]{filter},
                "effectdate desc", 1);
        Map<String, Object> map = new HashMap<>(2);
        map.put("exchangerate", rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval"));
        return map;
    }
}
