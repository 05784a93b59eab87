/*
 * String names that identify the plugin event hooks of entry handling. They cover loading user
 * plugins, parsing bill data, validating, checking templates, creating templates and header
 * columns, writing data, and back-filling data. The names are plain strings, so a hook registered
 * under a different spelling will not match.
 */
package kd.hrmp.hies.entry.common.plugin;

public interface EntryEventConstant {


    String AFTER_LOAD_USER_PLUGIN = "afterLoadUserPlugin";

    String AFTER_PARSE_BILL_DATA = "afterParseBillData";

    String BEFORE_VALIDATE = "beforeValidate";

    String BEFORE_INIT_VALIDATOR = "beforeInitValidator";

    String AFTER_VALIDATE = "afterValidate";

    String AFTER_INIT_CONTEXT = "afterInitContext";

    String BEFORE_TEMPLATE_VALIDATE = "beforeTemplateValidate";

    String AFTER_TEMPLATE_VALIDATE = "afterTemplateValidate";

    String BEFORE_CREATE_TEMPLATE = "beforeCreateTemplate";

    String BEFORE_CREATE_HEADER_COLUMN = "beforeCreateHeaderColumn";

    String BEFORE_WRITE_DATA = "beforeWriteData";

    String BEFORE_BACK_FILL_DATA = "beforeBackFillData";

    String AFTER_BACK_FILL_DATA = "afterBackFillData";

}
