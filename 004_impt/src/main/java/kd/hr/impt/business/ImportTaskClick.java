package kd.hr.impt.business;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.form.JobFormInfo;

/**
 * Click handler of a background import task: reopens the import dialog of the task as a child of
 * the page that started it. The dialog takes the task id from its "import_taskPKid" parameter, so
 * stopping the import and downloading its error report act on that task.
 */
public class ImportTaskClick {

    public void click(String formId, JobFormInfo jobFormInfo) {
        IFormView parentView = SessionManager.getCurrent().getView(jobFormInfo.getParentPageId());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getCustomParams().putAll(jobFormInfo.getParams());
        parameter.setCustomParam("import_taskPKid", jobFormInfo.getParams().get("taskPkId"));
        parentView.showForm(parameter);
    }
}
