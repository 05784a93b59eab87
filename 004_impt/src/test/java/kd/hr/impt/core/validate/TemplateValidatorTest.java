/*
 * Saves a single-entity template configuration before each test and feeds TemplateValidator
 * hand-built sheet rows, expecting an empty string when the header fits and a message containing a
 * given phrase otherwise. The validate helper lays out the rows in sheet order. Individual tests
 * add tree rows, change the template type or flags, or pass rows of their own to reach
 * template-level errors, wrong columns, related entities and missing data.
 */
package kd.hr.impt.core.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Header checks of an uploaded single-entity template: row 0 names each column's entity, row 3
 * holds the column keys, data follows from row 6 on the main entity's sheet.
 */
class TemplateValidatorTest {

    private static final String ENTITY = "impt_test_emp";

    private DynamicObject tpl;

    @BeforeEach
    void createTemplate() {
        // Each test saves a fresh template under a number made unique with System.nanoTime, so
        // templates saved by other tests are not matched.
        tpl = new HRBaseServiceHelper("hies_diaetplconf").generateEmptyDynamicObject();
        tpl.set("number", "TPL_EMP_" + System.nanoTime());
        tpl.set("enable", true);
        tpl.set("entitytype", "SE");
        tpl.set("allocationpolicy", "0");
        DynamicObject entity = new HRBaseServiceHelper("bos_entityobject").generateEmptyDynamicObject();
        entity.set("number", ENTITY);
        tpl.set("entity", entity);
        // Row 1 (pid 0) is the entity node and rows 2 to 4 are its fields; only number is
        // must-input, and dept is imported by its number.
        addRow(1, 0, ENTITY, false, false, null);
        addRow(2, 1, "number", true, true, null);
        addRow(3, 1, "ename", true, false, null);
        addRow(4, 1, "dept", true, false, "number");
        new HRBaseServiceHelper("hies_diaetplconf").saveOne(tpl);
    }

    /**
     * Appends a tree row to the in-memory template only; the tests that add rows after setup save
     * the template again before validating.
     */
    private void addRow(long id, long pid, String fieldNumber, boolean isField, boolean mustInput, String imptattr) {
        DynamicObject row = tpl.getDynamicObjectCollection("tpltreeentryentity").addNew();
        row.set("id", id);
        row.set("pid", pid);
        row.set("childentity", ENTITY);
        row.set("fieldnumber", fieldNumber);
        row.set("isfield", isField);
        row.set("isimport", true);
        row.set("ismustinput", mustInput);
        row.set("imptattr", imptattr);
    }

    /**
     * Builds the sheet as row maps under one sheet name, in row order: row 0 gives each column's
     * owner as "员工#entity", row 3 the column keys, row 5 the column count, and with withData one
     * data row at index 6. owners needs at least as many entries as keys, or owners.get throws.
     */
    private String validate(List<String> keys, List<String> owners, boolean withData) {
        Map<Integer, String> ownerRow = new HashMap<>();
        Map<Integer, String> keyRow = new HashMap<>();
        for (int i = 0; i < keys.size(); i++) {
            ownerRow.put(i, "员工#" + owners.get(i));
            keyRow.put(i, keys.get(i));
        }
        MultiValueMap<String, Map<Integer, String>> data = new LinkedMultiValueMap<>();
        data.add("员工", ownerRow);
        data.add("员工", Collections.emptyMap());
        data.add("员工", Collections.emptyMap());
        data.add("员工", keyRow);
        data.add("员工", Collections.emptyMap());
        // For the four keys of the passing header this writes "4".
        data.add("员工", Collections.singletonMap(0, String.valueOf(keys.size())));
        if (withData) {
            data.add("员工", Collections.singletonMap(0, "E001"));
        }
        return new TemplateValidator("员工", tpl.getString("number"), null, null, tpl, ENTITY).validate(data, tpl);
    }

    private static List<String> owners(int n) {
        return Collections.nCopies(n, ENTITY);
    }

    @Test
    void headerMatchingTheTemplatePasses() {
        // dept.name passes although dept is imported by number; dept.id is the one reported as
        // illegal below.
        List<String> keys = List.of("number", "ename", "dept.number", "dept.name");
        assertEquals("", validate(keys, owners(4), true));
    }

