// Part of the stand-in for the host platform (not the real host).
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.lang.Lang;

/**
 * The current request's user, tenant, account, language and trace id, one per thread. A thread without one gets a
 * new context from the system properties kd.stub.userId (default 1), kd.stub.tenantId,
 * kd.stub.accountId and kd.stub.lang (default zh_CN). Thread pools and scheduled tasks of the stand-in hand a copy of
 * the submitting thread's context to the worker. Bean getters/setters so it round-trips through JSON.
 */
public class RequestContext implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId;
    private String tenantId;
    private String accountId;
    private Lang lang = Lang.zh_CN;
    private String traceId;
    private String clientFullContextPath = "http://localhost/";

    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            rc.userId = System.getProperty("kd.stub.userId", "1");
            rc.tenantId = System.getProperty("kd.stub.tenantId", "tenant");
            rc.accountId = System.getProperty("kd.stub.accountId", "account");
            rc.lang = Lang.from(System.getProperty("kd.stub.lang", "zh_CN"));
            rc.traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            CURRENT.set(rc);
        }
        return rc;
    }

    /** Makes rc the current thread's context (null clears it). */
    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    public RequestContext copy() {
        try {
            return (RequestContext) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getCurrUserId() {
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public Lang getLang() { return lang; }
    public void setLang(Lang lang) { this.lang = lang; }
    public String getTraceId() { return traceId; }
    public void setTraceId(String traceId) { this.traceId = traceId; }
    public String getClientFullContextPath() { return clientFullContextPath; }
    public void setClientFullContextPath(String path) { this.clientFullContextPath = path; }
}
