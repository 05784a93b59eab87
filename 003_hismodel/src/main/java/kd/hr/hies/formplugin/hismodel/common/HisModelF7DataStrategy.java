package kd.hr.hies.formplugin.hismodel.common;

/**
 * 历史模型F7（基础资料引用）过滤策略基类。子类在构造时接过查询前事件参数，deal() 就地改写其中的过滤条件。
 */
public abstract class HisModelF7DataStrategy {

    /**
     * Rewrites the F7 query filters of the strategy's event args; the caller reads them back from the args.
     *
     * @return the strategy's answer to its caller (the business strategy false, the version strategy true)
     */
    public abstract boolean deal();
}
