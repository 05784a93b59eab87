/*
 * Acts as the user for template jobs T1 to T6 through a stub host, printing what each page shows.
 * main reseeds the template data before newTemplate, t3, t4 and t5, so each starts from the same
 * records after earlier steps saved, deleted or assigned them. t1 and t2 share the first seed, and
 * t6 needs none. Most steps open a form and then read it through last, which returns the view most
 * recently shown on a given view; setDefault chains the field picker and the value dialog the same
 * way. edit and tblnewOnBill are the two ways templates are opened for change, and TemplateHost
 * formats trees and rows into printable lines.
 */
package kd.hr.hies.examples;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hies.common.util.TemplateFormCommonUtil;
import kd.hr.hies.servicehelper.ServiceFactory;
import kd.hrmp.hies.entry.examples.Host;
import kd.hrmp.hies.entry.examples.ImptExample;

/**
 * Acts as the user for the template jobs: the template list and its export (T1, T2), a new template (T2), the field
 * tree of a template (T3), custom field rows (T4), field default values, saved and reopened (T5) and the service
 * factory (T6), printing what the pages show.
 */
public final class TemplateExample {
    private TemplateExample() {
    }

    /**
     * t2 deletes templates, so seed runs again before the steps that expect the full set.
     */
    public static void main(String[] args) throws Exception {
        TemplateHost.seed();
        t1();
        t2();
        TemplateHost.seed();
        newTemplate();
        TemplateHost.seed();
        t3();
        TemplateHost.seed();
        t4();
        TemplateHost.seed();
        t5();
        t6();
    }

    static void t1() {
        System.out.println("== T1 browse templates by cloud, app and entity");
        ListView list = TemplateHost.openList();
        // tree takes the nodes, a starting prefix and the list to fill, and returns the filled
        // lines.
        print("tree", TemplateHost.tree(list.getTreeModel().getRoot().getChildren(), "", new ArrayList<>()));
        print("all templates", TemplateHost.rows(list));
        // Clicking cloud, then app, then entity narrows the tree and the rows shown below.
        list.clickNode("hr_cloud");
        print("cloud hr_cloud: apps", TemplateHost.tree(list.getTreeModel().getRoot().getChildren(), "", new ArrayList<>()));
        list.clickNode("hies_app");
        print("app hies_app: entities", TemplateHost.tree(list.getTreeModel().getRoot().getChildren(), "", new ArrayList<>()));
        print("templates of app hies_app", TemplateHost.rows(list));
        list.clickNode("hiex_job");
        print("templates of entity hiex_job", TemplateHost.rows(list));
    }

    static void t2() {
        System.out.println("== T2 the list's toolbar");
        ListView list = tblnewOnBill();
        FormView created = last(list);
        System.out.println("tblnew opened " + shown(list.getShownForms().get(0)));
        System.out.println("  its entity: " + created.getModel().getValue("entity") + ", tabs: "
            + kd.hr.hies.common.util.TemplateFormCommonUtil.getTabPageCache(created).keySet());
        // Clicking the root first shows every template, so the row lookups below find all of them.
        list.clickNode(list.getTreeModel().getRoot().getId());
        // assign is tried with no selection, with two rows, and with the preset template; tblcopy
        // is tried with nothing selected. Their tips are printed together.
        list.itemClick("assign");
        list.selectListRows(0, 1);
        list.itemClick("assign");
        list.selectListRows(TemplateHost.row(list, TemplateHost.PRESET_TPL));
        list.itemClick("assign");
        list.getBillList().clearSelection();
        list.itemClick("tblcopy");
        System.out.println("tips: " + list.getMessages());
        // On the import template assign opens a form, read as the last shown form.
        list.selectListRows(TemplateHost.row(list, TemplateHost.IMPORT_TPL));
        list.itemClick("assign");
        System.out.println("assign opened " + shown(list.getShownForms().get(list.getShownForms().size() - 1)));
        // Opening by row index; the page cache flag printed is the one the opened template keeps.
        list.showBill(TemplateHost.row(list, TemplateHost.EXPORT_TPL));
        FormView opened = last(list);
        System.out.println("opening a template: " + shown(opened.getFormShowParameter()) + ", treeLockFlag="
            + opened.getPageCache().get("treeLockFlag"));
        // With the selection cleared, exportList covers every row.
        list.getBillList().clearSelection();
        List<String> exported = new ArrayList<>();
        for (DynamicObject row : list.exportList()) {
            exported.add(row.getString("number") + " " + row.getString("name") + " " + row.getString("entity_id"));
        }
        print("export of the list", exported);
        // The printed list of remaining rows and still-selected row key and primary key pairs
        // shows what delete left behind.
        list.selectListRows(0, 1, 2, 3);
        list.invokeOperation("delete");
        System.out.println("delete of all four (the preset one fails): rows now " + TemplateHost.rows(list) + ", reselected "
            + list.getBillList().getSelectedRows().stream().map(r -> r.getRowKey() + "=" + r.getPrimaryKeyValue()).toList());
    }

