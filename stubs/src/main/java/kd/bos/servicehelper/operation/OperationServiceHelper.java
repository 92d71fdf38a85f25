/*
 * Stand-in for the host platform: the operation engine. Runs an operation of an entity as the
 * metadata binds it: the plug-ins' events and the validators in the platform's order, the built-in
 * effect of the operation type (save, submit, unsubmit, audit, unaudit, delete, enable, disable; others none), all
 * in one transaction; it refuses bills out of the status order and stamps an audit before the plug-ins' transaction.
 * A KDBizException (or any other) fails the operation with its message.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        return run(operationKey, entityName, null, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
        return run(operationKey, entityName, pks, null, option);
    }

    private static OperationResult run(String operationKey, String entityName, Object[] pks, DynamicObject[] given,
                                       OperateOption option) {
        OperationResult result = new OperationResult();
        OperateOption opOption = option == null ? OperateOption.create() : option;
        try {
            MainEntityType type = Metadata.get(entityName);
            String[] binding = type.operations.get(operationKey);
            if (binding == null) {
                throw new IllegalArgumentException("operation " + operationKey + " is not bound on " + entityName);
            }
            String opType = binding[0];
            Map<String, Object> operateMeta = Map.of("type", opType);
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            for (String name : names(binding[1])) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) newInstance(name);
                plugin.initialize(type, operateMeta, opOption, result);
                plugins.add(plugin);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onPreparePropertys(prepare);
            }
            DynamicObject[] bills = given != null ? given : Store.load(type, Arrays.asList(pks));
            if (given == null && bills.length < pks.length) {
                result.addErrorInfo(new OperateErrorInfo(null, "data not found: some of " + Arrays.toString(pks), ErrorLevel.Error));
            }
            // the platform's status order: submit from A, unsubmit and audit from B, unaudit from C
            String from = Map.of("submit", "A", "unsubmit", "B", "audit", "B", "unaudit", "C").get(opType);
            if (from != null && type.getProperty("billstatus") != null) {
                List<DynamicObject> ready = new ArrayList<>();
                for (DynamicObject bill : bills) {
                    if (from.equals(bill.getString("billstatus"))) {
                        ready.add(bill);
                    } else {
                        result.addErrorInfo(new OperateErrorInfo(bill.getPkValue(), "bill " + bill.getPkValue() + ": " + operationKey
                                + " needs status " + from + ", it is " + bill.getString("billstatus"), ErrorLevel.Error));
                    }
                }
                bills = ready.toArray(new DynamicObject[0]);
            }
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(bills);
            for (String name : names(binding[2])) {
                addValidators.addValidator((AbstractValidator) newInstance(name));
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onAddValidators(addValidators);
            }
            ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.length];
            for (int i = 0; i < bills.length; i++) {
                extended[i] = new ExtendedDataEntity(bills[i], i);
            }
            Set<Integer> failed = new HashSet<>();
            for (AbstractValidator validator : addValidators.getValidators()) {
                validator.initialize(extended, entityName, operationKey, opType, opOption);
                validator.validate();
                validator.getMessages().forEach(result::addErrorInfo);
                failed.addAll(validator.getFailedIndexes());
            }
            List<DynamicObject> valid = new ArrayList<>();
            for (int i = 0; i < bills.length; i++) {
                if (!failed.contains(i)) {
                    valid.add(bills[i]);
                }
            }
            if (valid.isEmpty()) {
                result.setSuccess(false);
                // the platform still ends the operation with onReturnOperation (plug-ins free what validation took)
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.onReturnOperation(new ReturnOperationArgs(operationKey, new DynamicObject[0], result));
                }
                return result;
            }
            DynamicObject[] data = valid.toArray(new DynamicObject[0]);
            if ("audit".equals(opType) && type.getProperty("auditor") != null) {
                for (DynamicObject bill : data) {
                    bill.set("auditor_id", UserServiceHelper.getCurrentUserId());
                    if (type.getProperty("auditdate") != null) {
                        bill.set("auditdate", TimeServiceHelper.now());
                    }
                }
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, data));
            }
            Store.begin();
            boolean committed = false;
            try {
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, data));
                }
                effect(opType, type, data);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.endOperationTransaction(new EndOperationTransactionArgs(operationKey, data));
                }
                committed = true;
            } finally {
                Store.end(committed);
            }
            for (DynamicObject bill : data) {
                result.getSuccessPkIds().add(bill.getPkValue());
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, data));
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onReturnOperation(new ReturnOperationArgs(operationKey, data, result));
            }
        } catch (RuntimeException ex) {
            if (!(ex instanceof kd.bos.exception.KDBizException)) {
                ex.printStackTrace();
            }
            String message = ex instanceof kd.bos.exception.KDBizException ? ex.getMessage() : ex.toString();
            result.getSuccessPkIds().clear();
            result.addErrorInfo(new OperateErrorInfo(null, message, ErrorLevel.Error));
        }
        return result;
    }

    private static List<String> names(String list) {
        List<String> names = new ArrayList<>();
        for (String name : list.split("[,\\s]+")) {
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't create " + className + ": " + e, e);
        }
    }

    /** The built-in effect of an operation type on the bills. */
    private static void effect(String opType, MainEntityType type, DynamicObject[] bills) {
        String status;
        switch (opType) {
            case "save":
                status = null;
                break;
            case "submit":
                status = "B";
                break;
            case "unsubmit":
            case "unaudit":
                status = "A";
                break;
            case "audit":
                status = "C";
                break;
            case "delete":
                List<Object> pks = new ArrayList<>();
                for (DynamicObject bill : bills) {
                    pks.add(bill.getPkValue());
                }
                Store.delete(type, pks);
                return;
            case "enable":
            case "disable":
                if (type.getProperty("enable") != null) {
                    for (DynamicObject bill : bills) {
                        bill.set("enable", "enable".equals(opType) ? "1" : "0");
                    }
                    Store.save(bills);
                }
                return;
            default:
                return;
        }
        for (DynamicObject bill : bills) {
            if (status != null && type.getProperty("billstatus") != null) {
                bill.set("billstatus", status);
            } else if ("save".equals(opType) && type.getProperty("billstatus") != null
                    && bill.getString("billstatus").isEmpty()) {
                bill.set("billstatus", "A");
            }
        }
        Store.save(bills);
    }
}
