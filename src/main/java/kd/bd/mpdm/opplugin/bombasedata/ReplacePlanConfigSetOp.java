/*
 * Opens the replacement settings form from a list when the "repconfig" operation runs.
 * getEnabledConfigSet looks up one mpdm_bomrepconfig record whose enable field is "1".
 * showConfigSetForm then opens that form in a 1080px by 400px modal window. If a record was found,
 * the form opens in edit status on that record and carries a "view" custom parameter; otherwise it
 * opens in add-new status.
 */
package kd.bd.mpdm.opplugin.bombasedata;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormConfig;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 替代方案参数设置
 */
public class ReplacePlanConfigSetOp extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);

        // The cast assumes the event source is an AbstractOperate; any other source type would
        // throw a ClassCastException here.
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if ("repconfig".equals(operateKey)){
            DynamicObject configSetObj = this.getEnabledConfigSet();
            showConfigSetForm(configSetObj);
        }
    }

    private void showConfigSetForm(DynamicObject configSetObj){

        BaseShowParameter baseShowParameter = new BaseShowParameter();

        FormConfig formConfig = new FormConfig();
        formConfig.setHeight(new LocaleString("400px"));
        formConfig.setWidth(new LocaleString("1080px"));
        formConfig.setEntityTypeId("mpdm_bomrepconfig");
        baseShowParameter.setFormConfig(formConfig);

        // 模型的页面Id
        baseShowParameter.setFormId("mpdm_bomrepconfig");
        // 是否显示标题
        baseShowParameter.setShowTitle(true);
        // 标题显示内容
        baseShowParameter.setCaption( ResManager.loadKDString( "替代设置","ReplacePlanConfigSetOp_0",
                "bd-mpdm-opplugin",new Object[0]));

        // The form opens as add-new by default and changes to edit only when an enabled record was
        // found.
        OperationStatus operationStatus = OperationStatus.ADDNEW;
        if (configSetObj != null){
            // Only the id column of the query row is read, so the page loads that stored record by
            // its primary key.
            baseShowParameter.setPkId(configSetObj.getLong("id"));
            baseShowParameter.setCustomParam("view",true);
            operationStatus = OperationStatus.EDIT;
        }

        baseShowParameter.setStatus(operationStatus);

        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        getView().showForm(baseShowParameter);

    }

    private DynamicObject getEnabledConfigSet(){
        QFilter filter = new QFilter("enable","=","1");// 有效
        // This selects only id and createtime and returns a single row, or null when no record has
        // enable equal to "1".
        return QueryServiceHelper.queryOne("mpdm_bomrepconfig","id,createtime", new QFilter[]{filter});
    }
}