    /**
     * A new import template of the bill from tblnew: number, name, type, dimension (SE) and allocation policy
     * filled, the import field tree shown, billno, textfield and integerfield ticked, billno unticked again, saved and
     * closed; then reopened from the refreshed list, and its import workbook generated. Returns the reopened template.
     */
    static FormView newTemplate() throws Exception {
        ListView list = tblnewOnBill();
        FormView created = last(list);
        created.getModel().setValue("number", "HIEX_NEW");
        created.getModel().setValue("name", "新模板");
        created.getModel().setValue("tmpltype", "IMPT");
        created.getModel().setValue("entitytype", "SE");
        // The fields on the created form are set before the field page is opened.
        created.getModel().setValue("allocationpolicy", "0");
        // Field page of the bill's tab, where tree nodes are ticked.
        FormView page = TemplateHost.fieldPage(created, TemplateHost.BILL);
        print("type IMPT: its field tree", TemplateHost.fieldTree(page));
        for (String field : new String[] {"billno", "textfield", "integerfield"}) {
            page.checkTreeNode("treeviewap", field, true);
        }
        // Unticking billno after ticking it shows that only textfield and integerfield stay
        // chosen.
        page.checkTreeNode("treeviewap", "billno", false);
        // Saved before closing, so the reopened copy below reads the stored record.
        created.invokeOperation("save");
        created.close();
        print("new template saved and closed: the list", TemplateHost.rows(list));
        FormView reopened = edit(list, "HIEX_NEW");
        // Lines ending in " x" are the ticked fields.
        print("reopened: its ticked fields", TemplateHost.fieldRows(TemplateHost.fieldPage(reopened, TemplateHost.BILL), "treeentryentity")
            .stream().filter(row -> row.endsWith(" x")).toList());
        // The import workbook is generated from the reopened template's data entity; row index 3
        // of its first sheet is printed as the keys.
        Workbook workbook = ImptExample.standardTemplate(reopened.getModel().getDataEntity());
        System.out.println("its import workbook's keys: " + Host.texts(workbook.getSheetAt(0)).get(3));
        return reopened;
    }

    /** Opens the template list, picks the sample bill's node (its cloud, app, then the bill) and clicks tblnew. */
    static ListView tblnewOnBill() {
        ListView list = TemplateHost.openList();
        list.clickNode("hr_cloud");
        list.clickNode("hies_app");
        list.clickNode(TemplateHost.BILL);
        list.itemClick("tblnew");
        return list;
    }

    /** Opens a template of the list for editing, as the template's own edit does. */
    static FormView edit(ListView list, String number) {
        // The same show parameter the template's own edit builds: template form, the row's primary
        // key, EDIT status, shown on the list so last returns it.
        BillShowParameter p = new BillShowParameter();
        p.setFormId(TemplateHost.TPL);
        p.setPkId(list.getBillList().getRows().get(TemplateHost.row(list, number)).getPkValue());
        p.setStatus(OperationStatus.EDIT);
        list.showForm(p);
        return last(list);
    }