    @Test
    void templateLevelErrorsStopAtOnce() {
        // A template number with no saved template and a null template object should fail before
        // any row is read, and the message names the number.
        TemplateValidator validator = new TemplateValidator("员工", "NO_SUCH", null, null, tpl, ENTITY);
        assertTrue(validator.validate(new LinkedMultiValueMap<>(), null).contains("NO_SUCH"));

        // Same template, but the page entity given to the validator differs from the template's
        // entity.
        TemplateValidator otherPage = new TemplateValidator("员工", tpl.getString("number"), null, null, tpl, "other_entity");
        assertTrue(otherPage.validate(new LinkedMultiValueMap<>(), tpl).contains("实体与当前页面的实体不一致"));

        tpl.set("enable", false);
        assertTrue(validate(List.of("number"), owners(1), true).contains("已禁用"));
    }

    @Test
    void wrongHeaderColumnsAreReported() {
        // Code 2: the must-input field is missing, named with its caption.
        String missing = validate(List.of("ename"), owners(1), true);
        assertTrue(missing.contains("缺少以下必录字段") && missing.contains("number（工号）"), missing);

        // Code 3: a column key the template does not configure, or a basedata attribute its format
        // does not write.
        String illegal = validate(List.of("number", "bogus", "dept.id"), owners(3), true);
        assertTrue(illegal.contains("模板中未配置以下字段") && illegal.contains("bogus") && illegal.contains("dept.id"), illegal);

        // Code 1: a column owned by an entity the template does not have; later checks are skipped.
        String entity = validate(List.of("number", "ename"), List.of(ENTITY, "impt_other"), true);
        assertTrue(entity.contains("impt_other") && !entity.contains("缺少以下必录字段"), entity);

        // Code 11: the columns of a required entry are missing, though the sheet has as many columns as required parts.
        addRow(5, 1, "lines", false, false, null);
        // Row 5 is an entry node (isfield false) under the entity and row 6 its must-input qty, so
        // the template now requires the entry; the two-column header below names only main-entity
        // fields.
        addRow(6, 5, "qty", true, true, null);
        new HRBaseServiceHelper("hies_diaetplconf").saveOne(tpl);
        String entry = validate(List.of("number", "ename"), owners(2), true);
        assertTrue(entry.contains("缺少以下必录的实体或分录：lines"), entry);
    }

    @Test
    void relatedEntityColumnsAreCheckedWithTheirOwnFormat() {
        // A template of the employee and its related post on one sheet; the post's dept is imported by id.
        tpl.set("entitytype", "MESS");
        // MESS lets one sheet carry the employee and a related post entity; row 11 is the post
        // node and row 12 its dept, imported by id.
        addRow(11, 0, "impt_test_post", false, false, null);
        addRow(12, 11, "dept", true, false, "id");
        // Moves the rows with id above 10, that is 11 and 12, to the post entity; the employee
        // rows keep ENTITY.
        tpl.getDynamicObjectCollection("tpltreeentryentity").stream().filter(r -> r.getLong("id") > 10)
            .forEach(r -> r.set("childentity", "impt_test_post"));
        new HRBaseServiceHelper("hies_diaetplconf").saveOne(tpl);
        MultiValueMap<String, Map<Integer, String>> data = new LinkedMultiValueMap<>();
        // Column 2 is owned by the post, so its key dept.id is checked against the post's dept
        // format (id) rather than the employee's (number).
        data.add("员工", Map.of(0, "员工#" + ENTITY, 2, "岗位#impt_test_post"));
        data.add("员工", Collections.emptyMap());
        data.add("员工", Collections.emptyMap());
        data.add("员工", Map.of(0, "number", 1, "ename", 2, "dept.id"));
        data.add("员工", Collections.emptyMap());
        // Column count 3 for the three header columns, followed by one data row.
        data.add("员工", Collections.singletonMap(0, "3"));
        data.add("员工", Collections.singletonMap(0, "E001"));
        assertEquals("", new TemplateValidator("员工", tpl.getString("number"), null, null, tpl, ENTITY).validate(data, tpl));
    }

    @Test
    void headerWithoutDataRowsIsReported() {
        // Without the row at index 6 the header itself is valid, but there is nothing to import.
        assertTrue(validate(List.of("number", "ename"), owners(2), false).contains("没有可引入的数据"));
    }
}
