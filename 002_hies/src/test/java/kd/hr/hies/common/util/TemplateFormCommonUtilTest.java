package kd.hr.hies.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The field picker of the default-value entry returns a dotted node path; the row keeps only the
 * field number taken from it.
 */
class TemplateFormCommonUtilTest {

    @Test
    void fieldNumberIsTheLastPartOfAPickedPath() {
        assertEquals("name", TemplateFormCommonUtil.getFieldNumber("hr_bill.name"));
        assertEquals("qty", TemplateFormCommonUtil.getFieldNumber("hr_bill.entryentity.qty"));
        assertEquals("number", TemplateFormCommonUtil.getFieldNumber("hr_bill.dept.org.number"));
    }

    @Test
    void entityOrHeaderNodeIsNoField() {
        assertEquals("", TemplateFormCommonUtil.getFieldNumber("hr_bill"));
        assertEquals("", TemplateFormCommonUtil.getFieldNumber("hr_bill.billhead"));
    }
}
