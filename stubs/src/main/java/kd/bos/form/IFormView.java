// Part of the stand-in for the host platform (not the real host).
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/** A page: its model, controls, page cache and what it shows. The stand-in's view is kd.bos.mvc.form.FormView. */
public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    <T extends Control> T getControl(String key);

    Control getRootControl();

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener callBack,
        java.util.Map<Integer, String> buttonNames);

    void showMessage(String message);

    void download(String url);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void sendFormAction(IFormView view);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void returnDataToParent(Object data);

    void close();

    void createControlIndex(List<Control> controls);

    void updateControlMetadata(String key, Map<String, Object> meta);

    OperationResult invokeOperation(String operateKey);
}
