/*
 * Adds the product outsourcing control parameter fields to the properties loaded for the
 * operation, then registers TranscationProductValidator. The validator's save and submit checks
 * read these fields from the loaded entities.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 
 * @Description 产品委外控制参数操作插件
 */
public class TranscationProductOp extends AbstractOperationServicePlugIn {
	/**
	 * The key constants repeat the field names declared in TranscationProductValidator, so both
	 * classes refer to the same properties.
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
	public static final String KEY_STOCKMATERIALS="stockmaterials";// 备料标准
	public static final String KEY_BOMTYPES="bomtypes";// BOM类型
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("isfault");
		e.getFieldKeys().add("createorg");
		// transactiontype is needed because the validator reads its "domain" when isautocreat is
		// on.
		e.getFieldKeys().add("transactiontype");
		e.getFieldKeys().add(KEY_PURBILLMAKEMETHOD); //采购单据生成方式
		e.getFieldKeys().add(KEY_ISAUTOMAKE); //是否启用委外加工单自动生成
		e.getFieldKeys().add(KEY_AUTOMAKETIME); //生成时机
		e.getFieldKeys().add(KEY_ISPRECEDINGPROCESS); //启用前道工序生成
		e.getFieldKeys().add(KEY_AUTOMAKEBILLTYPE); //转换规则

		e.getFieldKeys().add(KEY_PROCTRANSMAKETIME); //委外工序发出时机
		e.getFieldKeys().add(KEY_ISPROCEDURE); //启用委外工序管控
		e.getFieldKeys().add(KEY_EXECUTIONMODE); //继承方案
		e.getFieldKeys().add(KEY_GENFOLLOWPURBILL); //启用随产管理
		e.getFieldKeys().add(KEY_STOCKMATERIALS); //备料标准
		e.getFieldKeys().add(KEY_BOMTYPES); //BOM类型
		// These two fields feed the validator's rule that domain "5" with automatic creation
		// requires outconversionrule.
		e.getFieldKeys().add("isautocreat");//产品委外控制参数主体是否启用自动生成采购订单
		e.getFieldKeys().add("outconversionrule");//产品委外控制参数内容启用自动生成时分录必填的转换规则

	}
	
		
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Registered after the superclass call, so the validator runs alongside any validators the
		// base class adds.
		super.onAddValidators(e);
		// 添加验证器
		e.addValidator(new TranscationProductValidator());
	}
}
