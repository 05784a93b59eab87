/*
 * Base of the import events' args: each constructor passes extParam and, where given, custom
 * params to AbstractEventArgs, either directly or taken from an ImportContext.
 */
package kd.hr.impt.common.plugin;

import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.impt.common.dto.ImportContext;

/**
 * 引入插件事件参数基类
 */
public class ImportBaseEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = -4904183606926810398L;

    public ImportBaseEventArgs(String extParams) {
        super(extParams);
    }

    public ImportBaseEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        super(extParams, customParams);
    }

    /**
     * Takes the run's "extParam" option and custom params.
     */
    public ImportBaseEventArgs(ImportContext importContext) {
        // An extParam option that is not a String makes this cast throw ClassCastException.
        super((String) importContext.getExtOption().get("extParam"), importContext.getCustomParams());
    }
}