    static FormView t3() {
        System.out.println("== T3 choose a template's fields in its entity field tree");
        ListView list = TemplateHost.openList();
        FormView tpl = edit(list, TemplateHost.IMPORT_TPL);
        FormView page = TemplateHost.fieldPage(tpl, TemplateHost.BILL);
        System.out.println("tabs: " + kd.hr.hies.common.util.TemplateFormCommonUtil.getTabPageCache(tpl).keySet());
        print("field tree (x ticked, - disabled)", TemplateHost.fieldTree(page));
        print("field page rows", TemplateHost.fieldRows(page, "treeentryentity"));
        // Per the printed title, ticking adds no row yet, while unticking integerfield changes the
        // field page rows.
        page.checkTreeNode("treeviewap", "decimalfield", true);
        page.checkTreeNode("treeviewap", "integerfield", false);
        page.checkTreeNode("treeviewap", "name", true);
        print("after ticking decimalfield and name (no row yet) and unticking integerfield: field page rows", TemplateHost.fieldRows(page, "treeentryentity"));
        print("template rows", TemplateHost.fieldRows(tpl, "tpltreeentryentity"));
        // A matching search, a search with no match (its message printed) and an empty search,
        // which prints the whole tree again.
        page.searchEnter("searchap", "日期");
        print("search 日期", TemplateHost.fieldTree(page));
        page.searchEnter("searchap", "没有的字段");
        System.out.println("search 没有的字段: " + page.getMessages());
        page.searchEnter("searchap", "");
        print("empty search", TemplateHost.fieldTree(page));
        // The template is opened through showBill instead of edit, and the search and
        // operation-column flags of that page are printed.
        FormView viewed = TemplateHost.fieldPage(last(openAndShow(list, TemplateHost.IMPORT_TPL)), TemplateHost.BILL);
        System.out.println("opened from the list: search enabled=" + viewed.getEnable().get("searchap") + ", operation column visible="
            + viewed.getVisible().get("operationcolumnap") + ", tree " + TemplateHost.fieldTree(viewed));
        return page;
    }

    static FormView t4() {
        System.out.println("== T4 custom field rows");
        FormView tpl = edit(TemplateHost.openList(), TemplateHost.IMPORT_TPL);
        FormView page = TemplateHost.fieldPage(tpl, TemplateHost.BILL);
        // datefield is selected again before the second new, so both new rows go under it.
        page.selectRows("treeentryentity", TemplateHost.fieldRow(page, "datefield"));
        page.invokeOperation("new");
        page.selectRows("treeentryentity", TemplateHost.fieldRow(page, "datefield"));
        page.invokeOperation("new");
        print("two new rows under datefield: field page rows", TemplateHost.fieldRows(page, "treeentryentity"));
        print("template rows", TemplateHost.fieldRows(tpl, "tpltreeentryentity"));
        // The two-space key finds the new row that is renamed, the one-space key the row deleted.
        int row = TemplateHost.fieldRow(page, "  ");
        page.getModel().setValue("fieldnumber", "cusremark", row);
        page.getModel().setValue("fieldname", "备注", row);
        page.selectRows("treeentryentity", TemplateHost.fieldRow(page, " "));
        page.invokeOperation("delete");
        page.selectRows("treeentryentity", TemplateHost.fieldRow(page, "combofield"));
        page.invokeOperation("delete");
        // The messages show what deleting textfield gave.
        page.selectRows("treeentryentity", TemplateHost.fieldRow(page, "textfield"));
        page.invokeOperation("delete");
        System.out.println("deleting textfield: " + page.getMessages());
        print("after renaming the second to cusremark/备注, deleting the first and combofield: field page rows",
            TemplateHost.fieldRows(page, "treeentryentity"));
        print("template rows", TemplateHost.fieldRows(tpl, "tpltreeentryentity"));
        print("tree", TemplateHost.fieldTree(page));
        page.selectRows("treeentryentity", TemplateHost.fieldRow(page, "cusremark"));
        // Moves the selected cusremark row up one place.
        page.invokeOperation("moveentryup");
        print("cusremark moved up", TemplateHost.fieldRows(page, "treeentryentity"));
        return page;
    }

