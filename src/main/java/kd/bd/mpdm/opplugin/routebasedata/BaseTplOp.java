/*
 * Shared operation plugin that, at the end of an operation transaction, stamps who and when onto
 * base-data records of the entity a subclass names through getEntityKeyImpl.
 * endOperationTransaction reads the operation key and routes save, submit and enable to
 * saveOperation, audit to auditOperation, disable to disableOperation and unaudit to
 * unauditOperation. Except for unaudit, each handler picks qualifying ids, and getUpdataList
 * reloads those records and sets the current user and time on the matching field pair. The
 * reloaded records are then saved. onPreparePropertys loads the fields these steps read and write.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public abstract class BaseTplOp extends AbstractOperationServicePlugIn {

    /**
     * Entity key whose records getUpdataList reloads and stamps; each subclass returns one fixed
     * key.
     */
    public abstract String getEntityKeyImpl();

    /**
     * Adds the state fields the handlers test (enable, status) and the user and time fields they
     * write, so these are loaded on the operation's entities.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");

        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("disableor");//禁用人
        e.getFieldKeys().add("disabletime");//禁用时间
        e.getFieldKeys().add("enableor");//启用人
        e.getFieldKeys().add("enabletime");//启用时间

        e.getFieldKeys().add("status");
        e.getFieldKeys().add("auditor");//审核人
        e.getFieldKeys().add("audittime");//审核时间
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String key = e.getOperationKey();
        DynamicObject[] objs = e.getDataEntities();
        if ((objs == null) || (objs.length == 0)) {
            return;
        }
        // The serializer property list is turned to text once, and each handler looks for its two
        // field names as substrings of it, so an entity type without a stamping pair skips that
        // handler. Only the first entity's type is read, so the batch is taken to share one type.
        List<IDataEntityProperty> list = objs[0].getDataEntityType().getJsonSerializerProperties();
        String properties = list.toString();
        // save, submit and enable all go to one handler and stamp the enable pair; any other key
        // does nothing.
        if ("save".equals(key) || "submit".equals(key) || "enable".equals(key)) {
            saveOperation(properties, objs);
        } else if ("audit".equals(key)) {
            auditOperation(properties, objs);
        } else if ("disable".equals(key)) {
            disableOperation(properties, objs);
        } else if ("unaudit".equals(key)) {
            unauditOperation(properties, objs);
        }
    }

    private void saveOperation(String properties, DynamicObject[] objs) {
        if ((properties != null) && (properties.contains("enableor")) && (properties.contains("enabletime"))) {
            List<DynamicObject> updateList = new ArrayList();
            List<Long> changePkList = new ArrayList(4);
            for (int n = 0; n < objs.length; n++) {
                DynamicObject changeObj = objs[n];
                // Only records whose enable value is "1" are stamped; a save of a record holding
                // "0" adds nothing.
                if ("1".equals(changeObj.getString("enable"))) {
                    changePkList.add(changeObj.getLong("id"));
                }
            }
            // The type passed is the literal "save" even for submit and enable, which
            // getUpdataList maps to the same enableor/enabletime pair.
            updateList = getUpdataList(changePkList, "save");
            // An empty result, for example when no record was enabled, skips the save.
            if (updateList.isEmpty()) {
                return;
            }
            // Saves the reloaded copies, not the operation's own entities.
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
        }
    }

    private void auditOperation(String properties, DynamicObject[] objs) {
        if ((properties != null) && (properties.contains("auditor")) && (properties.contains("audittime"))) {
            List<DynamicObject> updateList = new ArrayList();
            List<Long> changePkList = new ArrayList(4);
            for (int n = 0; n < objs.length; n++) {
                DynamicObject changeObj = objs[n];
                // Only records whose status is "C" get the auditor and audit time.
                if ("C".equals(changeObj.getString("status"))) {
                    changePkList.add(changeObj.getLong("id"));
                }
            }
            updateList = getUpdataList(changePkList, "audit");
            if (updateList.isEmpty()) {
                return;
            }
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
        }
    }

    private void unauditOperation(String properties, DynamicObject[] objs) {
        if ((properties != null) && (properties.contains("auditor")) && (properties.contains("audittime"))) {
            // Unlike the other handlers, this one clears auditor and audit time directly on the
            // operation's own entities, with no reload or state filter, and saves every one of
            // them.
            List<DynamicObject> updateList = new ArrayList(2);
            for (int n = 0; n < objs.length; n++) {
                DynamicObject changeObj = objs[n];
                changeObj.set("auditor", null);
                changeObj.set("audittime", null);
                updateList.add(changeObj);
            }
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
        }
    }

    private void disableOperation(String properties, DynamicObject[] objs) {
        if ((properties != null) && (properties.contains("disableor")) && (properties.contains("disabletime"))) {
            List<DynamicObject> updateList = new ArrayList();
            List<Long> changePkList = new ArrayList(4);
            for (int n = 0; n < objs.length; n++) {
                DynamicObject changeObj = objs[n];
                // Only records whose enable value is "0" get the disable user and time.
                if ("0".equals(changeObj.getString("enable"))) {
                    changePkList.add(changeObj.getLong("id"));
                }
            }
            updateList = getUpdataList(changePkList, "disable");
            if (updateList.isEmpty()) {
                return;
            }
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Reloads the given ids as the subclass entity and sets the current user and the current time
     * on the field pair chosen by type. A null list gives an empty list back.
     */
    private List<DynamicObject> getUpdataList(List<Long> changePkList, String type) {
        List<DynamicObject> updateList = new ArrayList(2);
        if (changePkList == null) {
            return updateList;
        }
        String userFiled;
        String timeFiled;
        // save, submit and enable share one pair; an unknown type leaves both names empty, so
        // records are reloaded and returned without changes.
        switch (type) {
            case "save":
            case "submit":
            case "enable":
                userFiled = "enableor";
                timeFiled = "enabletime";
                break;
            case "audit":
                userFiled = "auditor";
                timeFiled = "audittime";
                break;
            case "disable":
                userFiled = "disableor";
                timeFiled = "disabletime";
                break;
            default:
                userFiled = "";
                timeFiled = "";
        }
        // An empty object of the entity is built only to obtain its type for the load below.
        DynamicObject entityDO = ORM.create().newDynamicObject(getEntityKeyImpl());
        DynamicObject[] objArray = BusinessDataServiceHelper.load(changePkList.toArray(new Object[changePkList.size()]), entityDO.getDynamicObjectType());

        // The user is looked up once per call, reading only id, number and name, and the same
        // object is set on every record.
        Long userId = UserServiceHelper.getCurrentUserId();
        DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user", "id,number,name");
        if (objArray != null) {
            for (int i = 0, length = objArray.length; i < length; i++) {
                if (StringUtils.isNotEmpty(userFiled)) {
                    objArray[i].set(userFiled, userObj);
                }
                if (StringUtils.isNotEmpty(timeFiled)) {
                    // Each record gets its own Date created in the loop, so times within one batch
                    // can differ slightly.
                    objArray[i].set(timeFiled, new Date());
                }
                updateList.add(objArray[i]);
            }
        }
        return updateList;
    }
}
