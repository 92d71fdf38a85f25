/*
 * Save-operation plug-in for cost adjustment bills: it asks for extra fields to be loaded,
 * registers validators, and fills derived values inside the save transaction. Every bill gets its
 * period from its book date and cost account, and an empty diff type becomes "B". Imported bills
 * also get a currency from the cost account's calculation policy and a product line taken from the
 * material when the entry has none. After that, imported bills get their material category filled,
 * and each entry gets a no-update field string looked up by storage org and material.
 */
package kd.fi.cal.opplugin.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.MaterialCategoryHandle;
import kd.fi.cal.common.helper.MaterialNoUpdateFieldHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.opplugin.validator.CostAdjustBillImportValidator;
import kd.fi.cal.opplugin.validator.MTOValidator;

public class CostAdjustBillSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Cache from cost account id to the currency id of its calculation policy; it lives on the
     * plug-in instance, so bills sharing a cost account trigger only one query.
     */
    private Map<Long, Long> costAccountCurrencyMap = new HashMap<>(16);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Makes sure these fields are loaded on the data entities, since the validators and the
        // transaction step below read them.
        e.getFieldKeys().add("entryentity.assist");
        e.getFieldKeys().add("difftype");
        e.getFieldKeys().add("createtype");
        e.getFieldKeys().add("billcretype");
        e.getFieldKeys().add("costaccount");
        e.getFieldKeys().add("currency");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Only the first bill's creation type decides whether the import validator is added, and
        // it then runs for the whole batch.
        if("import".equals(e.getDataEntities()[0].getString("billcretype"))){
            e.addValidator(new CostAdjustBillImportValidator());
        }
        // Inline validator that adds an error for any bill whose entry collection is empty.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billInfos = getDataEntities();
                for (ExtendedDataEntity billInfo : billInfos) {
                    DynamicObject bill = billInfo.getDataEntity();
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                    int size = entrys.size();
                    if (size == 0) {
                        this.addErrorMessage(billInfo, ResManager.loadKDString(
                            "单据必须至少有一条分录", "CostAdjustBillSaveOp_0", "fi-cal-opplugin",
                            new Object[0]));
                    }
                }
            }
        });
        e.addValidator(new MTOValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] costAdjustBill = e.getDataEntities();
        for(DynamicObject info:costAdjustBill){
            // The cost account may arrive as a raw Long id or as a reference object, and either
            // form is reduced to the id; any other value leaves it at 0.
            long costAccountId = 0L;
            Object costAccount = info.get("costaccount");
            if(costAccount instanceof Long){
                costAccountId = (Long) costAccount;
            }
            if(costAccount instanceof DynamicObject){
                costAccountId = ((DynamicObject) costAccount).getLong("id");
            }
            Date bookdate = info.getDate("bookdate");
            // The period is resolved from the book date together with the cost account, so both
            // must be set for PeriodHelper to find a period.
            info.set("period_id",PeriodHelper.getPeriodByDate(bookdate,costAccountId).getLong("id"));
            info.set("bookdate",bookdate);

            String diffType = info.getString("difftype");
            // A null or empty diff type defaults to "B".
            if(StringUtils.isEmpty(diffType)){
                info.set("difftype","B");
            }

            String billCreType = info.getString("billcretype");
            if("import".equals(billCreType)){

                //币别
                Long currency = costAccountCurrencyMap.get(costAccountId);
                // On a cache miss the cost account is queried once, and its policy currency is
                // stored for later bills that use the same account.
                if(currency == null){
                    DynamicObject costAccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency", new QFilter("id", "=", costAccountId).toArray());
                    currency = costAccountDy.getLong("calpolicy.currency");
                    costAccountCurrencyMap.put(costAccountId,currency);
                }

                info.set("currency_id",currency);

                DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
                // Imported bills without entries skip the product-line fill, but they still reach
                // the category and no-update steps below.
                if(entrys == null || entrys.size() == 0){
                    continue;
                }

                //没有产品线,物料上有产品线也补上
                Set<Long> materialIds = new HashSet<>();

                // Only entries with no product line contribute their material id, so the lookup
                // below fetches just the materials that are needed.
                for(DynamicObject entry:entrys){
                    DynamicObject productline = entry.getDynamicObject("productline");
                    if(productline != null){
                        continue;
                    }else{
                        DynamicObject materialDynamic = entry.getDynamicObject("material");
                        if(materialDynamic != null){
                            materialIds.add(materialDynamic.getLong("id"));
                        }
                    }
                }
                Map<Long, Long> materialIdAndProductLine = new HashMap<>();

                // All collected materials are read with a single query, which builds a map from
                // material id to product line id.
                DynamicObjectCollection materialInfos = QueryServiceHelper
                    .query("bd_material", "id,productline", new QFilter[] {new QFilter("id", "in", materialIds)});
                if (materialInfos != null && materialInfos.size() != 0) {
                    for (DynamicObject materialInfo : materialInfos) {
                        materialIdAndProductLine.put(materialInfo.getLong("id"), materialInfo.getLong("productline"));
                    }
                }

                for(DynamicObject entry:entrys){
                    DynamicObject productline = entry.getDynamicObject("productline");
                    DynamicObject material = entry.getDynamicObject("material");
                    // A material that the query did not return maps to null, so its entry's
                    // product line id is set to null.
                    if(productline == null && material != null){
                        entry.set("productline_id",materialIdAndProductLine.get(material.getLong("id")));
                    }
                }

            }

        }
        //补充物料大类
        List<DynamicObject> list = new ArrayList<>();
        // Imported bills are gathered into an array because the category and no-update helpers
        // work on the whole batch at once.
        for (DynamicObject info : costAdjustBill) {
            String billCreType = info.getString("billcretype");
            if ("import".equals(billCreType)) {
                list.add(info);
            }
        }
        DynamicObject[] importBills = list.toArray(new DynamicObject[0]);
        MaterialCategoryHandle.handle4Bill(importBills);

        //补充不更新字段
        MaterialNoUpdateFieldHelper materialNoUpdateFieldHelper = new MaterialNoUpdateFieldHelper();
        Map<String, Long> unionKeyAndStorageInvId = materialNoUpdateFieldHelper
            .getStorageOrgMaterialAndInvInfoMap(importBills);
        Map<Object, String> storageInvIdAndNoUpdateStr = materialNoUpdateFieldHelper
            .getSDBNoUpdateInfoMap(unionKeyAndStorageInvId, "cal_costadjust_subentity", "entryentity");
        for (DynamicObject info : costAdjustBill) {
            String billCreType = info.getString("billcretype");
            if ("import".equals(billCreType)) {
                for(DynamicObject entry:info.getDynamicObjectCollection("entryentity")){
                    DynamicObject material = entry.getDynamicObject("material");
                    // Reads the material and storage org of every entry of an imported bill,
                    // including entries that skipped the product-line step.
                    long materialId = material.getLong("id");
                    DynamicObject storageorgunit = entry.getDynamicObject("storageorgunit");
                    long storageOrgId = storageorgunit.getLong("id");
                    // The key joins the storage org id and the material id with "#": for example,
                    // org 100 and material 200 give "100#200", which is used to find the storage
                    // inventory id.
                    String curUnionKey = storageOrgId+"#"+materialId;
                    Long storageInvId = unionKeyAndStorageInvId.get(curUnionKey);

                    String noUpdateStr = storageInvIdAndNoUpdateStr.get(storageInvId);
                    // Writes the no-update string found for that inventory id into the entry.
                    entry.set("noupdatecalfields",noUpdateStr);
                }
            }
        }
    }
}
