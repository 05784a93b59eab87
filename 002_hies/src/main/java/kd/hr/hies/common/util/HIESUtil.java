package kd.hr.hies.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Helpers shared by the import and export parts: Excel sheet names and column letters, header
 * cells, messages and views.
 */
public class HIESUtil {

    static final int MAX_SHEET_NAME = 31;

    private static final String DROPDOWN_SHEET_SUFFIX = "DDM";

    /**
     * A name Excel accepts for a sheet: the characters []:*?/\ become "_", quotes are taken off the
     * ends and the name is cut to 31 characters. The hidden dropdown sheet of an import template
     * keeps its "DDM" ending when cut.
     */
    public static String getLegalSheetName(String name, String tmpltype) {
        String legal = StringUtils.isBlank(name) ? "Sheet" : name.replaceAll("[\\[\\]:*?/\\\\]", "_");
        while (legal.startsWith("'")) {
            legal = legal.substring(1);
        }
        while (legal.endsWith("'")) {
            legal = legal.substring(0, legal.length() - 1);
        }
        if (legal.length() > MAX_SHEET_NAME) {
            if ("IMPT".equalsIgnoreCase(tmpltype) && legal.endsWith(DROPDOWN_SHEET_SUFFIX)) {
                legal = legal.substring(0, MAX_SHEET_NAME - DROPDOWN_SHEET_SUFFIX.length()) + DROPDOWN_SHEET_SUFFIX;
            } else {
                legal = legal.substring(0, MAX_SHEET_NAME);
            }
        }
        return legal.isEmpty() ? "Sheet" : legal;
    }

    /**
     * The key part of a header cell "caption#key": the trimmed text after the last "#"
     * ("名称#entryentity" gives "entryentity"); a cell without "#" is returned trimmed, null as "".
     */
    public static String getSplitValue(String value) {
        if (value == null) {
            return "";
        }
        return value.substring(value.lastIndexOf('#') + 1).trim();
    }

    /**
     * Column letters of a 1-based column number: 1 gives "A", 26 "Z", 27 "AA".
     */
    public static String tranDecimalToBase26(int number) {
        StringBuilder letters = new StringBuilder(4);
        int rest = number;
        while (rest > 0) {
            int remainder = (rest - 1) % 26;
            letters.insert(0, (char) ('A' + remainder));
            rest = (rest - 1) / 26;
        }
        return letters.toString();
    }

    /**
     * Text of an error for a user: its message (the class name when it has none), with the stack
     * trace when the system shows stack traces.
     */
    public static String formatException(Throwable e) {
        String message = StringUtils.isBlank(e.getMessage()) ? e.getClass().getName() : e.getMessage();
        if (!SystemParamServiceHelper.isShowStackTrace()) {
            return message;
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return message + "\n" + writer;
    }

    /**
     * Shows a message with its detail in a box with one button; closing it calls the listener.
     */
    public static void showMessage(IFormView view, String title, String detail, ConfirmCallBackListener listener) {
        String message = StringUtils.isBlank(detail) ? title : title + "\n" + detail;
        view.showConfirm(message, MessageBoxOptions.OK, listener);
    }

    /**
     * A view of the form with its model and plug-ins, not shown on any page (for a background task
     * whose page is gone).
     */
    public static IFormView createEntityFormView(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return FormView.create(parameter);
    }
}
