package kd.hrmp.hies.entry.examples;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.url.UrlService;

/** Plays the host for the entry jobs: sample bill page, the dialogs opened from it, files and workbooks. */
public final class Host {
    public static final String BILL = "hiex_bill", ENTRY = "entryentity", ENTRY_ITEM_ID = "2HIEXENTRY01";
    static final String[] KEYS = {"textfield", "integerfield", "decimalfield", "datefield", "combofield", "booleanfield", "job"};
    /** The user's saved grid setting of the bill's entry: shown columns (cs), column order/groups (cwg), widths (cv). */
    static final String GRID_SETTING = "{\"" + ENTRY + "\":{\"cs\":[\"seq\",\"textfield\",\"integerfield\",\"decimalfield\","
        + "\"datefield\",\"combofield\",\"booleanfield\",\"job\"],\"cwg\":[{\"colId\":\"seq\"},{\"colId\":\"textfield\"},"
        + "{\"colId\":\"integerfield\"},{\"colId\":\"decimalfield\"},{\"colId\":\"datefield\"},{\"colId\":\"combofield\"},"
        + "{\"colId\":\"booleanfield\"},{\"colId\":\"job\"}],\"cv\":{\"seq\":50,\"textfield\":120,\"job\":120}}}";

    private Host() {
    }

    /**
     * Boots the stand-in: a fresh store, the app hies (of the cloud hr_cloud, first in hbss_cloud) that the sample
     * entities name, the signed-in user and the user's saved grid setting of the bill.
     */
    public static void boot() {
        System.setProperty("kd.stub.log", System.getProperty("kd.stub.log", "OFF"));
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        DataStore.get().reset();
        DataStore.get().insert("bos_devportal_bizcloud", Map.of("id", "hr_cloud", "number", "HR", "name", "人力资源云"));
        DataStore.get().insert("hbss_cloud", Map.of("id", 1L, "cloud", "hr_cloud", "index", 1));
        DataStore.get().insert("bos_devportal_bizapp", Map.of("id", "hies_app", "number", "hies", "name", "引入引出", "type", "0",
            "bizcloud", "hr_cloud"));
        RequestContext rc = RequestContext.getOrCreate();
        UserConfigServiceHelper.setSetting(rc.getCurrUserId(), BILL, GRID_SETTING);
    }

