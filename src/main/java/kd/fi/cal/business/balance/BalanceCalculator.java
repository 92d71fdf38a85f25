package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * The inventory balance of the old model (cal_balance): one row per set of dimensions
 * (CalBalanceModelHelper.getDimField) and run of periods [period, endperiod) (yyyymm; endperiod is the period the
 * next row starts, 999999 while open), holding
 * the opening, received, issued and ending quantity and actual cost of its first period, unchanged to its last.
 * A cost adjustment entry moves the received (receipt bill, biztype A) or issued actual cost of the row of its
 * period, and the opening and ending actual cost of the rows of later periods.
 */
public class BalanceCalculator {
    static final int OPEN_END = 999999;

    public void updateBalance4CostAdjust(Object[] entryIds) {
        post(entryIds, BigDecimal.ONE);
    }

    /** Takes the entries' adjustments back out of the balance. */
    public void updateBalance4CostAdjustDel(Object[] entryIds) {
        post(entryIds, BigDecimal.ONE.negate());
    }

    /** balanceid, costadjustbillid, costadjustbillno, adjustamt, entryid: the balance row of each entry of the bills. */
    public DataSet getCostAdjustsBalance(Object[] billIds) {
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject entry : adjustEntries(new QFilter("id", "in", billIds))) {
            int period = entry.getInt("period");
            for (DynamicObject balance : QueryServiceHelper.query("cal_balance", "id",
                    keyFilter(entry).and("period", "<=", period).and("endperiod", ">", period).toArray())) {
                rows.add(new Object[]{balance.getLong("id"), entry.getLong("billid"), entry.getString("billno"),
                        entry.getBigDecimal("adjustamt"), entry.getLong("entryid")});
            }
        }
        RowMeta meta = new RowMeta(new String[]{"balanceid", "costadjustbillid", "costadjustbillno", "adjustamt", "entryid"},
                new DataType[]{DataType.LongType, DataType.LongType, DataType.StringType, DataType.BigDecimalType, DataType.LongType});
        return Algo.create(getClass().getName()).createDataSet(rows, meta);
    }

    private void post(Object[] entryIds, BigDecimal sign) {
        for (DynamicObject entry : adjustEntries(new QFilter("entryentity.id", "in", entryIds))) {
            List<DynamicObject> rows = balanceFrom(entry);
            postToRows(rows, entry.getInt("period"), "A".equals(entry.getString("biztype")),
                    entry.getBigDecimal("adjustamt").multiply(sign), "actualcost");
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Posts an amount received (receipt) or issued in the period to one kind of value ("qty", "actualcost") of the
     * balance rows from that period on: the received or issued of the period's row, the opening of later rows and
     * the ending of all of them.
     */
    private static void postToRows(List<DynamicObject> rows, int period, boolean receipt, BigDecimal amount, String kind) {
        BigDecimal stock = receipt ? amount : amount.negate();
        for (DynamicObject balance : rows) {
            if (balance.getInt("period") == period) {
                add(balance, (receipt ? "periodin" : "periodout") + kind, amount);
            } else {
                add(balance, "periodbegin" + kind, stock);
            }
            add(balance, "periodend" + kind, stock);
        }
    }

    private static void add(DynamicObject balance, String field, BigDecimal amount) {
        balance.set(field, balance.getBigDecimal(field).add(amount));
    }

    /**
     * The cost adjustment entries matching the filter: bill id, billno, biztype, period (yyyymm), entry id, adjustamt,
     * accounttype and the balance dimensions.
     */
    static DynamicObjectCollection adjustEntries(QFilter filter) {
        return queryWithDims("cal_costadjust_subentity", "entryentity", "id as billid,billno,biztype,"
                + "entryentity.id as entryid,entryentity.adjustamt as adjustamt,entryentity.accounttype as accounttype",
                filter, "costaccount", "calorg");
    }

    /**
     * The cost record entries of these ids of entries and of their records: the fields, calbilltype, period (yyyymm)
     * and the balance dimensions.
     */
    private static DynamicObjectCollection costRecordEntries(String fields, Object entryIds, Set<Long> ids) {
        return queryWithDims("cal_costrecord", "entry", "calbilltype," + fields,
                new QFilter("entry.id", "in", entryIds).and("id", "in", ids), "costaccount", "calorg", "storageorgunit");
    }

    /**
     * The rows of the entity matching the filter: the fields, period (yyyymm) and the balance dimensions, those named
     * headerDims from the header, the others from the entry.
     */
    private static DynamicObjectCollection queryWithDims(String entity, String entry, String fields, QFilter filter,
            String... headerDims) {
        StringBuilder select = new StringBuilder(fields).append(",period.periodyear as periodyear,period.periodnumber as periodnumber,")
                .append(entry).append(".calrange as calrange");
        for (String dim : CalBalanceModelHelper.getDimField()) {
            select.append(',').append(Arrays.asList(headerDims).contains(dim) ? dim : entry + "." + dim + " as " + dim);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, select.toString(), filter.toArray());
        for (DynamicObject row : rows) {
            row.set("period", periodNo(row));
        }
        return rows;
    }

    /** The period (periodyear, periodnumber) as yyyymm. */
    static int periodNo(DynamicObject period) {
        return period.getInt("periodyear") * 100 + period.getInt("periodnumber");
    }

    private static QFilter keyFilter(DynamicObject entry) {
        QFilter filter = null;
        for (String dim : CalBalanceModelHelper.getDimField()) {
            QFilter f = new QFilter(dim, "=", entry.get(dim));
            filter = filter == null ? f : filter.and(f);
        }
        return filter;
    }

    /**
     * The balance rows of the entry's dimensions from its period on; the first one starts at that period (split off
     * the row running through it, or new).
     */
    static List<DynamicObject> balanceFrom(DynamicObject entry) {
        int period = entry.getInt("period");
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("cal_balance", "id",
                keyFilter(entry).and("endperiod", ">", period).toArray(), "period")));
        if (!rows.isEmpty() && rows.get(0).getInt("period") == period) {
            return rows;
        }
        DynamicObject first = BusinessDataServiceHelper.newDynamicObject("cal_balance");
        for (String dim : CalBalanceModelHelper.getDimField()) {
            first.set(dim, entry.get(dim));
        }
        first.set("calrange", entry.get("calrange"));
        first.set("period", period);
        first.set("endperiod", rows.isEmpty() ? OPEN_END : rows.get(0).getInt("period"));
        if (!rows.isEmpty() && rows.get(0).getInt("period") < period) {
            DynamicObject old = rows.remove(0);
            first.set("endperiod", old.getInt("endperiod"));
            first.set("periodbeginqty", old.get("periodendqty"));
            first.set("periodendqty", old.get("periodendqty"));
            first.set("periodbeginactualcost", old.get("periodendactualcost"));
            first.set("periodendactualcost", old.get("periodendactualcost"));
            old.set("endperiod", period);
            SaveServiceHelper.save(new DynamicObject[]{old});
        }
        rows.add(0, first);
        return rows;
    }

    /**
     * Posts the audited cost record entries (ids of entries and of their records) to the balance of their period:
     * receipts (calbilltype IN) add to the received, the others to the issued quantity and actual cost; the ending
     * of the period's row and the opening and ending of later rows move by the difference.
     */
    public void updateBalance4CostRecordReCal(Set<Long> entryIds, Set<Long> ids) {
        Map<String, DynamicObject> keys = new LinkedHashMap<>();
        Map<String, BigDecimal[]> sums = new LinkedHashMap<>();
        for (DynamicObject entry : costRecordEntries("entry.baseqty as baseqty,entry.actualcost as actualcost", entryIds, ids)) {
            StringBuilder key = new StringBuilder().append(entry.getInt("period"));
            for (String dim : CalBalanceModelHelper.getDimField()) {
                key.append('|').append(entry.get(dim));
            }
            keys.putIfAbsent(key.toString(), entry);
            BigDecimal[] sum = sums.computeIfAbsent(key.toString(), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO,
                    BigDecimal.ZERO, BigDecimal.ZERO});
            int at = "IN".equals(entry.getString("calbilltype")) ? 0 : 2;
            sum[at] = sum[at].add(entry.getBigDecimal("baseqty"));
            sum[at + 1] = sum[at + 1].add(entry.getBigDecimal("actualcost"));
        }
        for (Map.Entry<String, DynamicObject> key : keys.entrySet()) {
            BigDecimal[] sum = sums.get(key.getKey());
            int period = key.getValue().getInt("period");
            List<DynamicObject> rows = balanceFrom(key.getValue());
            postToRows(rows, period, true, sum[0], "qty");
            postToRows(rows, period, true, sum[1], "actualcost");
            postToRows(rows, period, false, sum[2], "qty");
            postToRows(rows, period, false, sum[3], "actualcost");
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /** Posts one period's cost adjustment entries to the balance being rebuilt. */
    public void updateBalance4CostAdjustReCal(Object[] entryIds) {
        post(entryIds, BigDecimal.ONE);
    }

    /**
     * Posts to the balance what the cost record entries' actual cost has moved (by a fee estimate, a fee share...)
     * since they last posted it: cal_balance_detail keeps what each entry posted (nothing when it has no row).
     */
    public void updateBalance4Others(Object[] entryIds, BalanceSourceEnum source, Set<Long> costRecordIds) {
        for (DynamicObject entry : costRecordEntries("entry.id as entryid,entry.actualcost as actualcost", entryIds, costRecordIds)) {
            BigDecimal amount = entry.getBigDecimal("actualcost");
            for (DynamicObject posted : QueryServiceHelper.query("cal_balance_detail", "actualcost",
                    new QFilter("entryid", "=", entry.getLong("entryid")).toArray())) {
                amount = amount.subtract(posted.getBigDecimal("actualcost"));
            }
            if (amount.signum() == 0) {
                continue;
            }
            List<DynamicObject> rows = balanceFrom(entry);
            postToRows(rows, entry.getInt("period"), "IN".equals(entry.getString("calbilltype")), amount, "actualcost");
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("cal_balance_detail");
            detail.set("balid", rows.get(0).getLong("id"));
            detail.set("entryid", entry.getLong("entryid"));
            detail.set("actualcost", amount);
            SaveServiceHelper.save(new DynamicObject[]{detail});
        }
    }
}
