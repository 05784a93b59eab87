package kd.hr.hies.formplugin.hismodel.common;

/**
 * Base class of the history-model F7 (base data reference) filter strategies. A subclass takes the before-query
 * event args when it is built, and deal() rewrites their filters in place.
 */
public abstract class HisModelF7DataStrategy {

    /**
     * Rewrites the F7 query filters of the strategy's event args; the caller reads them back from the args.
     *
     * @return the strategy's answer to its caller (the business strategy false, the version strategy true)
     */
    public abstract boolean deal();
}
