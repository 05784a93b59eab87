// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.mservice;

import java.util.Arrays;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.dto.ImportPermissionParam;

/**
 * Plain right check of an import or export: the current user holds the right unless the permission item is named in
 * the setting "kd.stub.deniedPermItems" (comma separated), so that the refusal path can run.
 */
public class ImportPermissionService {
    public boolean validatePermission(ImportPermissionParam param) {
        String denied = System.getProperty("kd.stub.deniedPermItems", "");
        if (param.getPermissionItemId() != null && Arrays.asList(denied.split(",")).contains(param.getPermissionItemId())) {
            OperationResult r = param.getResult();
            if (r != null) {
                r.setSuccess(false);
                r.setMessage(String.format("无“%s”的“%s”操作的功能权限。", param.getCurrentEntityId(), param.getOperateName()));
            }
            return false;
        }
        return true;
    }

    public void doFailCheckRight(IFormView view, OperationResult result) {
        view.showErrorNotification(result.getMessage());
    }
}
