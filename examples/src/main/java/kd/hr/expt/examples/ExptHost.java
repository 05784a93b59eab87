package kd.hr.expt.examples;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.data.DataStore;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Html;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hies.entry.examples.Host;

/** Plays the host for the list export jobs: the sample bills, their list page and the dialogs opened from it. */
public final class ExptHost {
    public static final String BILL = "hiex_bill", LIST = "hiex_bill_list", EXPORT_PERM_ITEM = "4730fc9f000004ae";
    /** More bills than one query batch (ExportStart.BATCH_SIZE). */
    public static final int BILLS = 60;

    private ExptHost() {
    }

    /** Boots the stand-in and saves the sample bills. */
    public static void boot() {
        Host.boot();
        System.clearProperty("kd.stub.deniedPermItems");
        kd.bos.param.ParameterReader.loadPublicParameterFromCache().remove(kd.hr.expt.common.util.ExportUtil.PARAM_ENTITY_PWD);
        for (int i = 1; i <= BILLS; i++) {
            Map<String, Object> bill = new LinkedHashMap<>();
            bill.put("billno", String.format("HIEX-%04d", i));
            bill.put("number", String.format("NO%03d", i));
            bill.put("name", "员工" + i);
            bill.put("level", String.valueOf(i % 3 + 1));
            bill.put("active", i % 2 == 0);
            bill.put("bizdate", java.sql.Date.valueOf(String.format("2024-03-%02d", i % 28 + 1)));
            bill.put("post", 101L + i % 3);
            DataStore.get().insert(BILL, bill);
        }
    }

    /** Opens the bills' list page and sets the page-cache keys the list's export operation sets. */
    public static ListView openList() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(LIST);
        ListView list = (ListView) FormView.open(p);
        IPageCache cache = list.getPageCache();
        cache.put("CheckRightAppId", "hies");
        cache.put("MainOrgIds", "[]");
        cache.put("BillFormId", BILL);
        cache.put("OperateName", "引出");
        cache.put("PermissionItemId", EXPORT_PERM_ITEM);
        return list;
    }

    /** Opens the export confirm dialog from the list as its export operation does; returns the dialog. */
    public static FormView openConfirm(ListView list, String exportType, String exportModle, String plugins) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hies_exportconfirm");
        p.setCustomParam("formId", BILL);
        p.setCustomParam("exportType", exportType);
        p.setCustomParam("exportModle", exportModle);
        p.setServiceAppId("hies");
        p.setCustomParam("ServiceAppId", "hies");
        p.setCustomParam("tmpltype", "EXPT");
        p.setCustomParam("OprCategory", "exportbyexptpl");
        if (plugins != null) {
            p.setCustomParam("opPlugins", plugins);
        }
        list.showForm(p);
        return list.getLastShownView();
    }

    /** The confirm dialog's text. */
    public static String content(FormView confirm) {
        return ((Html) confirm.getControl("content")).getConent();
    }

    /** The user clicks OK on the confirm dialog; returns the form it opened on the list (null when none). */
    public static FormView ok(ListView list, FormView confirm) {
        FormView before = list.getLastShownView();
        confirm.click("btnok");
        FormView after = list.getLastShownView();
        return after == before ? null : after;
    }

    /** Polls the progress dialog until its bar stops; returns the label texts seen on the way (changes only). */
    public static List<String> run(FormView progress) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        long until = System.currentTimeMillis() + 60_000;
        while (((kd.bos.form.control.ProgressBar) progress.getControl("progressbarap")).isStarted() && !progress.isClosed()) {
            if (System.currentTimeMillis() > until) {
                throw new IllegalStateException("Progress never ended: " + progress.getMessages());
            }
            progress.tickProgress("progressbarap");
            String now = labels(progress);
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(now)) {
                seen.add(now);
            }
            Thread.sleep(50);
        }
        return seen;
    }

    public static String labels(FormView v) {
        return "maintitle=" + v.getLabelText("maintitle") + " | remainingtime=" + v.getLabelText("remainingtime")
            + " | progress=" + v.getLabelText("progress");
    }

    /** The rows of the last workbook the page downloaded. */
    public static List<List<String>> downloaded(FormView view) {
        Workbook wb = Host.lastDownload(view);
        return Host.texts(wb.getSheetAt(0));
    }

    public static void print(String title, List<?> rows) {
        System.out.println(title);
        rows.forEach(r -> System.out.println("  " + r));
    }
}
