// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private String operateKey;
    private String entityId;
    private IFormView view;

    public String getOperateKey() { return operateKey; }

    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }

    public void setEntityId(String entityId) { this.entityId = entityId; }

    public void setView(IFormView view) { this.view = view; }
}
