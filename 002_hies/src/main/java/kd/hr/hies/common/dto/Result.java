/*
 * Mutable holder for a service result: success defaults to false and the other fields to null
 * until set. Because data is typed Object, callers must cast it, and serializing a Result works
 * only when data is serializable too.
 */
package kd.hr.hies.common.dto;

import java.io.Serializable;

/**
 * Return value of the micro-services: success flag, error code, message and payload.
 */
public class Result implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private String code;

    private String msg;

    private Object data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
