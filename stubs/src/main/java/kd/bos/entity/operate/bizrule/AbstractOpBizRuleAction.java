package kd.bos.entity.operate.bizrule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * Stand-in for the platform: the base of business-rule actions of an operation. They have the
 * operation plug-ins' hooks and are registered and run as operation plug-ins are.
 */
public abstract class AbstractOpBizRuleAction extends AbstractOperationServicePlugIn {
}
