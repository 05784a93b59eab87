/*
 * Base of the plugin event arguments. Subclasses pass the raw page extParam and, optionally, a
 * custom-parameter map through the protected constructors. Both fields have getters only, so they
 * are fixed once the object is built, and the no-argument constructor leaves both null. A
 * ConcurrentHashMap rejects null keys and values.
 */
package kd.hr.hies.common.dto;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 引入引出插件事件参数基类：携带页面传入的扩展参数及自定义参数
 */
public abstract class AbstractEventArgs implements Serializable {

    private static final long serialVersionUID = -2301527446093711346L;

    /**
     * 扩展参数（页面参数 extParam 的原文）
     */
    private String extParams;

    /**
     * 自定义参数，可为 null
     */
    private ConcurrentHashMap<String, Object> customParams;

    protected AbstractEventArgs() {
    }

    protected AbstractEventArgs(String extParams) {
        this.extParams = extParams;
    }

    protected AbstractEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        this.extParams = extParams;
        this.customParams = customParams;
    }

    public String getExtParams() {
        return extParams;
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }
}
