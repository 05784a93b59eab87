package kd.hrmp.hies.entry.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;

/**
 * Base of every entry import validator, built-in or custom. A custom handler is registered under an
 * EntryValidatorEnum slot in the beforeInitValidator event and needs a public no-arg constructor.
 * It writes its row errors into the import log.
 */
public abstract class AbstractEntryValidateHandler {

    public AbstractEntryValidateHandler() {
    }

    /**
     * DEFAULT runs after the slot's built-in validator, REPLACE runs instead of it, IGNORE drops the
     * built-in validator and this handler too.
     */
    public abstract ValidatorOrderEnum setValidatorRole();

    public abstract void validate(List<ImportBillData> billDataList, ImportLog importLog);

    public ValidatorOrderEnum getValidatorOrderEnum() {
        return setValidatorRole();
    }
}
