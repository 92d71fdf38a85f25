/*
 * Rebuilds the balance records of one or more cost account books from approved cost records and
 * cost adjustment bills, within the material, owner, storage org and warehouse ranges chosen on
 * the form. A validator checks the form first. beginOperationTransaction then either packs the
 * filters into a BalanceReCalParams object and dispatches a realtime scheduled job, or runs the
 * work in this process on a fixed thread pool with one task per book. Each task locks its book,
 * deletes snapshots, balances and balance details from the start period onward, makes the earlier
 * balances open-ended again, and replays cost records and then adjustments period by period
 * through a shared BalanceCalculator. The filter fields and periodMap are instance state that
 * every worker thread reads, so they must be filled before any task is submitted.
 */
package kd.fi.cal.opplugin.balance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.common.helper.BalanceReCalParams;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 余额重算
 */
public class BalanceReCalOp extends AbstractOperationServicePlugIn {
	
	private static final Log logger = LogFactory.getLog(BalanceReCalOp.class);
	/**
	 * Used as the algo key for every queryDataSet call in doRecal.
	 */
	private static final String ALGOKEY = BalanceReCalOp.class.getName();
    /**
     * The filter fields below are copied from the form by init and read by the three filter
     * builders; a null or empty value adds no condition for that dimension.
     */
    private DynamicObjectCollection filter_materialFrom;
    private DynamicObject filter_materialTo;
    private DynamicObjectCollection filter_owner;
    private DynamicObjectCollection filter_storageOrg;
    private DynamicObjectCollection filter_warehouse;
    /**
     * A book id is appended to this prefix, so each cost account book gets its own lock key.
     */
    private static final String DLOCK_KEY = "balancerecal";
    
    /**
     * Maps a cost account id to its current period. It is filled only when several books are
     * selected; with one book, doRecal reads the period from the form instead.
     */
    private Map<Long,DynamicObject> periodMap = new HashMap<Long,DynamicObject>(16);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Only the first data entity is checked, because the operation works from a single
        // recalculation form.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billInfos = getDataEntities();
                DynamicObject info = billInfos[0].getDataEntity();
                DynamicObjectCollection costAccountColl = info.getDynamicObjectCollection("costaccount");
                DynamicObjectCollection matFrom = info.getDynamicObjectCollection("materialfrom");
                DynamicObject matTo = info.getDynamicObject("materialto");
                // With no book collection, every later check is skipped, including the material
                // range check.
                if (costAccountColl == null) {
                    return;
                }

                // 单账簿校验 期间必录
                int costAccSize = costAccountColl.size();
                // A period is required only for a single book; with several books each one starts
                // from its own current period, which doRecal looks up in periodMap.
                if (costAccSize == 1) {
                    DynamicObject period = info.getDynamicObject("period");
                    if (period == null) {
                        this.addErrorMessage(billInfos[0], ResManager.loadKDString("期间不能为空",
                                "BalanceReCalOp_1", "fi-cal-opplugin", new Object[0]));
                        return;
                    }
                    // 判断成本账簿是否已经初始化
                    DynamicObject curPeriod =
                            PeriodHelper.getCurrentPeriod(costAccountColl.get(0).getDynamicObject("fbasedataid").getLong("id"));
                    // A book with no current period has not finished initialization, so there is
                    // no balance to rebuild.
                    if (curPeriod == null) {
                        this.addErrorMessage(billInfos[0], ResManager
                                .loadKDString("成本账簿未结束初始化。", "BalanceReCalOp_3", "fi-cal-opplugin", new Object[0]));
                    }
                }

