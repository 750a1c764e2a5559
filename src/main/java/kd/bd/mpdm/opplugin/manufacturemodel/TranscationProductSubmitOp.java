/*
 * Loads the material standard, BOM expand configuration and feed type fields, then registers
 * TranscationProductSubmitValidator, which reads exactly these three fields.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 
 * @Description 产品委外控制参数提交操作插件
 */
public class TranscationProductSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("stockmaterials");
		e.getFieldKeys().add("bomexpandconfig");
		e.getFieldKeys().add("feedtype");
	}
	
		
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 添加验证器
		e.addValidator(new TranscationProductSubmitValidator());
	}
}