    /** Saves a bill with three entry rows and opens its page; returns the page. */
    public static FormView openBill() {
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row("张三", 5, "12.50", "2024-01-15", "A", true, 101L));
        rows.add(row("李四", 8, "3.20", "2024-03-01", "B", false, 102L));
        rows.add(row("王五", 1, "100.00", "2023-12-31", "A", true, 103L));
        Map<String, Object> bill = new LinkedHashMap<>();
        bill.put("billno", "HIEX-0001");
        bill.put(ENTRY, rows);
        DynamicObject saved = DataStore.get().insert(BILL, bill);
        BillShowParameter p = new BillShowParameter();
        p.setFormId(BILL);
        p.setPkId(saved.getPkValue());
        p.setSettingKey(BILL);
        return FormView.open(p);
    }

    private static Map<String, Object> row(String text, int n, String dec, String date, String combo, boolean b, long job) {
        Map<String, Object> r = new LinkedHashMap<>();
        Object[] v = {text, n, new java.math.BigDecimal(dec), parseDate(date), combo, b, job};
        for (int i = 0; i < KEYS.length; i++) {
            r.put(KEYS[i], v[i]);
        }
        return r;
    }

    static java.util.Date parseDate(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(s);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(s, e);
        }
    }

    /** Opens a dialog from the bill's page as the bill's operation does, with the entry's custom params. */
    public static FormView openDialog(FormView bill, String formId, String pluginParam, String plugins) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParam("formId", BILL);
        p.setCustomParam("hr_entryId", ENTRY_ITEM_ID);
        p.setCustomParam("pageId", bill.getPageId());
        p.setServiceAppId("hies");
        p.setCustomParam("ServiceAppId", "hies");
        p.setCustomParam("ListName", "样例单据");
        if (plugins != null) {
            p.setCustomParam(pluginParam, plugins);
        }
        bill.showForm(p);
        return bill.getLastShownView();
    }

    public static FormView openImport(FormView bill, String plugins) {
        return openDialog(bill, "hies_entryimport", "importPlugin", plugins);
    }

    public static FormView openExport(FormView bill, String plugins) {
        return openDialog(bill, "hies_entryexport", "exportPlugin", plugins);
    }

    /** The last file the page handed to the browser, read as a workbook. */
    public static Workbook lastDownload(FormView view) {
        List<String> d = view.getDownloads();
        if (d.isEmpty()) {
            throw new IllegalStateException("Nothing downloaded; messages: " + view.getMessages());
        }
        try {
            return new XSSFWorkbook(new ByteArrayInputStream(UrlService.readBytes(d.get(d.size() - 1))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The cell texts of a sheet, row by row, as Excel shows them. */
    public static List<List<String>> texts(Sheet sheet) {
        DataFormatter f = new DataFormatter();
        List<List<String>> out = new ArrayList<>();
        for (int r = 0; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            List<String> cells = new ArrayList<>();
            for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                Cell cell = row.getCell(c);
                cells.add(cell == null ? "" : f.formatCellValue(cell));
            }
            out.add(cells);
        }
        return out;
    }

    /** Writes data rows below the header rows, each cell under the column whose key (row 4) matches. */
    public static void fill(Workbook wb, Object[]... rows) {
        Sheet sheet = wb.getSheetAt(0);
        List<String> keys = texts(sheet).get(3);
        int r = 5;
        for (Object[] values : rows) {
            Row row = sheet.createRow(r++);
            for (int i = 0; i + 1 < values.length; i += 2) {
                Cell cell = row.createCell(keys.indexOf((String) values[i]));
                Object v = values[i + 1];
                if (v instanceof Number) {
                    cell.setCellValue(((Number) v).doubleValue());
                } else if (v != null) {
                    cell.setCellValue(v.toString());
                }
            }
        }
    }

    /** Names another form in A1 (a fresh cell: POI does not rewrite the template's inline strings). */
    public static void nameOtherForm(Workbook wb) {
        Row row = wb.getSheetAt(0).getRow(0);
        row.removeCell(row.getCell(0));
        row.createCell(0).setCellValue("样例单据 # hiex_other");
    }

    /** Hands a workbook to the page as the browser's upload does: a temp file URL with its name and size. */
    public static Map<String, Object> uploadable(Workbook wb, String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            wb.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] bytes = out.toByteArray();
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(name, bytes, 600));
        file.put("name", name);
        file.put("size", bytes.length);
        return file;
    }

    /** Polls the progress bar as the page does (every 300 ms) until it stops; returns the last progress. */
    public static Integer poll(FormView view, String barKey, long timeoutMillis) throws InterruptedException {
        ProgressBar bar = view.getControl(barKey);
        long until = System.currentTimeMillis() + timeoutMillis;
        Integer p = null;
        while (bar.isStarted() && !view.isClosed()) {
            if (System.currentTimeMillis() > until) {
                throw new IllegalStateException("Progress never ended: " + p + " " + view.getMessages());
            }
            p = view.tickProgress(barKey);
            Thread.sleep(300);
        }
        return p;
    }

    /** The bill's entry rows as the page's model holds them. */
    public static List<String> entryRows(FormView bill) {
        List<String> out = new ArrayList<>();
        for (DynamicObject r : bill.getModel().getEntryEntity(ENTRY)) {
            List<Object> v = new ArrayList<>();
            v.add(r.get("id"));
            for (String k : KEYS) {
                Object x = r.get(k);
                v.add(x instanceof DynamicObject ? ((DynamicObject) x).getString("number")
                    : x instanceof java.util.Date ? new SimpleDateFormat("yyyy-MM-dd").format(x) : x);
            }
            out.add(v.toString());
        }
        return out;
    }

    static void print(String title, List<List<String>> rows) {
        System.out.println(title);
        rows.forEach(r -> System.out.println("  " + r));
    }

    static String labels(FormView v, String... keys) {
        StringBuilder sb = new StringBuilder();
        Arrays.stream(keys).forEach(k -> sb.append(k).append('=').append(v.getLabelText(k)).append(' '));
        return sb.toString().trim();
    }
}
