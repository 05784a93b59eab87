package kd.hr.hies.examples;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Acts as the user for the template jobs: the template list (T1, T2), the field tree of a template (T3), custom
 * field rows (T4), field default values (T5) and the service factory (T6), printing what the pages show.
 */
public final class TemplateExample {
    private TemplateExample() {
    }

    public static void main(String[] args) {
        TemplateHost.seed();
        t1();
        t2();
        TemplateHost.seed();
        t3();
    }

    static void t1() {
        System.out.println("== T1 browse templates by cloud, app and entity");
        ListView list = TemplateHost.openList();
        print("tree", TemplateHost.tree(list.getTreeModel().getRoot().getChildren(), "", new ArrayList<>()));
        print("all templates", TemplateHost.rows(list));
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
        ListView list = TemplateHost.openList();
        list.clickNode("hr_cloud");
        list.clickNode("hies_app");
        list.clickNode(TemplateHost.BILL);
        list.itemClick("tblnew");
        FormView created = last(list);
        System.out.println("tblnew opened " + shown(list.getShownForms().get(0)));
        System.out.println("  its entity: " + created.getModel().getValue("entity") + ", tabs: "
            + kd.hr.hies.common.util.TemplateFormCommonUtil.getTabPageCache(created).keySet());
        list.clickNode(list.getTreeModel().getRoot().getId());
        list.itemClick("assign");
        list.selectListRows(0, 1);
        list.itemClick("assign");
        list.selectListRows(TemplateHost.row(list, TemplateHost.PRESET_TPL));
        list.itemClick("assign");
        list.getBillList().clearSelection();
        list.itemClick("tblcopy");
        System.out.println("tips: " + list.getMessages());
        list.selectListRows(TemplateHost.row(list, TemplateHost.IMPORT_TPL));
        list.itemClick("assign");
        System.out.println("assign opened " + shown(list.getShownForms().get(list.getShownForms().size() - 1)));
        list.showBill(TemplateHost.row(list, TemplateHost.EXPORT_TPL));
        FormView opened = last(list);
        System.out.println("opening a template: " + shown(opened.getFormShowParameter()) + ", treeLockFlag="
            + opened.getPageCache().get("treeLockFlag"));
        list.selectListRows(0, 1, 2);
        list.invokeOperation("delete");
        System.out.println("delete of all three: rows now " + TemplateHost.rows(list) + ", reselected "
            + list.getBillList().getSelectedRows().stream().map(r -> r.getRowKey() + "=" + r.getPrimaryKeyValue()).toList());
        try {
            System.out.println("export: " + list.exportList().length + " rows");
        } catch (RuntimeException e) {
            System.out.println("export: " + e);
        }
    }

    /** Opens a template of the list for editing, as the template's own edit does. */
    static FormView edit(ListView list, String number) {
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
        page.checkTreeNode("treeviewap", "decimalfield", true);
        page.checkTreeNode("treeviewap", "integerfield", false);
        print("after ticking decimalfield and unticking integerfield: field page rows", TemplateHost.fieldRows(page, "treeentryentity"));
        print("template rows", TemplateHost.fieldRows(tpl, "tpltreeentryentity"));
        page.searchEnter("searchap", "日期");
        print("search 日期", TemplateHost.fieldTree(page));
        page.searchEnter("searchap", "没有的字段");
        System.out.println("search 没有的字段: " + page.getMessages());
        page.searchEnter("searchap", "");
        print("empty search", TemplateHost.fieldTree(page));
        FormView viewed = TemplateHost.fieldPage(last(openAndShow(list, TemplateHost.IMPORT_TPL)), TemplateHost.BILL);
        System.out.println("opened from the list: search enabled=" + viewed.getEnable().get("searchap") + ", operation column visible="
            + viewed.getVisible().get("operationcolumnap") + ", tree " + TemplateHost.fieldTree(viewed));
        return page;
    }

    static ListView openAndShow(ListView list, String number) {
        list.showBill(TemplateHost.row(list, number));
        return list;
    }

    static void print(String title, List<String> lines) {
        System.out.println(title);
        lines.forEach(l -> System.out.println("  " + l));
    }

    static String shown(FormShowParameter p) {
        return p.getFormId() + " \"" + p.getCaption() + "\" " + p.getStatus() + " " + p.getOpenStyle().getShowType() + " " + p.getCustomParams();
    }

    static FormView last(FormView v) { return v.getLastShownView(); }
}