    static FormView t5() {
        System.out.println("== T5 field default values");
        FormView tpl = edit(TemplateHost.openList(), TemplateHost.DEFAULTS_TPL);
        FormView page = TemplateHost.fieldPage(tpl, TemplateHost.BILL);
        // Row 0 is made here, which is why setDefault adds rows only for row > 0.
        page.invokeOperation("cusnewentry");
        page.selectRows("cusfieldentryentity", 0);
        // Clicking the value before a field is chosen prints the page's message.
        page.click("deffieldvalname");
        System.out.println("default value before a field is chosen: " + page.getMessages());
        setDefault(page, 0, "hiex_bill.billno", "HX-0001");
        setDefault(page, 1, "hiex_bill.entryentity.combofield", "B");
        setDefault(page, 2, "hiex_bill.entryentity.datefield", java.sql.Date.valueOf("2024-05-01"));
        setDefault(page, 3, "hiex_bill.entryentity.job", 102L);
        print("default value rows", TemplateHost.defaultRows(page));
        print("template rows", TemplateHost.fieldRows(tpl, "tpltreeentryentity"));
        // Cleared so the next print shows only the message from ticking combofield.
        page.getMessages().clear();
        page.checkTreeNode("treeviewap", "combofield", true);
        System.out.println("ticking combofield: " + page.getMessages());
        // The rows and template rows printed after Yes show what the answer changed.
        page.answerConfirm(MessageBoxResult.Yes);
        print("after Yes: default value rows", TemplateHost.defaultRows(page));
        print("template rows", TemplateHost.fieldRows(tpl, "tpltreeentryentity"));
        // Saved, then reopened from a fresh list, to show the defaults kept.
        tpl.invokeOperation("save");
        FormView reopened = TemplateHost.fieldPage(edit(TemplateHost.openList(), TemplateHost.DEFAULTS_TPL), TemplateHost.BILL);
        print("saved and reopened: default value rows", TemplateHost.defaultRows(reopened));
        return reopened;
    }

    /** Adds a default value row: picks the field in the field picker, then enters the value in the value dialog. */
    static void setDefault(FormView page, int row, String nodeId, Object value) {
        // Row 0 must already exist; every other row is added first.
        if (row > 0) {
            page.invokeOperation("cusnewentry");
        }
        page.selectRows("cusfieldentryentity", row);
        page.click("deffieldname");
        FormView picker = last(page);
        // Offered nodes are read before a node is clicked and the picker is closed.
        List<String> offered = TemplateHost.tree(((TreeView) picker.getControl("treeviewap")).getNodes(), "", new ArrayList<>());
        ((TreeView) picker.getControl("treeviewap")).clickNode(nodeId);
        picker.click("btnok");
        page.click("deffieldvalname");
        FormView dialog = last(page);
        // getFieldNumber turns the tree node id into the value dialog's control key, used both to
        // name the editor class and to set the value.
        String field = TemplateFormCommonUtil.getFieldNumber(nodeId);
        String editor = dialog.getControl(field).getClass().getSimpleName();
        dialog.getModel().setValue(field, value);
        dialog.click("btnok");
        // Keeps only indented lines without the (分录) marker; each is trimmed and its second
        // space-separated token printed.
        offered.removeIf(l -> !l.startsWith(" ") || l.contains("(分录)"));
        System.out.println("picked " + page.getModel().getValue("deffieldname", row) + " among " + offered.stream()
            .map(l -> l.trim().split(" ")[1]).toList() + ", dialog \"" + dialog.getFormShowParameter().getCaption() + "\" editor " + editor + ", returned "
            + dialog.getReturnData());
    }

    static void t6() {
        System.out.println("== T6 the service factory");
        // Two lookups of the same name show whether the factory hands back one instance.
        Object a = ServiceFactory.getService("IHIESService");
        Object b = ServiceFactory.getService("IHIESService");
        System.out.println("IHIESService: " + a.getClass().getName() + ", same instance twice: " + (a == b));
        try {
            // An unknown name throws KDBizException, whose message is printed.
            ServiceFactory.getService("IUnknownService");
        } catch (KDBizException e) {
            System.out.println("IUnknownService: " + e.getMessage());
        }
    }

    /**
     * Returns the same list so last can fetch the bill it showed.
     */
    static ListView openAndShow(ListView list, String number) {
        list.showBill(TemplateHost.row(list, number));
        return list;
    }

    static void print(String title, List<String> lines) {
        System.out.println(title);
        lines.forEach(l -> System.out.println("  " + l));
    }

    static String shown(FormShowParameter p) {
        // Form id, caption in quotes, status, show type and custom parameters, separated by
        // spaces.
        return p.getFormId() + " \"" + p.getCaption() + "\" " + p.getStatus() + " " + p.getOpenStyle().getShowType() + " " + p.getCustomParams();
    }

    static FormView last(FormView v) { return v.getLastShownView(); }
}
