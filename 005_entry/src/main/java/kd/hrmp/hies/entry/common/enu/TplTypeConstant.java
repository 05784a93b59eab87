/*
 * String codes for the template type: the current entry, all entries, or config.
 */
package kd.hrmp.hies.entry.common.enu;

public interface TplTypeConstant {

    /**
     * 当前分录
     */
    String CURRENT = "current";

    /**
     * 所有分录
     */
    String ALL = "all";

    String CONFIG = "config";
}
