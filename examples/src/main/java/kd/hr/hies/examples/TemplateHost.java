package kd.hr.hies.examples;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hies.common.util.TemplateFormCommonUtil;
import kd.hrmp.hies.entry.examples.Host;
import kd.hrmp.hies.entry.examples.SampleTemplates;

/**
 * Plays the host for the template jobs: clouds, apps and entities of the platform, templates of the sample bill
 * saved as the template form stores them, the template list page and what its pages show.
 */
public final class TemplateHost {
    public static final String LIST = "hies_diaetplconf_list", TPL = "hies_diaetplconf", BILL = Host.BILL;
    public static final String IMPORT_TPL = "HIEX_IMP", EXPORT_TPL = "HIEX_EXP", PRESET_TPL = "HIEX_JOB", DEFAULTS_TPL = "HIEX_DEF";

    private TemplateHost() {
    }

    /**
     * Boots the stand-in and seeds: a second cloud (财务云) and two more apps, which own no template; the entities
     * hiex_bill and hiex_job (app hies) and hrpi_person (app hrpi); an import template of the bill (fields ticked:
     * billno, textfield (its unique value), integerfield, datefield, combofield, job; unticked: decimalfield),
     * an export template of the bill for given users, and a preset import template of hiex_job.
     */
    public static void seed() {
        Host.boot();
        insert("bos_devportal_bizcloud", "id", "fi_cloud", "number", "FI", "name", "财务云");
        insert("hbss_cloud", "cloud", "fi_cloud", "index", 2);
        insert("bos_devportal_bizapp", "id", "hrpi_app", "number", "hrpi", "name", "人员信息", "type", "0", "bizcloud", "hr_cloud");
        insert("bos_devportal_bizapp", "id", "gl_app", "number", "gl", "name", "总账", "type", "0", "bizcloud", "fi_cloud");
        entity(BILL, "样例单据", "hies_app", "BillFormModel");
        entity("hiex_job", "职位", "hies_app", "BaseFormModel");
        entity("hrpi_person", "人员", "hrpi_app", "BillFormModel");
        template(IMPORT_TPL, BILL, "IMPT", "0", null, false, "textfield",
            new String[] {"billno", "textfield", "integerfield", "datefield", "combofield", "job"},
            new String[] {"decimalfield"});
        template(EXPORT_TPL, BILL, "EXPT", "1", "user", false, null, new String[] {"billno", "textfield", "job"}, new String[0]);
        template(DEFAULTS_TPL, BILL, "IMPT", "0", null, false, "textfield", new String[] {"textfield", "integerfield", "decimalfield"},
            new String[] {"billno", "datefield", "combofield", "job"});
        template(PRESET_TPL, "hiex_job", "IMPT", "0", null, true, null, new String[] {"number", "name"}, new String[0]);
    }

