/*
 * Unit tests of EntityTreeServiceHelper: captions of saved default values as grouped by
 * getEntityFieldMap, the field tree built from the test entity hies_testtree with and without a
 * search text, and the checked and unchecked node caches of a form view.
 */
package kd.hr.hies.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reopening a template shows the saved default values of its fields by their captions; the field tree of a template
 * offers the importable fields of the entity and its entries, must-input ones first.
 */
class EntityTreeServiceHelperTest {

    @Test
    void comboAndBooleanDefaultsShowTheirCaptions() {
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("hies_diaetplconf");
        DynamicObjectCollection rows = tpl.getDynamicObjectCollection("tpltreeentryentity");
        // A non-field row with an empty field number is the header group; the key looked up below
        // carries its pid 7.
        addRow(rows, 7L, false, "", null);
        // With the unknown "X" in the middle, the expected text also shows that a dropped value
        // leaves no empty part between the ";" separators.
        addRow(rows, 8L, true, "status", "B,X,A");
        // Unlike the combo case, the expected text for the boolean list "1,0" holds no ";"
        // separator.
        addRow(rows, 8L, true, "active", "1,0");

        Map<String, LinkedHashMap<String, Object>> head =
                EntityTreeServiceHelper.getEntityFieldMap(rows).get("hies_testbill.billhead:7");

        // Unknown combo values are dropped, the others joined with ";" in the saved order.
        assertEquals("已提交;暂存", head.get("hies_testbill.billhead.status").get("defvalname"));
        // Only "1" reads as yes.
        assertEquals("是否", head.get("hies_testbill.billhead.active").get("defvalname"));
    }

    @Test
    void treeOffersImportableFieldsMustInputFirst() {
        // A bare TreeView not attached to any view is enough here, since the tree is built from
        // the entity metadata passed in.
        EntityTreeServiceHelper helper = new EntityTreeServiceHelper(new TreeView(), "hies_testtree");
        MainEntityType type = EntityMetadataCache.getDataEntityType("hies_testtree");

        // true asks for import fields; the empty text applies no search filter.
        TreeNode root = helper.buildEntityTreeNodes(type, true, "", false);

        // check boxes and fields that cannot be imported are left out; must-input fields come first, marked "*"
        assertEquals("字段树测试: 代码*(code) 备注(remark) | 行(分录): 数量*(qty) 说明(note)", texts(root));
        // With the search text only the matching header field is left, and the entry node stays in
        // the tree even with no field under it.
        assertEquals("字段树测试: 备注(remark) | 行(分录):", texts(helper.buildEntityTreeNodes(type, true, "备", false)));
    }

    @Test
    void removedNodesLeaveTheCheckedAndUncheckedCaches() {
        // The caches live in the page cache of a real view, so the helper calls get an opened form
        // view.
        FormView view = FormView.open("hies_testtree");
        EntityTreeServiceHelper helper = new EntityTreeServiceHelper(new TreeView(), "hies_testtree");
        helper.putCheckedNodeToCache(view, Set.of(node("code"), node("remark")));
        helper.putUnCheckedNodeToCache(view, Set.of(node("note"), node("qty")));

        // Each removal takes out one node of each cache; after it both caches hold one node, so
        // the unordered Set.of cannot change what is asserted.
        helper.removeCheckedNodeToCache(view, Set.of(node("code")));
        helper.removeUnCheckedNode(view, Set.of(node("qty")));

        assertEquals("[remark]", EntityTreeServiceHelper.getCheckedNode(view).stream().map(TreeNode::getId).toList().toString());
        assertEquals("[note]", helper.getUnCheckedNode(view).stream().map(TreeNode::getId).toList().toString());
    }

    private static TreeNode node(String id) {
        // Test nodes use the same string as id and text, under the parent id "hies_testtree".
        return new TreeNode("hies_testtree", id, id, 1);
    }

    private static String texts(TreeNode root) {
        StringBuilder sb = new StringBuilder();
        for (TreeNode entity : root.getChildren()) {
            // Entity nodes are joined by " | " with no separator before the first, and each field
            // text follows its entity after one space.
            sb.append(sb.length() == 0 ? "" : " | ").append(entity.getText()).append(':');
            entity.getChildren().forEach(f -> sb.append(' ').append(f.getText()));
        }
        return sb.toString();
    }

    private static void addRow(DynamicObjectCollection rows, long pid, boolean isField, String fieldNumber, String defVal) {
        // The row is built from the collection's own type so that every entry field exists; no id
        // is set, as these tests only read pid, flags, field number and default value.
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.set("pid", pid);
        row.set("isfield", isField);
        row.set("childentity", "hies_testbill");
        row.set("fieldnumber", fieldNumber);
        row.set("defvalprop", defVal);
        rows.add(row);
    }
}