                // *物料到*时 " * 物料从* "必录
                if (matTo != null) {
                    // This check throws instead of calling addErrorMessage, so it stops validation
                    // at once rather than collecting the error with the others.
                    if (matFrom == null || matFrom.isEmpty()) {
                        throw new KDBizException(ResManager.loadKDString("请“选择物料从”",
                                "BalanceReCalOp_5", "fi-cal-opplugin", new Object[0]));
                    }
                }
            }
        });
    }
    
    /**
     * The isconcurrency flag decides the path. When set, the work is handed to a scheduled job and
     * this method returns after dispatching it. Otherwise the recalculation runs here, and any
     * task error is raised as one KDBizException after the pool is closed.
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        //并发计算，提交异步调度任务
        DynamicObject recalDyn = args.getDataEntities()[0];
        if(Boolean.TRUE.equals(recalDyn.getBoolean("isconcurrency"))){
        	// The job receives only ids and numbers, which can be serialized to JSON.
        	BalanceReCalParams params = buildBalReCalParam(recalDyn);
        	// The timestamp goes into the job parameters and, together with the trace id, into the
        	// job name, so separate runs can be told apart.
        	Long timestamp = TimeServiceHelper.now().getTime();
        	
        	Map<String,Object> jobParams = new HashMap<>();
        	jobParams.put("params", SerializationUtils.toJsonString(params));
        	jobParams.put("timestamp", timestamp);
        	
        	JobInfo job = new JobInfo();
        	String opName = String.format(ResManager.loadKDString("余额重算【%1$s】，操作人："
        			+ "【%2$s】", "BalanceReCalOp_8", "fi-cal-opplugin", new Object[0]), RequestContext.get().getTraceId() + "/" + timestamp, 
        			RequestContext.get().getUserName());
        	job.setName(opName);
        	// The task definition id and the task class name link this job to the class that
        	// performs the partitioned recalculation.
        	job.setTaskDefineId("2TEF27NJEF/N");
        	job.setJobType(JobType.REALTIME);
        	job.setParams(jobParams);
        	job.setAppId("cal");
        	job.setTaskClassname("kd.fi.cal.formplugin.calculate.in.BalanceReCalPartitionTask");
        	// The job runs as the user who started the operation.
        	job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        	//提交调度任务
        	JobClient.dispatch(job);
        }else{
        	DynamicObjectCollection costAccColl = recalDyn.getDynamicObjectCollection("costaccount");
            // 是否多账簿计算
            final int costAccSize = costAccColl.size();
            // With more than one book, the start period comes from each book's current period
            // rather than from the form.
            final boolean costAccMul = costAccSize > 1;

            if (costAccMul) {
                Set<Long> costAccIds = new HashSet<Long>(costAccSize);
                for (DynamicObject costAcc : costAccColl) {
                    costAccIds.add(costAcc.getDynamicObject("fbasedataid").getLong("id"));
                }
                // 查看当前期间
                periodMap = PeriodHelper.getCurrentPeriods(costAccIds);
            }
            // Must run before tasks are submitted, because the worker threads read the filter
            // fields that init sets.
            init(recalDyn);
            // A single calculator instance is shared by all book tasks.
            final BalanceCalculator cal = new BalanceCalculator();
            
            //线程处理并发账簿
            int accountnum = recalDyn.getInt("accountnum");
            // The number of threads comes from the accountnum field on the form.
            ThreadPool threadPool = ThreadPools.newFixedThreadPool("balrecal", accountnum);
            // 线程中的异常，线程池关闭后抛给操作
            final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
            
            try {
            	// One task is submitted for each selected book.
            	for(final DynamicObject costAcc : costAccColl){
            		threadPool.execute(new Runnable(){
    					@Override
    					public void run() {
    						DynamicObject costAccount = costAcc.getDynamicObject("fbasedataid");
    		                String key = DLOCK_KEY + costAccount.getLong("id");
    		                // The notice starts with the success text. A busy lock or an error
    		                // replaces it, and the finally block sends whichever text is set last.
    		                MessageInfo msgInfo = new MessageInfo();
    		    			List<Long> userList = new ArrayList<>();
    		    			userList.add(Long.valueOf(RequestContext.get().getUserId()));
    		    			msgInfo.setUserIds(userList);
    		    			msgInfo.setNotifyType(MessageChannels.MC.getNumber());
    		    			msgInfo.setTitle(ResManager.loadKDString("余额重算", "BalanceReCalPartitionTask_1", "fi-cal-formplugin", new Object[0]));
    		    			String content=String.format(ResManager.loadKDString("成本账簿【%1$s】余额重算计算成功", "BalanceReCalOp_7", "fi-cal-opplugin", new Object[0]), costAccount.getString("name"));
    		    			msgInfo.setContent(content);
    		                // try-with-resources releases the per-book lock when the task ends,
    		                // however it ends.
    		                try(DLock lock = DLock.create(key, "fi-cal-balancerecal-dlock")){
    		                	// tryLock does not wait. If another run holds this book's lock,
    		                	// the task logs it, changes the notice, and returns without
    		                	// recalculating.
    		                	boolean isLockSuccess = lock.tryLock();
    		                    if(!isLockSuccess){
    		                        logger.info(costAccount.getString("name") + ResManager
    		                                                                     .loadKDString("正在余额重算，请稍后再试", "BalanceReCalOp_21",
    		                                                                                   "fi-cal-opplugin", new Object[0]));
    		                        msgInfo.setContent(costAccount.getString("name") + ResManager.loadKDString("正在余额重算，请稍后再试", "BalanceReCalOp_21", "fi-cal-opplugin", new Object[0]));
    		                        // Returning here still runs the finally block, so the user is
    		                        // told the book is busy.
    		                        return;
    		                    }
    		                    doRecal(recalDyn, costAccount, costAccMul, cal);
    		                }catch (Throwable e) {
    		                	// The log text is capped at 2000 characters; the length check
    		                	// keeps the notice content within that cap as well.
    		                	String error = CommonUtils.getLogMessage(e, 2000);
    		    				if (error != null && error.length() > 2000) {
    		    					msgInfo.setContent(error.substring(0, 2000));
    		    				} else {
    		    					msgInfo.setContent(error);
    		    				}
    		    				logger.error("余额重算出现异常", e);
    		    				// For a business exception the collected error is just its
    		    				// message; for any other throwable it is the fuller log text.
    		    				errors.add(e instanceof KDBizException ? e.getMessage() : error);
    		    				throw new KDBizException(error);
    		                }finally {
    		    				// Runs whether the task succeeded, found the book busy, or failed,
    		    				// so exactly one notice is sent per book task.
    		    				MessageCenterServiceHelper.sendMessage(msgInfo);
    		    			}
    					}});
            	}
            }finally {
                // The error list is read only after the pool has been closed.
                threadPool.close();
            }
            if (!errors.isEmpty()) {
                // Errors from all books are reported together, one per line.
                throw new KDBizException(String.join("\n", errors));
            }
        }
        
    }

    /**
     * Rebuilds one book from its start period onward. It first removes the derived data
     * (snapshots, balances, balance details), then makes the older balances open-ended again, then
     * replays cost records and cost adjustments in ascending period order through the calculator.
     */
    private void doRecal(DynamicObject recalDyn, DynamicObject costAccount, final boolean costAccMul, final BalanceCalculator cal) {
        DynamicObject filter_period;
        if(costAccMul){
            // In multi-book mode, a book missing from periodMap has no current period and is
            // rejected here.
            filter_period = periodMap.get(costAccount.getLong("id"));
            if (filter_period == null) {
                throw new KDBizException(costAccount.getString("name") + ResManager.loadKDString("成本账簿未结束初始化。", "BalanceReCalOp_3", "fi-cal-opplugin", new Object[0]));
            }
        }else{
            filter_period = (DynamicObject) recalDyn.get("period");
        }
        // Balances are filtered by a numeric period of periodyear*100 + periodnumber. For example,
        // periodyear 10 and periodnumber 3 give 1003. This orders periods by year and then by
        // number as long as periodnumber stays below 100.
        int filter_periodNumber = filter_period.getInt("periodyear") * 100 + filter_period.getInt("periodnumber");
        //成本记录分录id
        Set<Long> costRecordEntrySet = new HashSet<Long>(4096);
        Set<Long> costRecordIdSet = new HashSet<Long>(4096);
        //快照表先删除
        DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costrecord", "id,entry.id,period", getCostRecordFilter(
            filter_period, costAccount).toArray(), null);
        // Iterating a copy leaves costRecordDataSet available for the later grouping and
        // filtering.
        for (Row row : costRecordDataSet.copy()) {
            costRecordEntrySet.add(row.getLong("entry.id"));
            costRecordIdSet.add(row.getLong("id"));
        }
        Set<Long> detailIdSet = new HashSet<Long>(4096);
        // The sharding hint limits the cost record table to the shards that hold the collected
        // record ids, so the detail query below reaches only those shards.
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
            new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fid",
            FilterType.in_range, costRecordIdSet)})) {
            ctx.set();
            //核算要素明细
            DataSet costRecordElementDetail = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costrecord_detail", "id", new QFilter(
                "entryid", "in", costRecordEntrySet).toArray(), null);
            while (costRecordElementDetail.hasNext()) {//核算要素明细
                detailIdSet.add(costRecordElementDetail.next().getLong("id"));
            }
        }
        // Drops a null id, if one was read, before the set is used as a delete condition.
        detailIdSet.remove(null);
        // Snapshots are keyed by element detail id, so they are deleted by the ids gathered from
        // the records that will be replayed.
        DeleteServiceHelper.delete("cal_balance_snapshoot",
            new QFilter("mainid", "in", detailIdSet).toArray());
        Set<Long> balSet = new HashSet<Long>(4096);
        // Selects balances whose numeric period is at or after the start period; these are rebuilt
        // from scratch.
        DataSet balDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_balance", "id",
                getBalFilter(false,filter_periodNumber, costAccount).toArray(), null);
        for (Row row : balDataSet) {
            balSet.add(row.getLong("id"));
        }
        // Balance details are removed by the same balance id set as their balance headers.
        DeleteServiceHelper.delete("cal_balance", new QFilter("id", "in", balSet).toArray());
        DeleteServiceHelper.delete("cal_balance_detail",
            new QFilter("balid", "in", balSet).toArray());
        
        List<Object[]> endPeriodUpdateObjList = new ArrayList<>(4096);
        // Any balance still left that has endperiod at or after the start number must have started
        // before it, because later ones were just deleted. These rows are the base that the replay
        // builds on.
        DataSet previousBalDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_balance", "id",
                getBalFilter(true,filter_periodNumber, costAccount).toArray(), null);
        for (Row row : previousBalDataSet) {
        	endPeriodUpdateObjList.add(new Object[]{row.getLong("id")});
        }
        if(!endPeriodUpdateObjList.isEmpty()){
        	// 999999 is larger than any yyyypp period number, so these balances become open-ended
        	// until the replay closes them again.
        	String endPeriodUpdateSql = "update t_cal_balance set fendperiod = 999999 where fid = ?";
        	// A single batched SQL update on the cost accounting database route, with one
        	// parameter row per balance id.
        	DB.executeBatch(CommonUtils.getCalDBRouteKey(), endPeriodUpdateSql, endPeriodUpdateObjList);
        }

        // 成本记录单分批计算
        DataSet copyCostRecordDataSet = costRecordDataSet.copy().groupBy(new String[]{"period"}).finish().orderBy(new String[]{"period asc"});
        for (Row row : copyCostRecordDataSet) {
        	long periodid = row.getLong("period");
        	// Only the rows of the current period go into its batches.
        	DataSet recordDataSet = costRecordDataSet.copy().filter("period = "+periodid);
        	List<Set<Long>> list = new ArrayList<Set<Long>>(32);
        	List<Set<Long>> idlist = new ArrayList<Set<Long>>(32);
        	int i = 0;
        	// Rows are cut into batches of 50000. For example, 120000 rows give batches of 50000,
        	// 50000 and 20000. The counter counts rows, so a batch's id sets can be smaller where
        	// rows share an id.
        	int max = 50000;
        	Set<Long> set = new HashSet<Long>(1024);
        	Set<Long> idset = new HashSet<Long>(1024);
        	list.add(set);
        	idlist.add(idset);
        	for(Row row1 : recordDataSet){
        		// When the current batch is full, a new pair of entry and header id sets is
        		// started and added to both lists at the same index.
        		if(i >= max){
        			i = 0;
        			set = new HashSet<Long>(1024);
        			idset = new HashSet<Long>(1024);
        			list.add(set);
        			idlist.add(idset);
        		}
        		set.add(row1.getLong("entry.id"));
        		idset.add(row1.getLong("id"));
        		i++;
        	}
        	if(list.isEmpty()){
        		continue;
        	}
        	for(int j=0;j<list.size();j++){
        	    //重算期初、收入、发出
        		cal.updateBalance4CostRecordReCal(list.get(j),idlist.get(j));
        	}
		}

        // 成本调整单据
        DataSet costAdjustDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costadjustbill", "entryentity.id,period", getCostAdjustFilter(
            filter_period, costAccount).toArray(), null);
        DataSet copyCostAdjustDataSet = costAdjustDataSet.copy().groupBy(new String[]{"period"}).finish().orderBy(new String[]{"period asc"});
        // One set is reused for every period and cleared after each call, so each call gets only
        // that period's adjustment entry ids.
        Set<Long> set = new HashSet<Long>(1024);//成本调整单分录id
        for (Row row : copyCostAdjustDataSet) {
        	long periodid = row.getLong("period");
        	DataSet adjustDataSet = costAdjustDataSet.copy().filter("period = "+periodid);
        	for(Row row1 : adjustDataSet){
        		set.add(row1.getLong("entryentity.id"));
        	}
        	cal.updateBalance4CostAdjustReCal(set.toArray());
        	set.clear();
		}
        // Closes the datasets opened in this method once both replays are done.
        Algo.closeAllDataSet();
    }

    /**
     * Copies the range fields from the form into instance fields. They are set once before any
     * thread starts and then only read.
     */
    private void init(DynamicObject info) {
        filter_owner = info.getDynamicObjectCollection("owner");
        filter_storageOrg = info.getDynamicObjectCollection("storageorgunit");
        filter_materialFrom = (DynamicObjectCollection)info.get("materialfrom");
        filter_materialTo = (DynamicObject)info.get("materialto");
        filter_warehouse = info.getDynamicObjectCollection("warehouse");
    }

    /**
     * Cost records are compared on the period primary key, not on the yyyypp number used for
     * balances.
     */
    private QFilter getCostRecordFilter(DynamicObject filter_period, DynamicObject costAccount) {
        // 成本账簿
        QFilter q = new QFilter("costaccount", "=", costAccount.getPkValue());
        // 开始期间
        q.and("period", ">=", filter_period.getPkValue());
        // Records created by splitting and initial-balance bills are left out of the replay.
        q.and("issplitcreate", "=", '0');
        q.and("isinitbill", "=", '0');
        // 物料范围
        if (filter_materialFrom != null && !filter_materialFrom.isEmpty()) {
        	// With several 'material from' entries, they act as an id list. With exactly one, its
        	// number is a lower bound, and together with 'material to' it forms an inclusive
        	// number range.
        	if(filter_materialFrom.size() > 1){
        		Set<Long> materialSet = new HashSet<Long>();
                for (DynamicObject materialFrom : filter_materialFrom) {
                	materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
                }
            	q.and("entry.material.id","in",materialSet);
        	}else if(filter_materialFrom.size() == 1){
        		q.and("entry.material.number", ">=", filter_materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
        	}
        }
        // 'Material to' is always an upper bound on the material number, and it also narrows an id
        // list if one was built.
        if (filter_materialTo != null) {
            q.and("entry.material.number", "<=", filter_materialTo.getString("number"));
        }
        // 货主范围
        if (filter_owner != null && !filter_owner.isEmpty()) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_owner) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            // Owner and warehouse are matched on the entry, while storage org is matched on the
            // bill header.
            q.and("entry.owner", "in", set);
        }
        // 库存范围
        if (filter_storageOrg != null && !filter_storageOrg.isEmpty()) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("storageorgunit", "in", set);
        }
        // 仓库
        if (filter_warehouse != null && !filter_warehouse.isEmpty()) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("entry.warehouse", "in", set);
        }
        // 不更新余额的业务类型
        q.and("biztype","not in", CommonSettingHelper.getNotUpdBalBizType());
        // 单据状态为C
        QFilter billStatusf = new QFilter("billstatus","=","C");
        q.and(billStatusf);
        return q;
    }

    /**
     * Builds the same ranges as the cost record filter, but on the adjustment entry paths; storage
     * org is matched on the entry here.
     */
    private QFilter getCostAdjustFilter(DynamicObject filter_period, DynamicObject costAccount) {
        // 成本账簿
        QFilter q = new QFilter("costaccount", "=", costAccount.getPkValue());
        // 开始期间
        q.and("period", ">=", filter_period.getPkValue());
        // 单据状态为C
        q.and("billstatus","=","C");
        // 物料范围
        if (filter_materialFrom != null && !filter_materialFrom.isEmpty()) {
        	if(filter_materialFrom.size() > 1){
        		Set<Long> materialSet = new HashSet<Long>();
                for (DynamicObject materialFrom : filter_materialFrom) {
                	materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
                }
            	q.and("entryentity.material.id","in",materialSet);
        	}else if(filter_materialFrom.size() == 1){
        		q.and("entryentity.material.number", ">=", filter_materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
        	}
        }
        if (filter_materialTo != null) {
            q.and("entryentity.material.number", "<=", filter_materialTo.getString("number"));
        }
        // 货主范围
        if (filter_owner != null && !filter_owner.isEmpty()) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_owner) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("entryentity.owner", "in", set);
        }
        // 库存范围
        if (filter_storageOrg != null && !filter_storageOrg.isEmpty()) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("entryentity.storageorgunit", "in", set);
        }
        // 仓库
        if (filter_warehouse != null && !filter_warehouse.isEmpty()) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("entryentity.warehouse", "in", set);
        }
        return q;
    }

    // 余额表
    private QFilter getBalFilter(boolean filterEndPeriod,int filter_periodNumber, DynamicObject costAccount) {
        // 成本账簿
        QFilter q = new QFilter("costaccount", "=", costAccount.getPkValue());
        // 开始期间
        if(filterEndPeriod){
        	// With filterEndPeriod true, this matches balances still valid at or after the start
        	// number, which is how doRecal finds the earlier balances to make open-ended again.
        	q.and("endperiod", ">=", filter_periodNumber);
        }else{
        	// With filterEndPeriod false, this matches balances that start at or after the start
        	// number; these are the ones deleted and rebuilt.
        	q.and("period", ">=", filter_periodNumber);
        }
        // 物料范围
        if (filter_materialFrom != null && !filter_materialFrom.isEmpty()) {
        	if(filter_materialFrom.size() > 1){
        		Set<Long> materialSet = new HashSet<Long>();
                for (DynamicObject materialFrom : filter_materialFrom) {
                	materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
                }
            	q.and("material.id","in",materialSet);
        	}else if(filter_materialFrom.size() == 1){
        		// The same material logic as the bill filters: an id list for several entries, or
        		// a lower bound on the number for one.
        		q.and("material.number", ">=", filter_materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
        	}
        }
        if (filter_materialTo != null) {
            q.and("material.number", "<=", filter_materialTo.getString("number"));
        }
        // 货主范围
        if (filter_owner != null && !filter_owner.isEmpty()) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_owner) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("owner", "in", set);
        }
        // 库存范围(业务实体)
        if (filter_storageOrg != null && !filter_storageOrg.isEmpty()) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("storageorgunit", "in", set);
        }
        // 仓库
        if (filter_warehouse != null && !filter_warehouse.isEmpty()) {
            Set set = new HashSet<>();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("warehouse", "in", set);
        }
        return q;
    }
    
    /**
     * Turns the form into plain ids and numbers for the scheduled job. Each set is filled from the
     * fbasedataid of its entries, and the casts require those primary keys to be Long values.
     */
    private BalanceReCalParams buildBalReCalParam(DynamicObject recalDyn){
    	BalanceReCalParams params = new BalanceReCalParams();
    	// 成本账簿
        Set<Long> costAccountIdSet = new HashSet<>(16);
        for (DynamicObject costAccount : recalDyn.getDynamicObjectCollection("costaccount")) {
            costAccountIdSet.add((Long) costAccount.getDynamicObject("fbasedataid").getPkValue());
        }
                
        // 货主范围
        Set<Long> ownerIdSet = new HashSet<>(16);
        for (DynamicObject owner : recalDyn.getDynamicObjectCollection("owner")) {
            ownerIdSet.add((Long)owner.getDynamicObject("fbasedataid").getPkValue());
        }
        // 库存范围(业务实体)
        Set<Long> storageIdSet = new HashSet<>(16);
        for (DynamicObject storageorgunit : recalDyn.getDynamicObjectCollection("storageorgunit")) {
        	storageIdSet.add((Long)storageorgunit.getDynamicObject("fbasedataid").getPkValue());
        }
		// 仓库
        Set<Long> warehouseIdSet = new HashSet<>(16);
        for (DynamicObject warehouse : recalDyn.getDynamicObjectCollection("warehouse")) {
        	warehouseIdSet.add((Long)warehouse.getDynamicObject("fbasedataid").getPkValue());
        }
		// 物料从
        Set<Long> materialfromIdSet = new HashSet<>(16);
        for (DynamicObject materialfrom : recalDyn.getDynamicObjectCollection("materialfrom")) {
        	materialfromIdSet.add((Long)materialfrom.getDynamicObject("fbasedataid").getPkValue());
        }
        
        params.setCostAccColl(costAccountIdSet);
        params.setOwner(ownerIdSet);
        params.setStorageOrg(storageIdSet);
        params.setWarehouse(warehouseIdSet);
        params.setMaterialFrom(materialfromIdSet);
		// The period is optional here because in multi-book mode each book uses its own current
		// period.
		DynamicObject period = recalDyn.getDynamicObject("period");
        if(period != null){
        	params.setPeriod((Long)period.getPkValue());
        }
        // 物料到
        DynamicObject materialto = recalDyn.getDynamicObject("materialto");
        if(materialto != null){
        	params.setMaterialTo((Long)materialto.getPkValue());
        }
        // 批量物料计算数
        params.setBatchmatsize(recalDyn.getInt("batchmatsize"));
        params.setConcurrency(recalDyn.getInt("concurrency"));
        params.setAccountnum(recalDyn.getInt("accountnum"));
        
        return params;
    }
}
