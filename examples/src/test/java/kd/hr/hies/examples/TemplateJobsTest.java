/*
 * Walks through template maintenance on the template list using TemplateHost and TemplateExample:
 * the cloud, app and entity tree, the toolbar's new, assign, copy, view, export and delete
 * actions, a template's field tree page, custom field rows and their default values, and the
 * service factory. Every test starts from TemplateHost.seed, which sets up the templates the named
 * rows refer to; t2 seeds again after deleting rows so newTemplate works on the full set. Results
 * are compared as text built by TemplateHost helpers, such as tree lines indented two spaces per
 * level and field rows as number, name and an x for checked.
 */
package kd.hr.hies.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hies.common.util.EntityTreeServiceHelper;
import kd.hr.hies.common.util.TemplateFormCommonUtil;
import kd.hr.hies.mservice.HIESServiceImpl;
import kd.hr.hies.servicehelper.ServiceFactory;
import kd.hrmp.hies.entry.examples.Host;
import kd.hrmp.hies.entry.examples.ImptExample;

/** The template jobs, each run from its start as TemplateExample runs it. */
class TemplateJobsTest {

    @BeforeEach
    void seed() {
        // Runs before each test so deletes or edits from one test don't change the rows the next
        // one expects.
        TemplateHost.seed();
    }

    @Test
    void t1BrowseByCloudAppAndEntity() {
        // At first only the cloud node shows; clicking the cloud and then the app expands them
        // down to the app's two entities.
        ListView list = TemplateHost.openList();
        assertEquals(List.of("hr_cloud 人力资源云 [cloud]"), tree(list));
        list.clickNode("hr_cloud");
        list.clickNode("hies_app");
        assertEquals(List.of("hr_cloud 人力资源云 [cloud]", "  hies_app 引入引出 [app]", "    hiex_bill 样例单据 [hiex_bill]",
            "    hiex_job 职位 [hiex_job]"), tree(list));
        // Clicking an entity narrows the rows to its templates: one for hiex_job, three for the
        // bill in seeding order.
        list.clickNode("hiex_job");
        assertEquals(List.of("HIEX_JOB 所有人可用"), TemplateHost.rows(list));
        list.clickNode(TemplateHost.BILL);
        assertEquals(List.of("HIEX_IMP 所有人可用", "HIEX_EXP 指定用户", "HIEX_DEF 所有人可用"), TemplateHost.rows(list));
    }

    @Test
    void t2Toolbar() throws Exception {
        // A template created with the bill entity chosen gets that entity preset and a tab page
        // cache entry keyed by it.
        ListView list = TemplateExample.tblnewOnBill();
        FormView created = list.getLastShownView();
        assertEquals("hies_diaetplconf_new", created.getFormId());
        assertEquals("hiex_bill", created.getModel().getDataEntity().getDynamicObject("entity").getPkValue());
        assertTrue(TemplateFormCommonUtil.getTabPageCache(created).containsKey("hiex_bill"));
        // Switching the type to IMPT leaves the boolean field out of the bill's field tree.
        created.getModel().setValue("tmpltype", "IMPT");
        assertFalse(TemplateHost.fieldTree(TemplateHost.fieldPage(created, TemplateHost.BILL)).toString().contains("booleanfield"));
        // Cleared so the three tips compare in order: assign with nothing selected, assign with
        // two rows, copy with nothing selected.
        list.getMessages().clear();
        list.itemClick("assign");
        list.selectListRows(0, 1);
        list.itemClick("assign");
        list.getBillList().clearSelection();
        list.itemClick("tblcopy");
        assertEquals("[tip: 请选择模板。, tip: 不支持批量操作，请重新选择数据。, tip: 请选择需要复制的模板。]", list.getMessages().toString());
        // Clicking the root lists every template; assign on the preset template opens no form, so
        // the count of shown forms stays the same.
        list.clickNode(list.getTreeModel().getRoot().getId());
        int shown = list.getShownForms().size();
        list.selectListRows(TemplateHost.row(list, TemplateHost.PRESET_TPL));
        list.itemClick("assign");
        assertEquals(shown, list.getShownForms().size());
        // On the import template assign does open a form, and it passes btn=assign as a custom
        // parameter.
        list.selectListRows(TemplateHost.row(list, TemplateHost.IMPORT_TPL));
        list.itemClick("assign");
        assertEquals("assign", list.getLastShownView().getFormShowParameter().getCustomParam("btn"));
        // Opening the export template's row shows it in VIEW status.
        list.showBill(TemplateHost.row(list, TemplateHost.EXPORT_TPL));
        assertEquals(OperationStatus.VIEW, list.getLastShownView().getFormShowParameter().getStatus());
        list.getBillList().clearSelection();
        // With no selection exportList covers all rows; the fourth, index 3, belongs to hiex_job.
        assertEquals("hiex_job", list.exportList()[3].getString("entity_id"));
        // After deleting rows 0 to 3 the list shows only HIEX_JOB and its selection falls back to
        // the single row 0.
        list.selectListRows(0, 1, 2, 3);
        list.invokeOperation("delete");
        assertEquals(List.of("HIEX_JOB 所有人可用"), TemplateHost.rows(list));
        assertEquals(0, list.getBillList().getSelectedRows().get(0).getRowKey());
        assertEquals(1, list.getBillList().getSelectedRows().size());
        // Seeded again so the new template joins the full set; HIEX_NEW is the fourth row of its
        // parent list.
        TemplateHost.seed();
        FormView reopened = TemplateExample.newTemplate();
        assertEquals("HIEX_NEW 所有人可用", TemplateHost.rows((ListView) reopened.getParentView()).get(3));
        assertTrue(TemplateHost.fieldRows(reopened, "tpltreeentryentity")
            .containsAll(List.of("'billno' 单据编号", "'textfield' 文本 x", "'integerfield' 整数 x")));
        // Row 3 of the standard import workbook built from the new template holds just textfield
        // and integerfield.
        assertEquals(List.of("textfield", "integerfield"),
            Host.texts(ImptExample.standardTemplate(reopened.getModel().getDataEntity()).getSheetAt(0)).get(3));
    }

