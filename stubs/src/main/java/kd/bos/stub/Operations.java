/*
 * Runs an operation's plug-ins, validators and effect against the in-memory Store, and undoes a
 * failed run by restoring a snapshot of the whole store rather than by rolling back a database
 * transaction.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Stand-in for the platform's operation service: the plug-ins and validators registered on an
 * entity and operation, and the run of an operation in the platform's order: prepare fields, add
 * validators, validate, before, begin transaction, the operation's own effect, end transaction,
 * after. The effect is plain: save writes the bills, with modifytime now where the entity has it,
 * submit / audit / unaudit also set the status (B / C / A), enable / disable set enable to "1" /
 * "0" and write them, delete removes them, chargeagainst reverses an entry row (ChargeAgainst);
 * other keys change nothing. An exception rolls the store back and fails the run. It also keeps
 * the trace of nested operations, events and service calls.
 */
public final class Operations {

    private static final Map<String, Registration> REGISTRY = new HashMap<>();

    private static final List<String> TRACE = new ArrayList<>();

    private static final Map<String, Map<String, String>> PARAMETERS = new HashMap<>();

    private static int depth;

    private Operations() {
    }

    public static void reset() {
        REGISTRY.clear();
        TRACE.clear();
        PARAMETERS.clear();
        depth = 0;
    }

    /**
     * Registers plug-in and validator classes (by name) on an entity and operation; name is the
     * operation's display name.
     */
    public static void register(String entity, String operation, String name, List<String> plugins, List<String> validators) {
        REGISTRY.put(entity + "/" + operation, new Registration(plugins, validators, name == null ? operation : name));
    }

    /**
     * Sets the parameters of an entity's operation: option variables it carries whenever it runs
     * (such as "status"), unless the caller sets them.
     */
    public static void parameters(String entity, String operation, Map<String, String> variables) {
        PARAMETERS.put(entity + "/" + operation, variables);
    }

    private record Registration(List<String> plugins, List<String> validators, String name) {
    }

    public static List<String> trace() {
        return TRACE;
    }

    /** Records a nested operation, an event or a service call, indented by the nesting depth. */
    public static void trace(String line) {
        TRACE.add("  ".repeat(Math.max(0, depth - 1)) + line);
    }

    public static OperationResult execute(String opKey, String entity, List<DynamicObject> bills, OperateOption option) {
        if (depth > 0) {
            trace("operation " + opKey + " on " + entity + " " + bills.stream().map(DynamicObject::getPkValue).toList());
        }
        depth++;
        Map<String, Map<Long, DynamicObject>> snapshot = Store.snapshot();
        OperationResult result = new OperationResult();
        try {
            run(opKey, entity, bills, option, result);
        } catch (RuntimeException ex) {
            // An exception from any phase is caught here and rolls the store back, including one
            // thrown by afterExecuteOperationTransaction. In the platform that event runs after
            // the transaction has committed, so a failure there does not undo the saved data.
            Store.restore(snapshot);
            result.getSuccessPkIds().clear();
            OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, null);
            info.setMessage(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            result.addErrorInfo(info);
        } finally {
            depth--;
        }
        return result;
    }

    private static void run(String opKey, String entity, List<DynamicObject> bills, OperateOption option, OperationResult result) {
        PARAMETERS.getOrDefault(entity + "/" + opKey, Map.of()).forEach(option.getVariables()::putIfAbsent);
        Registration registered = REGISTRY.getOrDefault(entity + "/" + opKey, new Registration(List.of(), List.of(), opKey));
        BillEntityType type = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : registered.plugins()) {
            AbstractOperationServicePlugIn plugin = create(name);
            plugin.initialize(type, option, result);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        List<AbstractValidator> validators = new ArrayList<>();
        for (String name : registered.validators()) {
            validators.add(create(name));
        }
        AddValidatorsEventArgs add = new AddValidatorsEventArgs(validators);
        plugins.forEach(p -> p.onAddValidators(add));

        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < bills.size(); i++) {
            valid.add(new ExtendedDataEntity(bills.get(i), i));
        }
        for (AbstractValidator validator : validators) {
            if (valid.isEmpty()) {
                break;
            }
            validator.initialize(valid.toArray(new ExtendedDataEntity[0]), entity, opKey, registered.name(), option);
            validator.preparePropertys();
            validator.validate();
            validator.getMessages().forEach(result::addErrorInfo);
            dropFailed(valid, result);
        }
        if (valid.isEmpty()) {
            return;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, valid);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        if (before.cancel) {
            return;
        }
        dropFailed(valid, result);
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey,
                valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new));
        plugins.forEach(p -> p.beginOperationTransaction(begin));
        DynamicObject[] data = Arrays.stream(begin.getDataEntities())
                .filter(d -> !failed(d.getPkValue(), result)).toArray(DynamicObject[]::new);
        effect(opKey, type, data);
        if ("chargeagainst".equals(opKey)) {
            ChargeAgainst.reverse(data, option);
        }
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, data);
        plugins.forEach(p -> p.endOperationTransaction(end));
        for (DynamicObject d : data) {
            result.addSuccessPkId(d.getPkValue());
        }
        AfterOperationArgs after = new AfterOperationArgs(opKey, data);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
    }

    private static void dropFailed(List<ExtendedDataEntity> valid, OperationResult result) {
        valid.removeIf(e -> failed(e.getBillPkId(), result));
    }

    private static boolean failed(Object pk, OperationResult result) {
        return result.getAllErrorInfo().stream().anyMatch(i -> i.getLevel() == ErrorLevel.Error
                && i.getPkValue() != null && Objects.equals(String.valueOf(i.getPkValue()), String.valueOf(pk)));
    }

    private static void effect(String opKey, BillEntityType type, DynamicObject[] data) {
        String status = type.findProperty(type.getBillStatus()) != null ? type.getBillStatus()
                : type.findProperty("status") != null ? "status" : null;
        Map<String, String> statuses = Map.of("submit", "B", "audit", "C", "unaudit", "A");
        Map<String, String> enables = Map.of("enable", "1", "disable", "0");
        for (DynamicObject bill : data) {
            if ("delete".equals(opKey)) {
                Store.delete(type.getName(), bill.getPkValue());
            } else if ("save".equals(opKey) || statuses.containsKey(opKey) || enables.containsKey(opKey)) {
                if (enables.containsKey(opKey)) {
                    bill.set("enable", enables.get(opKey));
                } else if (status != null && statuses.containsKey(opKey)) {
                    bill.set(status, statuses.get(opKey));
                } else if (status != null && (bill.getString(status) == null || bill.getString(status).isEmpty())) {
                    bill.set(status, "A");
                }
                if ("save".equals(opKey) && type.findProperty("modifytime") != null) {
                    bill.set("modifytime", TimeServiceHelper.now());
                }
                Store.save(bill);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + className, e);
        }
    }
}
