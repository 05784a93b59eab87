/*
 * Hands plug-ins the throwable that made a database transaction of the import roll back; it is
 * fixed at construction and has no setter.
 */
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据库事务回滚后事件参数
 */
@SdkPublic(scriptName = "数据库事务回滚后事件参数")
public class AfterDbTanRollbackEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -7164905553305281932L;

    /**
     * 导致回滚的异常
     */
    private final Throwable cause;

    public AfterDbTanRollbackEventArgs(ImportContext importContext, Throwable cause) {
        super(importContext);
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }
}