    @Test
    void t3FieldTree() {
        FormView tpl = TemplateExample.edit(TemplateHost.openList(), TemplateHost.IMPORT_TPL);
        FormView page = TemplateHost.fieldPage(tpl, TemplateHost.BILL);
        assertEquals("明细(分录): 文本*(textfield)x- 整数(integerfield)x 金额(decimalfield) 日期(datefield)x 等级(combofield)x 职位(job)x",
            TemplateHost.fieldTree(page).get(1));
        // Checking and unchecking update the page's rows at once; the template's rows keep
        // integerfield without its x and list level unchecked.
        page.checkTreeNode("treeviewap", "decimalfield", true);
        page.checkTreeNode("treeviewap", "integerfield", false);
        page.checkTreeNode("treeviewap", "name", true);
        assertTrue(TemplateHost.fieldRows(page, "treeentryentity").containsAll(List.of("'decimalfield' 金额 x", "'name' 姓名 x")));
        assertFalse(TemplateHost.fieldRows(page, "treeentryentity").toString().contains("integerfield"));
        assertTrue(TemplateHost.fieldRows(tpl, "tpltreeentryentity").containsAll(List.of("'decimalfield' 金额 x", "'integerfield' 整数",
            "'name' 姓名 x", "'level' 级别")));
        // A search narrows the tree to matching nodes under their parents; a search with no match
        // leaves a tip instead.
        page.searchEnter("searchap", "日期");
        assertEquals(List.of("样例单据:", "明细(分录): 日期(datefield)x"), TemplateHost.fieldTree(page));
        page.searchEnter("searchap", "没有的字段");
        assertEquals("[tip: 已完成搜索，没有找到搜索项。]", page.getMessages().toString());
        // the tree built from the template's rows: a node per field of the head and of the entry, the must-input one
        // added to the checked fields
        TreeNode root = new EntityTreeServiceHelper(page.getControl("treeviewap"), TemplateHost.BILL)
            .buildEntityTreeNodes(page, TemplateHost.BILL, true, "");
        // Each of the two top nodes, the head and the entry, gets six field nodes.
        assertEquals(List.of("hiex_bill 6", "entryentity 6"), root.getChildren().stream().map(n -> n.getId() + " " + n.getChildren().size()).toList());
        // The must-input head text field counts as checked under its qualified id
        // hiex_bill.textfield, next to the two ticked above.
        assertTrue(EntityTreeServiceHelper.getCheckedNode(page).stream().map(TreeNode::getId).toList()
            .containsAll(List.of("decimalfield", "name", "hiex_bill.textfield")));
    }

