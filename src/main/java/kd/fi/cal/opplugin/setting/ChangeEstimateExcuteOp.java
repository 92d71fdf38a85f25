/*
 * Switches the estimate reversal type ("dischargetype") of cost record lines
 * ("cal_costrecord_subentity") that fall within a chosen account book, period, date range and
 * optional business objects and bill numbers. The validator requires a start period and an end
 * date no earlier than that period's begin date. Inside the transaction, init copies the filter
 * values from the first data entity into instance fields, which getBaseFilter and
 * getAfterPeriodFilter then read, so init must run before either. changeAllBills first aborts if
 * any matching line already has a voucher, and only then loads the remaining matching lines, sets
 * the new type and saves them.
 */
package kd.fi.cal.opplugin.setting;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ChangeEstimateExcuteOp extends AbstractOperationServicePlugIn {
    // 成本核算账簿
    private DynamicObject costAccount;

    // 筛选 开始期间
    private DynamicObject filter_period;

    // 业务对象
    private DynamicObjectCollection filter_bizObject;

    // 起始日期
    private Date filter_startTime;

    // 结束日期
    private Date filter_endTime;

    // 切换后的暂估冲回方式
    private String nowChargeType;

    // 单据编号
    private String[] filter_billno;

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate()
            {
                ExtendedDataEntity[] billInfos = this.getDataEntities();
                // Only the first data entity is checked; the transaction step also reads only the
                // first one.
                DynamicObject info = billInfos[0].getDataEntity();
                DynamicObject period = info.getDynamicObject("period");
                Date endtime = info.getDate("endtime");
                if(period == null){
                    addErrorMessage(billInfos[0], ResManager.loadKDString("开始期间不能为空","ChangeEstimateExcuteOp_1","fi-cal-opplugin",new Object[0]));
                    return;
                }
                // Compared as milliseconds, so an end date of Dec 31 against a period beginning
                // Jan 1 of the next year fails this check.
                if(endtime.getTime() <period.getDate("begindate").getTime()){
                    addErrorMessage(billInfos[0], ResManager.loadKDString("结束日期必须在开始期间的开始日期之后","ChangeEstimateExcuteOp_2","fi-cal-opplugin",new Object[0]));
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        super.beginOperationTransaction(e);
        init(e.getDataEntities()[0]);
        this.changeAllBills();
    }

    private void init(DynamicObject info){
        costAccount = info.getDynamicObject("costaccount");
        filter_period = info.getDynamicObject("period");
        filter_bizObject = info.getDynamicObjectCollection("bizentityobject");
        filter_startTime = info.getDate("starttime");
        filter_endTime = info.getDate("endtime");
        nowChargeType = info.getString("nowchargetype");
        // A blank bill number leaves filter_billno null, so getBaseFilter adds no bill number
        // condition; otherwise "A001 A002" becomes two numbers split on single spaces.
        if(!"".equals(info.getString("billno").trim()))
            filter_billno = info.getString("billno").split(" ");
    }

    private void changeAllBills(){
        // Falls back to the current time only when no period is set, which the validator already
        // rejects.
        Date periodStartTime = new Date();
        if(filter_period != null)
            periodStartTime = filter_period.getDate("begindate");

        // 构建查询条件，查看期间后有没有生成凭证的数据，有就不让切换了
        QFilter checkAfterPeriodQ = this.getAfterPeriodFilter(periodStartTime, true);
        // The check runs before any change, so when one vouchered line exists the exception ends
        // the operation and no line is saved.
        checkAfterPeriodInfos(checkAfterPeriodQ);

        // 构建查询条件，查询出期间后的，未生成凭证的，就去修改暂估冲回方式
        QFilter afterPeriodQ = this.getAfterPeriodFilter(periodStartTime, false);
        dealAfterPeriodInfos(afterPeriodQ);
    }

    private void checkAfterPeriodInfos(QFilter checkQ){
        DynamicObject[] infos = BusinessDataServiceHelper
                .load("cal_costrecord_subentity", "id,billno", new QFilter[]{ checkQ });
        if(infos.length >0){
            StringBuilder errMsg = new StringBuilder();
            for(DynamicObject info : infos){
                // The first bill number goes into the localized template and later ones are
                // appended with commas, e.g. bills X1 and X2 give the template text for X1
                // followed by ",X2" and the closing message.
                if(errMsg.length() == 0){
                    String msg = String.format(ResManager.loadKDString("单据%1$s","ChangeEstimateExcuteOp_31","fi-cal-opplugin",new Object[0]),info.getString("billno"));
                    errMsg.append(msg);
                }
                else{
                    errMsg.append(",");
                    errMsg.append(info.getString("billno"));
                }
            }
            errMsg.append(ResManager.loadKDString("已生成凭证，不能进行暂估冲回方式切换","ChangeEstimateExcuteOp_4","fi-cal-opplugin",new Object[0]));
            throw new KDBizException(errMsg.toString());
        }
    }

    private void dealAfterPeriodInfos(QFilter afterPeriodQ){
        DynamicObject[] infos = BusinessDataServiceHelper
                .load("cal_costrecord_subentity", "id,dischargetype", new QFilter[]{ afterPeriodQ });
        // An empty result is treated as an error, so the operation fails rather than finishing
        // with nothing changed.
        if(infos.length <=0){
            throw new KDBizException(ResManager.loadKDString("没有找到当期及以后期间中符合条件的单据","ChangeEstimateExcuteOp_5","fi-cal-opplugin",new Object[0]));
        }
        for(DynamicObject info : infos){
            info.set("dischargetype", nowChargeType);
        }
        SaveServiceHelper.save(infos);
    }

    private void dealBeforePeriodInfos(QFilter beforePeriodQ){
        DynamicObject[] infos = BusinessDataServiceHelper
                .load("cal_costrecord_subentity", "id,dischargetype", new QFilter[]{ beforePeriodQ });

        for(DynamicObject info : infos){
            String oldChargeType = info.getString("dischargetype");
            switch (nowChargeType){
                case "A":
                    if("B".equals(oldChargeType)){

                    }
                    else if("C".equals(oldChargeType)){

                    }
                    break;
                case "B":
                    if("A".equals(oldChargeType)){

                    }
                    else if("C".equals(oldChargeType)){

                    }
                    break;
                case "C":
                    if("A".equals(oldChargeType)){

                    }
                    else if("B".equals(oldChargeType)){

                    }
                    break;
                default:
                    break;
            }
        }

        SaveServiceHelper.save(infos);
    }

    /**
     * 取期间开始以后的数据，包括当期，通过是否生成凭证来区分
     *
     * @param periodStartTime 期初时间
     * @param  istempvoucher 是否检查生成凭证的数据
     * @return filter
     */
    private QFilter getAfterPeriodFilter(Date periodStartTime, Boolean istempvoucher){
        QFilter q =  this.getBaseFilter();
        // 当期暂估生成的凭证，或者发票不同期生成的凭证
        if(istempvoucher){
            QFilter istempvoucherQ = new QFilter("istempvoucher", "=","1");
            QFilter isVoucherQ = new QFilter("dischargetype", "=", "C")
                    .and("isvoucher","=","1");

            q.and(istempvoucherQ.or(isVoucherQ));
        }
        else{
            QFilter istempvoucherQ = new QFilter("istempvoucher", "=","0");
            QFilter isVoucherQ = new QFilter("dischargetype", "=", "C")
                    .and("isvoucher","=","0");

            q.and(istempvoucherQ.or(isVoucherQ));
        }

        // 结束时间不晚于期初，就不用了
        if(filter_endTime.getTime() <= periodStartTime.getTime()){
            return new QFilter("1","!=","1");
        }
        else if(filter_endTime.getTime() > periodStartTime.getTime()){
            // 开始时间小于期初，结束时间大于期初
            if(filter_startTime.getTime() < periodStartTime.getTime() ){
                q.and(new QFilter("bookdate",">=",periodStartTime));
                q.and(new QFilter("bookdate","<=",filter_endTime));
            }
            // 开始时间不早于期初，结束时间也大于期初
            else{
                q.and(new QFilter("bookdate",">=", filter_startTime));
                q.and(new QFilter("bookdate","<=",filter_endTime));
            }
        }

        return q;
    }

    /**
     * 基础filter 成本核算账簿
     *
     * @return filter
     */
    private QFilter getBaseFilter(){

        QFilter q = new QFilter("costaccount","=", costAccount.getPkValue());
        if(filter_bizObject != null){
            Set set = new HashSet();
            // Collects the selected business object ids from the multi-select field so the query
            // keeps only those objects.
            for(DynamicObject info:filter_bizObject){
                set.add(info.get("fbasedataid_id"));
            }
            q.and("bizentityobject", "in", set);
        }
        if(filter_billno != null)
            q.and("billno", "in", filter_billno);

        // Lines already on the target type are excluded from both queries, so they are neither
        // changed nor able to block the switch.
        if(nowChargeType != null) {
            q.and("dischargetype", "!=", nowChargeType);
        }
            return q;
    }

}
