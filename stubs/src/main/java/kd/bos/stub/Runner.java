package kd.bos.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * The start: does the platform's part for one JSON file. It declares the entity types, puts the
 * records and table rows in the stand-in store, sets the current user, registers the plug-ins and
 * validators on their entity and operation, runs each bill run (stored bills by id, or new bills
 * given whole), list operation or import of a sheet, and prints for each bill whether it passed,
 * every message, the nested operations, events and service calls, and the records the run saved,
 * changed or deleted. A run may also call a method of the project on bills, raise an event on an
 * event plug-in, or push stored bills into new bills of another entity with convert plug-ins.
 * The file's keys: user, entities, records, tables, register (with an operation's parameters), runs
 * (see README.md).
 */
public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        System.out.print(run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)));
    }

    /** Loads the file's data and runs its runs; returns what is printed. */
    public static String run(String json) throws SQLException, ReflectiveOperationException {
        JSONObject file = JSON.parseObject(json);
        load(file);
        StringBuilder out = new StringBuilder();
        JSONArray runs = file.getJSONArray("runs");
        for (int i = 0; runs != null && i < runs.size(); i++) {
            JSONObject run = runs.getJSONObject(i);
            register(run);
            Map<String, Map<Long, DynamicObject>> before = Store.snapshot();
            Operations.trace().clear();
            if (run.containsKey("list")) {
                out.append(String.format("run %d: list operation %s (%s)%n", i + 1, run.getString("operation"), run.getString("list")));
                runList(run, out);
            } else if (run.containsKey("import")) {
                out.append(String.format("run %d: import %s (%s)%n", i + 1, run.getString("entity"), run.getString("import")));
                runImport(run, out);
            } else if (run.containsKey("event")) {
                out.append(String.format("run %d: event (%s)%n", i + 1, run.getString("event")));
                runEvent(run, out);
            } else if (run.containsKey("convert")) {
                out.append(String.format("run %d: convert %s -> %s (%s)%n", i + 1, run.getString("source"), run.getString("target"),
                        run.getString("convert")));
                runConvert(run, out);
            } else if (run.containsKey("call")) {
                out.append(String.format("run %d: call %s%n", i + 1, run.getString("call")));
                runCall(run, out);
            } else {
                runBills(run, out, i + 1);
            }
            Operations.trace().forEach(line -> out.append("  > ").append(line).append('\n'));
            changes(before, Store.snapshot(), out);
        }
        return out.toString();
    }

    /** Empties the store and loads the user, entity types, records, table rows and registrations. */
    public static void load(JSONObject file) throws SQLException {
        Store.reset();
        Operations.reset();
        Database.reset();
        CacheFactory.reset();
        RequestContext.get().setCurrUserId(file.getLongValue("user"));
        JSONObject entities = file.getJSONObject("entities");
        if (entities != null) {
            entities.forEach((entity, fields) -> ((JSONObject) fields).forEach(
                    (name, spec) -> EntityMetadataCache.getDataEntityType(entity).declare(name, spec)));
        }
        JSONObject records = file.getJSONObject("records");
        if (records != null) {
            records.forEach((entity, list) -> ((JSONArray) list).forEach(
                    r -> Store.save(toObject(EntityMetadataCache.getDataEntityType(entity), (JSONObject) r))));
        }
        JSONObject tables = file.getJSONObject("tables");
        if (tables != null) {
            for (Map.Entry<String, Object> table : tables.entrySet()) {
                for (Object row : (JSONArray) table.getValue()) {
                    Database.insert(table.getKey(), (JSONObject) row);
                }
            }
        }
        JSONArray registrations = file.getJSONArray("register");
        for (int i = 0; registrations != null && i < registrations.size(); i++) {
            register(registrations.getJSONObject(i));
        }
    }

    private static void register(JSONObject reg) {
        if (reg.containsKey("plugins") || reg.containsKey("validators")) {
            Operations.register(reg.getString("entity"), reg.getString("operation"), reg.getString("name"),
                    names(reg.getJSONArray("plugins")), names(reg.getJSONArray("validators")));
        }
        if (reg.containsKey("parameters")) {
            Map<String, String> variables = new LinkedHashMap<>();
            reg.getJSONObject("parameters").forEach((k, v) -> variables.put(k, String.valueOf(v)));
            Operations.parameters(reg.getString("entity"), reg.getString("operation"), variables);
        }
    }

    private static List<String> names(JSONArray array) {
        return array == null ? new ArrayList<>() : array.toJavaList(String.class);
    }

    /**
     * A record of the type from its JSON: arrays are entry rows, other values are set as given
     * (the file declares them).
     */
    public static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        json.forEach((key, value) -> {
            if (value instanceof JSONArray) {
                if (type.findProperty(key) == null) {
                    type.declare(key, new LinkedHashMap<String, Object>());
                }
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                ((JSONArray) value).forEach(r -> rows.add(toObject(rows.getDynamicObjectType(), (JSONObject) r)));
            } else {
                if (type.findProperty(key) == null) {
                    type.declareFor(key, value);
                }
                obj.set(key, value);
            }
        });
        return obj;
    }

    private static void runBills(JSONObject run, StringBuilder out, int number) {
        String entity = run.getString("entity");
        String opKey = run.getString("operation");
        List<DynamicObject> bills = new ArrayList<>();
        JSONArray ids = run.getJSONArray("ids");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            DynamicObject bill = Store.load(entity, ids.get(i));
            if (bill == null) {
                out.append("  no ").append(entity).append(' ').append(ids.get(i)).append('\n');
            } else {
                bills.add(bill);
            }
        }
        bills.addAll(given(run, entity));
        OperateOption option = option(run);
        out.append(String.format("run %d: %s %s%n", number, opKey, entity));
        OperationResult result = Operations.execute(opKey, entity, bills, option);
        for (DynamicObject bill : bills) {
            Object pk = bill.getPkValue();
            boolean passed = result.getSuccessPkIds().stream().anyMatch(id -> Objects.equals(String.valueOf(id), String.valueOf(pk)));
            out.append(String.format("  bill %s %s: %s%n", pk, label(bill), passed ? "passed" : "failed"));
            for (OperateErrorInfo info : result.getAllErrorInfo()) {
                if (Objects.equals(String.valueOf(info.getPkValue()), String.valueOf(pk))) {
                    out.append("    - ").append(info.getLevel()).append(": ").append(info.getMessage()).append('\n');
                }
            }
        }
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            if (info.getPkValue() == null) {
                out.append("  operation failed: ").append(info.getMessage()).append('\n');
            }
        }
    }

    /** The option with the run's variables. */
    private static OperateOption option(JSONObject run) {
        OperateOption option = OperateOption.create();
        JSONObject variables = run.getJSONObject("option");
        if (variables != null) {
            variables.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        return option;
    }

    /** The new bills given whole in the run; one without an id gets a new one. */
    private static List<DynamicObject> given(JSONObject run, String entity) {
        List<DynamicObject> bills = new ArrayList<>();
        JSONArray given = run.getJSONArray("bills");
        for (int i = 0; given != null && i < given.size(); i++) {
            DynamicObject bill = toObject(EntityMetadataCache.getDataEntityType(entity), given.getJSONObject(i));
            if (Store.toLong(bill.getPkValue()) == 0L) {
                bill.set("id", Store.newId());
            }
            bills.add(bill);
        }
        return bills;
    }

    /**
     * Calls a public method of the project on the bills given whole, as a caller outside the
     * project does ("call": "package.Class.method", taking the bills as DynamicObject[]), and
     * prints each bill's values afterwards, or the message of what the method threw.
     */
    private static void runCall(JSONObject run, StringBuilder out) throws ReflectiveOperationException {
        String call = run.getString("call");
        List<DynamicObject> bills = given(run, run.getString("entity"));
        Method method = Class.forName(call.substring(0, call.lastIndexOf('.')))
                .getMethod(call.substring(call.lastIndexOf('.') + 1), DynamicObject[].class);
        try {
            method.invoke(Modifier.isStatic(method.getModifiers()) ? null : Operations.create(method.getDeclaringClass().getName()),
                    (Object) bills.toArray(new DynamicObject[0]));
        } catch (InvocationTargetException e) {
            out.append("  call failed: ").append(e.getCause().getMessage()).append('\n');
            return;
        }
        for (DynamicObject bill : bills) {
            out.append(String.format("  bill %s %s: %s%n", bill.getPkValue(), label(bill), fields(bill, "")));
        }
    }

    /**
     * Pushes the stored source bills (ids) into new bills of the target entity, one a source bill,
     * as the platform's convert rule does with its field mapping (target field <- source path): a
     * header field takes the source's value; the fields of a target entry ("entry.f") give one row a
     * row of the source entry their paths name ("sourceentry.g"; a header path gives each row the
     * same value), or one row a row of its sub-entry ("sourceentry.sub.g", with "sourceentry.g" the
     * row's parent value), linked to its source row (srcbillentity, srcbillid, srcbillentryid, where
     * the row has them). It calls the convert plug-ins' (one or a list) afterFieldMapping, then their
     * afterConvert, and prints the target bills, or what a plug-in threw (the store is then rolled
     * back).
     */
    private static void runConvert(JSONObject run, StringBuilder out) {
        String source = run.getString("source");
        MainEntityType target = EntityMetadataCache.getDataEntityType(run.getString("target"));
        Map<String, Map<String, String>> entries = new LinkedHashMap<>();
        Map<String, String> head = new LinkedHashMap<>();
        run.getJSONObject("mapping").forEach((to, from) -> {
            int dot = to.indexOf('.');
            (dot < 0 ? head : entries.computeIfAbsent(to.substring(0, dot), k -> new LinkedHashMap<>()))
                    .put(to.substring(dot + 1), (String) from);
        });
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        JSONArray ids = run.getJSONArray("ids");
        for (int i = 0; i < ids.size(); i++) {
            DynamicObject src = Store.load(source, ids.get(i));
            DynamicObject bill = new DynamicObject(target);
            bill.set("id", Store.newId());
            head.forEach((to, from) -> bill.set(to, src.get(from)));
            entries.forEach((entry, fields) -> {
                String from = fields.values().stream().filter(p -> p.indexOf('.') > 0)
                        .map(p -> p.substring(0, p.indexOf('.'))).filter(e -> src.get(e) instanceof DynamicObjectCollection)
                        .findFirst().orElse(null);
                String sub = from == null ? null : fields.values().stream().filter(p -> p.startsWith(from + "."))
                        .map(p -> p.substring(from.length() + 1)).filter(p -> p.indexOf('.') > 0)
                        .map(p -> p.substring(0, p.indexOf('.'))).filter(e -> src.getDynamicObjectCollection(from)
                                .getDynamicObjectType().findProperty(e) instanceof DynamicCollectionProperty)
                        .findFirst().orElse(null);
                if (!bill.containsProperty(entry)) {
                    target.declare(entry, new LinkedHashMap<String, Object>());
                }
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry);
                for (DynamicObject srcRow : from == null ? List.of(src) : src.getDynamicObjectCollection(from)) {
                    for (DynamicObject linked : sub == null ? List.of(srcRow) : srcRow.getDynamicObjectCollection(sub)) {
                        DynamicObject row = rows.addNew();
                        row.set("id", Store.newId());
                        fields.forEach((to, path) -> row.set(to, sub != null && path.startsWith(from + "." + sub + ".")
                                ? linked.get(path.substring(from.length() + sub.length() + 2))
                                : path.startsWith(from + ".") ? srcRow.get(path.substring(from.length() + 1)) : src.get(path)));
                        Object[] link = {"srcbillentity", source, "srcbillid", src.getPkValue(), "srcbillentryid", linked.getPkValue()};
                        for (int k = 0; k < link.length; k += 2) {
                            if (row.containsProperty((String) link[k])) {
                                row.set((String) link[k], link[k + 1]);
                            }
                        }
                    }
                }
            });
            set.add(target.getName(), new ExtendedDataEntity(bill, i));
        }
        OperateOption option = option(run);
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String name : run.get("convert") instanceof JSONArray ? names(run.getJSONArray("convert")) : List.of(run.getString("convert"))) {
            plugins.add(Operations.create(name));
            plugins.get(plugins.size() - 1).initialize(target, option);
        }
        Map<String, Map<Long, DynamicObject>> snapshot = Store.snapshot();
        try {
            plugins.forEach(p -> p.afterFieldMapping(new AfterFieldMappingEventArgs(set)));
            plugins.forEach(p -> p.afterConvert(new AfterConvertEventArgs(set)));
        } catch (RuntimeException e) {
            Store.restore(snapshot);
            out.append("  convert failed: ").append(e.getMessage()).append('\n');
            return;
        }
        for (ExtendedDataEntity e : set.FindByEntityKey(target.getName())) {
            DynamicObject bill = e.getDataEntity();
            out.append(String.format("  bill %s %s: %s%n", bill.getPkValue(), label(bill), fields(bill, "")));
        }
    }

    /** Raises an event with its source (JSON) on the event plug-in; prints its result or what it threw. */
    private static void runEvent(JSONObject run, StringBuilder out) {
        IEventServicePlugin plugin = Operations.create(run.getString("event"));
        try {
            Object result = plugin.handleEvent(new KDBizEvent(JSON.toJSONString(run.get("source"))));
            out.append("  result: ").append(result).append('\n');
        } catch (RuntimeException e) {
            out.append("  event failed: ").append(e.getMessage()).append('\n');
        }
    }

    private static String label(DynamicObject bill) {
        String no = bill.containsProperty("billno") ? bill.getString("billno") : bill.getString("number");
        return no == null ? "" : no;
    }

    private static void runList(JSONObject run, StringBuilder out) {
        AbstractListPlugin plugin = Operations.create(run.getString("list"));
        plugin.beforeDoOperation(new BeforeDoOperationEventArgs(new AbstractOperate(run.getString("operation"))));
        plugin.getView().getShownForms().forEach(f -> out.append("  shows ").append(f).append('\n'));
    }

    /** Writes the sheet's rows into an .xlsx file and imports it with the import plug-in; prints the logged errors. */
    private static void runImport(JSONObject run, StringBuilder out) {
        try {
            Path file = Files.createTempFile("import", ".xlsx");
            try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream os = Files.newOutputStream(file)) {
                Sheet sheet = book.createSheet();
                JSONArray rows = run.getJSONArray("sheet");
                for (int i = 0; i < rows.size(); i++) {
                    Row row = sheet.createRow(i);
                    JSONArray cells = rows.getJSONArray(i);
                    for (int j = 0; j < cells.size(); j++) {
                        row.createCell(j).setCellValue(cells.getString(j));
                    }
                }
                book.write(os);
            }
            ImportContext ctx = new ImportContext(run.getString("entity"), List.of(file.toString()));
            BatchImportPlugin plugin = Operations.create(run.getString("import"));
            plugin.importFiles(ctx);
            ctx.getLogger(file.toString()).getMessages().forEach(m -> out.append("  logged: ").append(m.trim()).append('\n'));
            Files.delete(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void changes(Map<String, Map<Long, DynamicObject>> before, Map<String, Map<Long, DynamicObject>> after,
                                StringBuilder out) {
        after.forEach((entity, table) -> table.forEach((id, obj) -> {
            Map<Long, DynamicObject> old = before.get(entity);
            Map<String, String> now = fields(obj, "");
            Map<String, String> was = old == null || old.get(id) == null ? null : fields(old.get(id), "");
            if (was == null) {
                out.append("  saved ").append(entity).append(' ').append(id).append(": ").append(now).append('\n');
            } else if (!was.equals(now)) {
                List<String> diff = new ArrayList<>();
                now.forEach((k, v) -> {
                    if (!Objects.equals(was.get(k), v)) {
                        diff.add(k + ": " + was.get(k) + " -> " + v);
                    }
                });
                was.forEach((k, v) -> {
                    if (!now.containsKey(k)) {
                        diff.add(k + ": " + v + " -> (none)");
                    }
                });
                out.append("  changed ").append(entity).append(' ').append(id).append(": ").append(diff).append('\n');
            }
        }));
        before.forEach((entity, table) -> table.forEach((id, obj) -> {
            if (after.get(entity) == null || !after.get(entity).containsKey(id)) {
                out.append("  deleted ").append(entity).append(' ').append(id).append(": ").append(fields(obj, "")).append('\n');
            }
        }));
    }

    /** A stored record's values as text, entry rows flattened as entry[n].field. */
    private static Map<String, String> fields(DynamicObject obj, String prefix) {
        Map<String, String> map = new LinkedHashMap<>();
        obj.rawValues().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                for (int i = 0; i < rows.size(); i++) {
                    map.putAll(fields(rows.get(i), prefix + key + "[" + (i + 1) + "]."));
                }
            } else {
                map.put(prefix + key, text(value));
            }
        });
        return map;
    }

    private static String text(Object value) {
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return String.valueOf(value);
    }
}
