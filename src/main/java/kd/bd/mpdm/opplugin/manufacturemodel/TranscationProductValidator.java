/*
 * On save and submit, checks that the product outsourcing control settings are complete.
 * Outsourced operation control under execution mode "A" needs its timing, rule and generation time
 * fields. Automatic creation needs an out conversion rule when the transaction type's domain is
 * "5".
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 产品委外控制参数保存校验器
 * 
 */
public class TranscationProductValidator extends AbstractValidator {
    /**
     * KEY_CONVERSIONRULE holds the same field key, "conversionrule", as KEY_AUTOMAKEBILLTYPE.
     */
    public static final String KEY_PURBILLMAKEMETHOD = "purbillmakemethod";// 采购单据生成方式
	public static final String KEY_ISAUTOMAKE="isautomake";// 是否启用委外加工单自动生成
	public static final String KEY_AUTOMAKETIME="automaketime";// 生成时机
	public static final String KEY_ISPRECEDINGPROCESS="isprecedingprocess";// 启用前道工序生成
	public static final String KEY_AUTOMAKEBILLTYPE = "conversionrule";// 采购单转换规则
	public static final String KEY_PROCTRANSMAKETIME= "proctransmaketime";//委外工序发出时机   
	public static final String KEY_ISPROCEDURE="isprocedure";// 启用委外工序管控
	public static final String KEY_EXECUTIONMODE="executionmode";// 继承方案
	public static final String KEY_GENFOLLOWPURBILL="genfollowpurbill";// 启用随产管理
	public static final String KEY_CONVERSIONRULE="conversionrule";//自动生成委外采购单启用转换规则，配合启用自动生成委外采购单使用
	@Override
	public void validate() {
		String operate = getOperateKey();
		// Only "submit" and "save" run the check; other operation keys add no errors.
		switch (operate) {
		case "submit":
			check();
			break;
		case "save":
			check();
			break;  	
		}	
	}
	
	/**
	 * 提交保存校验
	 */
	private void check(){
		// dataEntities is the inherited batch, and each entity can receive several messages.
		for(int i=0;i<dataEntities.length;i++){
			DynamicObject obj=dataEntities[i].getDataEntity();
			// Both nested rules apply only when isprocedure is true and executionmode is exactly
			// "A".
			if(obj.getBoolean(KEY_ISPROCEDURE)&&"A".equals(obj.get(KEY_EXECUTIONMODE))){
				// Method "B" requires proctransmaketime. A value of "  " counts as empty through
				// isNull.
				if("B".equals(obj.get(KEY_PURBILLMAKEMETHOD))&&this.isNull(obj.get(KEY_PROCTRANSMAKETIME))){
					addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("采购单据生成方式为工序计划生成，委外工序发出时机不能为空。", 
							"TranscationProductValidator_1", "bd-mpdm-opplugin", new Object[0])));	
				}
				// With isautomake on, missing either the conversion rule or the generation time
				// gives a single message.
				if(obj.getBoolean(KEY_ISAUTOMAKE)&&(this.isNull(obj.get(KEY_AUTOMAKEBILLTYPE))||this.isNull(obj.get(KEY_AUTOMAKETIME)))){
					addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("启用自动生成，转换规则和生成时机不能为空。", 
							"TranscationProductValidator_4", "bd-mpdm-opplugin", new Object[0])));	
				}
			}
			// 自动生成采购订单
			// 产品委外控制参数 启用自动生成，转换规则 
			if(obj.getBoolean("isautocreat")){
				// The rule depends on the domain of the referenced transaction type. Any domain
				// other than "5" skips the outconversionrule requirement.
				String domain = obj.getDynamicObject("transactiontype").getString("domain");
				if(obj.get("outconversionrule")==null&&"5".equals(domain)){
					addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("产品委外控制启用自动生成，转换规则必填。", "TranscationProductValidator_6"
							, "bd-mpdm-opplugin", new Object[0])));
				}
			}
		}
	}

	/**
	 * A string counts as empty when it is blank after trim, so "  " gives true. Any other value
	 * counts only when it is null, so a loaded reference object gives false.
	 */
	private boolean isNull(Object o){
		if(o instanceof String){
			return o.toString().trim().length()==0;
		}
		return o==null;
	}
}