    @Test
    void t4CustomFieldRows() {
        // t4 ends with the tip that the field serving as the unique replacement value cannot be
        // deleted, so its row stays.
        FormView page = TemplateExample.t4();
        FormView tpl = (FormView) page.getParentView();
        assertEquals("[tip: 该字段作为数据唯一替换值，不可删除。]", page.getMessages().toString());
        List<String> rows = List.of("'billno' 单据编号 x", "'textfield' 文本 x", "'integerfield' 整数 x", "'cusremark' 备注 x",
            "'datefield' 日期 x", "'job' 职位 x");
        assertEquals(rows, TemplateHost.fieldRows(page, "treeentryentity"));
        // The custom cusremark row reaches the template's rows, combofield stays there unchecked,
        // and no row with a blank number is written.
        assertTrue(TemplateHost.fieldRows(tpl, "tpltreeentryentity").containsAll(List.of("'cusremark' 备注 x", "'combofield' 等级")));
        assertFalse(TemplateHost.fieldRows(tpl, "tpltreeentryentity").toString().contains("' '"));
        // the first unused number is taken again once its row is gone
        page.selectRows("treeentryentity", TemplateHost.fieldRow(page, "job"));
        page.invokeOperation("new");
        // With job selected, new inserts a row right after it, whose fieldnumber is a single
        // space.
        assertEquals(" ", page.getModel().getValue("fieldnumber", TemplateHost.fieldRow(page, "job") + 1));
    }

    @Test
    void t5DefaultValues() {
        FormView page = TemplateExample.t5(); // the field page of the template saved and opened again
        FormView tpl = (FormView) page.getParentView();
        // java.sql.Date.valueOf takes midnight in the JVM's default zone, so the expected stored
        // millis are built the same way rather than written as a number.
        long date = java.sql.Date.valueOf("2024-05-01").getTime();
        // Each default row shows label, shown value and stored value in brackets; the job is shown
        // by name and stored as id 102.
        assertEquals(List.of("单据编号(billno) = HX-0001 [HX-0001]", "日期(datefield) = 2024-05-01 [" + date + "]", "职位(job) = 经理 [102]"),
            TemplateHost.defaultRows(page));
        assertTrue(TemplateHost.fieldRows(tpl, "tpltreeentryentity").containsAll(List.of("'billno' 单据编号 =HX-0001",
            "'datefield' 日期 =" + date, "'combofield' 等级 x", "'job' 职位 =102")));
    }

    @Test
    void t5DefaultConfirmedEmptyThenTickedOnYes() {
        // The defaults template's bill field page, given a new custom entry row for the two
        // dialogs below.
        FormView page = TemplateHost.fieldPage(TemplateExample.edit(TemplateHost.openList(), TemplateHost.DEFAULTS_TPL), TemplateHost.BILL);
        page.invokeOperation("cusnewentry");
        // a value dialog confirmed without a value leaves the row as it was
        TemplateExample.setDefault(page, 0, "hiex_bill.entryentity.datefield", null);
        TemplateExample.setDefault(page, 1, "hiex_bill.entryentity.combofield", null);
        // Both rows show empty shown and stored values.
        assertEquals(List.of("日期(datefield) =  []", "等级(combofield) =  []"), TemplateHost.defaultRows(page));
        // a default-valued field ticked on Yes is a checked field and leaves the default field picker
        page.checkTreeNode("treeviewap", "combofield", true);
        page.answerConfirm(MessageBoxResult.Yes);
        // A fresh custom row's default field picker, opened from row 1, must no longer offer
        // combofield.
        page.invokeOperation("cusnewentry");
        page.selectRows("cusfieldentryentity", 1);
        page.click("deffieldname");
        TreeView picker = (TreeView) page.getLastShownView().getControl("treeviewap");
        assertFalse(TemplateHost.tree(picker.getNodes(), "", new ArrayList<>()).toString().contains("combofield"));
    }

    @Test
    void t6ServiceFactory() {
        // A second call returns the very same instance; an unknown name throws KDBizException
        // whose message starts with that name.
        Object service = ServiceFactory.getService("IHIESService");
        assertTrue(service instanceof HIESServiceImpl);
        assertSame(service, ServiceFactory.getService("IHIESService"));
        assertEquals("IOther对应的服务实现未找到", assertThrows(KDBizException.class, () -> ServiceFactory.getService("IOther")).getMessage());
    }

    /**
     * Renders the nodes under the list tree's root, starting with no indent.
     */
    private static List<String> tree(ListView list) {
        return TemplateHost.tree(list.getTreeModel().getRoot().getChildren(), "", new ArrayList<>());
    }
}