    private static DynamicObject insert(String entity, Object... kv) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            row.put((String) kv[i], kv[i + 1]);
        }
        return DataStore.get().insert(entity, row);
    }

    private static void entity(String number, String name, String app, String modelType) {
        insert("bos_entityobject", "id", number, "number", number, "name", name, "bizappid", app, "modeltype", modelType,
            "istemplate", false, "enableimport", true);
    }

    /**
     * Saves a template by SampleTemplates with the ticked and unticked fields (unticked rows: not checked, not
     * imported), then sets its allocation policy, apply scope, preset flag and unique value.
     */
    static DynamicObject template(String number, String entity, String type, String policy, String scope, boolean preset,
            String uniqueVal, String[] ticked, String[] unticked) {
        List<String> fields = new ArrayList<>(Arrays.asList(ticked));
        fields.addAll(Arrays.asList(unticked));
        DynamicObject tpl = SampleTemplates.saveFor(entity, number, type, fields.toArray(new String[0]));
        for (DynamicObject row : tpl.getDynamicObjectCollection("tpltreeentryentity")) {
            if (Arrays.asList(unticked).contains(row.getString("fieldnumber"))) {
                row.set("ischecked", false);
                row.set("isimport", false);
            }
        }
        tpl.set("allocationpolicy", policy);
        tpl.set("applyscope", scope);
        tpl.set("issyspreset", preset);
        tpl.set("mainentityuniqueval", uniqueVal);
        DataStore.get().save(tpl);
        return tpl;
    }

    public static ListView openList() { return (ListView) FormView.open(LIST); }

    /** The list's tree, one line per node with its id, text and data; children indented. */
    public static List<String> tree(List<TreeNode> nodes, String indent, List<String> out) {
        for (TreeNode n : nodes == null ? new ArrayList<TreeNode>() : nodes) {
            out.add(indent + n.getId() + " " + n.getText() + " [" + n.getData() + "]");
            tree(n.getChildren(), indent + "  ", out);
        }
        return out;
    }

    /** The list's rows: number and description column. */
    public static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (DynamicObject o : list.getBillList().getRows()) {
            out.add(o.getString("number") + " " + o.getString("description"));
        }
        return out;
    }

    /** The row index of a template in the list. */
    public static int row(ListView list, String number) {
        List<DynamicObject> rows = list.getBillList().getRows();
        for (int i = 0; i < rows.size(); i++) {
            if (number.equals(rows.get(i).getString("number"))) {
                return i;
            }
        }
        throw new IllegalArgumentException(number + " is not listed");
    }

    /** The field page (child form in the tab of the entity) of a template page. */
    public static FormView fieldPage(FormView template, String entity) {
        return (FormView) template.getView(TemplateFormCommonUtil.getTabPageIdCache(template, entity).getTabPageId());
    }

    /** The field tree of a field page: each field node with "x" when ticked and "-" when disabled. */
    public static List<String> fieldTree(FormView page) {
        TreeView tv = page.getControl("treeviewap");
        List<String> out = new ArrayList<>();
        for (TreeNode root : tv.getNodes()) {
            for (TreeNode entity : root.getChildren()) {
                StringBuilder sb = new StringBuilder(entity.getText()).append(':');
                for (TreeNode f : entity.getChildren() == null ? new ArrayList<TreeNode>() : entity.getChildren()) {
                    TreeNode shown = tv.findNode(f.getId());
                    sb.append(' ').append(f.getText()).append(tv.getCheckedIds().contains(f.getId()) ? "x" : "")
                        .append(shown != null && shown.getDisabled() ? "-" : "");
                }
                out.add(sb.toString());
            }
        }
        return out;
    }

    /** Rows of a template-field entry: number (custom numbers quoted), name, ticked. */
    public static List<String> fieldRows(FormView view, String entry) {
        List<String> out = new ArrayList<>();
        for (DynamicObject r : view.getModel().getEntryEntity(entry)) {
            if (r.getBoolean("isfield")) {
                out.add("'" + r.getString("fieldnumber") + "' " + r.getString("fieldname") + (r.getBoolean("ischecked") ? " x" : "")
                    + (r.getString("defvalprop") == null || r.getString("defvalprop").isEmpty() ? "" : " =" + r.getString("defvalprop")));
            }
        }
        return out;
    }

    /** Rows of the default value entry: field, shown value, stored value. */
    public static List<String> defaultRows(FormView page) {
        List<String> out = new ArrayList<>();
        for (DynamicObject r : page.getModel().getEntryEntity("cusfieldentryentity")) {
            out.add(r.getString("deffieldname") + " = " + r.getString("deffieldvalname") + " [" + r.getString("deffieldvalprop") + "]");
        }
        return out;
    }

    /** Picks a row of the field page's field entry by its field number. */
    public static int fieldRow(FormView page, String fieldNumber) {
        List<DynamicObject> rows = page.getModel().getEntryEntity("treeentryentity");
        for (int i = 0; i < rows.size(); i++) {
            if (fieldNumber.equals(rows.get(i).getString("fieldnumber"))) {
                return i;
            }
        }
        throw new IllegalArgumentException("No row " + fieldNumber);
    }
}
