/*
 * Supports submitting initial cost balance bills. Before the transaction it defaults missing
 * stock-in dates to the book date. For cost accounts that do not calculate by cost element, it
 * also copies the entry-level amounts into each sub-entry. Inside the transaction it stamps the
 * last-update user and time for the submit key and sets every entry's status. It also writes
 * no-update field strings for bills that have no source business bill. onPreparePropertys lists
 * the fields these steps read, and entry-level dimension fields are added from the balance model.
 */
package kd.fi.cal.opplugin.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.InitCalBillHelper;
import kd.fi.cal.common.helper.MaterialNoUpdateFieldHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.opplugin.validator.InitCalBillSubmitValidator;
import kd.fi.cal.opplugin.validator.MTOValidator;

public class InitCalBillSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MTOValidator());
        // Only the presence of the notcheckmatinvinfo option variable is passed, not its value.
        e.addValidator(
            new InitCalBillSubmitValidator(this.operateOption.containsVariable("notcheckmatinvinfo")));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        for (DynamicObject entity : dataEntities) {
            DynamicObjectCollection entrys = entity.getDynamicObjectCollection("entryentity");
            Date bookDate = entity.getDate("bookdate");
            for (DynamicObject entry : entrys) {
                Date stockInDate = entry.getDate("stockindate");
                // A missing stock-in date takes the header's book date, which may itself be null.
                if (stockInDate == null)
                    entry.set("stockindate", bookDate);
            }

            DynamicObject costAccount = entity.getDynamicObject("costaccount");
            if (costAccount != null) {
                // Looked up for every bill, with no caching across bills that share an account.
                boolean isCalByEle = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
                if (!isCalByEle) {
                    boolean enableStd = costAccount.getBoolean("enablestandardcost");
                    for (DynamicObject entry : entrys) {
                        DynamicObjectCollection subEntryColl =
                            entry.getDynamicObjectCollection("subentryentity");
                        boolean isStd = InitCalBillHelper.isStd(enableStd, entry.getString("accounttype"));
                        for (DynamicObject subEntry : subEntryColl) {
                            // Each sub-entry receives the entry's full totals; with two
                            // sub-entries, both hold the whole entry amount.
                            subEntry.set("sub_amount", entry.getBigDecimal("amount"));
                            subEntry.set("sub_price", entry.getBigDecimal("price"));
                            subEntry.set("sub_yearincost", entry.getBigDecimal("yearincost"));
                            subEntry.set("sub_yearissuecost", entry.getBigDecimal("yearissuecost"));
                            // The difference fields are copied only for standard-cost rows; other
                            // rows' sub-entries keep their current differences.
                            if (isStd) {
                                subEntry.set("sub_costdiff", entry.getBigDecimal("costdiff"));
                                subEntry.set("sub_yearincostdiff", entry.getBigDecimal("yearincostdiff"));
                                subEntry.set("sub_yearissuecostdiff",
                                    entry.getBigDecimal("yearissuecostdiff"));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // One user record is loaded for the whole batch and shared by every bill.
        DynamicObject userDyc =
            BusinessDataServiceHelper.loadSingle(Long.valueOf(UserServiceHelper.getCurrentUserId()),
                "bos_user");
        for (DynamicObject dataEntity : dataEntities) {
            // Update user and time are set only for the submit key, but the entry status below is
            // set whatever the key.
            if ("submit".equals(e.getOperationKey())) {
                dataEntity.set("lastupdateuser", userDyc);
                dataEntity.set("lastupdatetime", new Date());
            }
            for (DynamicObject entryDyc : dataEntity.getDynamicObjectCollection("entryentity")) {
                entryDyc.set("entrystatus", "B");
            }
        }
        List<DynamicObject> list = new ArrayList<>();
        // Bills with a null or zero bizbillid are the only ones passed on to the no-update lookup.
        for (DynamicObject dataEntity : dataEntities) {
            Long bizbillid = dataEntity.getLong("bizbillid");
            if ((bizbillid == null) || (bizbillid.longValue() == 0L)) {
                list.add(dataEntity);
            }
        }
        DynamicObject[] handBills = list.toArray(new DynamicObject[0]);
        MaterialNoUpdateFieldHelper materialNoUpdateFieldHelper = new MaterialNoUpdateFieldHelper();
        Map<String, Long> unionKeyAndStorageInvId =
            materialNoUpdateFieldHelper.getStorageOrgMaterialAndInvInfoMap(handBills);
        Map<Object, String> storageInvIdAndNoUpdateStr = materialNoUpdateFieldHelper
            .getSDBNoUpdateInfoMap(unionKeyAndStorageInvId, "cal_initbill", "entryentity");
        for (DynamicObject info : dataEntities) {
            Long bizbillid = info.getLong("bizbillid");
            // Uses the same bizbillid test as above, so only bills that were included in the
            // lookup maps get strings written.
            if ((bizbillid == null) || (bizbillid.longValue() == 0L))
                for (DynamicObject entry : info.getDynamicObjectCollection("entryentity")) {
                    // Entries of these bills need a material and a storage org, or the getLong
                    // calls throw.
                    DynamicObject material = entry.getDynamicObject("material");
                    long materialId = material.getLong("id");
                    DynamicObject storageorgunit = entry.getDynamicObject("storageorgunit");
                    long storageOrgId = storageorgunit.getLong("id");
                    // Same composite key as the helper's map, storageOrgId#materialId.
                    String curUnionKey = storageOrgId + "#" + materialId;
                    Long storageInvId = unionKeyAndStorageInvId.get(curUnionKey);
                    String noUpdateStr = storageInvIdAndNoUpdateStr.get(storageInvId);
                    entry.set("noupdatecalfields", noUpdateStr);
                }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("costaccount");
        e.getFieldKeys().add("costaccount.calpolicy");
        e.getFieldKeys().add("costaccount.calsystem");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("calorg");
        e.getFieldKeys().add("period");
        e.getFieldKeys().add("lastupdateuser");
        e.getFieldKeys().add("lastupdatetime");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("localcurrency");
        e.getFieldKeys().add("bizbillid");
        e.getFieldKeys().add("entryentity.configuredcode");
        e.getFieldKeys().add("entryentity.tracknumber");
        e.getFieldKeys().add("entryentity.seq");
        e.getFieldKeys().add("entryentity.ispresent");
        e.getFieldKeys().add("entryentity.amount");
        e.getFieldKeys().add("costaccount.calpolicy.exratetable");
        e.getFieldKeys().add("entryentity.id");

        // Every field returned by getDimField must exist on cal_initbill, since findProperty's
        // result is used without a null check.
        MainEntityType initCalEntityType = MetadataServiceHelper.getDataEntityType("cal_initbill");
        Set<String> dimFieldSet = CalBalanceModelHelper.getDimField();
        for (String dimField : dimFieldSet) {
            // Only dimension fields whose parent is an entry type are added, with the entryentity
            // prefix; header-level dimension fields are not added here.
            if (initCalEntityType.findProperty(dimField).getParent() instanceof EntryType) {
                e.getFieldKeys().add("entryentity." + dimField);
            }
        }
        e.getFieldKeys().add("entryentity.stockInDate");
        e.getFieldKeys().add("entryentity.baseunit");
        e.getFieldKeys().add("entryentity.baseqty");
        e.getFieldKeys().add("entryentity.price");
        e.getFieldKeys().add("entryentity.amount");
        e.getFieldKeys().add("entryentity.yearinqty");
        e.getFieldKeys().add("entryentity.yearincost");
        e.getFieldKeys().add("entryentity.yearincostdiff");
        e.getFieldKeys().add("entryentity.yearissueqty");
        e.getFieldKeys().add("entryentity.yearissuecost");
        e.getFieldKeys().add("entryentity.yearissuecostdiff");
        e.getFieldKeys().add("entryentity.calrange");
        e.getFieldKeys().add("entryentity.accounttype");
        e.getFieldKeys().add("entryentity.caldimension");
        e.getFieldKeys().add("entryentity.costdiff");
        e.getFieldKeys().add("entryentity.createtype");
        e.getFieldKeys().add("entryentity.storageorgunit");
        e.getFieldKeys().add("entryentity.bizbillentryid");
        e.getFieldKeys().add("entryentity.costdomainkey");
        e.getFieldKeys().add("entryentity.stocktype");
        // Cost element and sub-entry keys are listed without an entity prefix; the sub_ fields are
        // the ones written in beforeExecuteOperationTransaction.
        e.getFieldKeys().add("costelement");
        e.getFieldKeys().add("costsubelement");
        e.getFieldKeys().add("sub_price");
        e.getFieldKeys().add("sub_baseqty");
        e.getFieldKeys().add("sub_amount");
        e.getFieldKeys().add("sub_costdiff");
        e.getFieldKeys().add("sub_yearinqty");
        e.getFieldKeys().add("sub_yearincost");
        e.getFieldKeys().add("sub_yearincostdiff");
        e.getFieldKeys().add("sub_yearissueqty");
        e.getFieldKeys().add("sub_yearissuecost");
        e.getFieldKeys().add("sub_yearissuecostdiff");
        // Loaded so the per-entry status set in beginOperationTransaction is part of the loaded
        // data.
        e.getFieldKeys().add("entryentity.entrystatus");
        e.getFieldKeys().add("entryentity.owner");
        e.getFieldKeys().add("entryentity.ecostcenter");
        e.getFieldKeys().add("entryentity.warehouse");
        e.getFieldKeys().add("entryentity.location");
        // Needed because beginOperationTransaction writes this field for bills without a source
        // business bill.
        e.getFieldKeys().add("entryentity.noupdatecalfields");

    }
}
