/*
 * Validates the header of an uploaded entry import template against the page configuration and
 * returns the accumulated error text. The data map is indexed by template row: row 0 names the
 * main entity, row 1 the entry key and row 3 the field identifiers. A main-entity mismatch returns
 * at once. Otherwise required fields missing from the template and template columns rejected by
 * hasReversalContains are collected, and the first ten data rows are checked for content only when
 * no error has been recorded. The static helper lets import plugins rewrite the message
 * afterwards.
 */
package kd.hrmp.hies.entry.core.validate;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.core.validate.AbstractTemplateValidator;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.common.plugin.impt.AfterTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;

import org.apache.commons.lang3.StringUtils;

public final class EntryTemplateValidator extends AbstractTemplateValidator {

    /**
     * Sheet name reported with every error.
     */
    private final String firstSheetName;
    private final String pageMainEntityNum;
    private final String entryKey;
    /**
     * Decides the first data row number for the empty-rows check.
     */
    private final boolean hasMergeRow;
    private String defaultBaseinfoformat;
    /**
     * Per-field base data format, keyed by field name, overriding defaultBaseinfoformat.
     */
    private Map<String, String> f7formatCfg;
    /**
     * Source of the current entry's field metadata.
     */
    private IFormView iFormView;

    public EntryTemplateValidator(String firstSheetName, String pageMainEntityNum, String entryKey,
                                  boolean hasMergeRow, String defaultBaseinfoformat, Map<String, String> f7formatCfg,
                                  IFormView iFormView) {
        this.firstSheetName = firstSheetName;
        this.pageMainEntityNum = pageMainEntityNum;
        this.entryKey = entryKey;
        this.hasMergeRow = hasMergeRow;
        this.defaultBaseinfoformat = defaultBaseinfoformat;
        this.f7formatCfg = f7formatCfg;
        this.iFormView = iFormView;
    }

    /**
     * 触发上传模板校验事件
     *
     * @param entryFields 模板中的字段内部标识集合
     * @param errorMsg 错误消息
     * @param extParam 事件参数
     * @param templatePlugins 导入插件扩展实现类列表
     * @return 插件处理后的错误消息
     */
    public static String fireAfterTemplateValidateEvent(Collection<String> entryFields, String errorMsg,
            String extParam, List<HREntryImportPlugin> templatePlugins) {
        // Plugins receive the fields and the message through the args and may replace the message,
        // which is then returned.
        AfterTemplateValidateEventArgs args = new AfterTemplateValidateEventArgs(extParam);
        args.setEntryFields(entryFields);
        args.setErrorMsg(errorMsg);
        HREntryImpPluginEngine.fireImptPluginEvent(templatePlugins, "afterTemplateValidate", args);
        return args.getErrorMsg();
    }

    /**
     * entryFields is an output: the row-3 field identifiers are added to it. ignoreValidateField
     * exempts fields from the required-field and column checks.
     */
    public String validate(Map<Integer, Collection<String>> data, List<String> ignoreValidateField,
            Collection<String> entryFields) {

        StringBuilder errMsg = new StringBuilder();
        //验证SHEET页的主实体的类型是否一致
        String mainEntityNum =
                HIESUtil.getSplitValue(data.get(0).stream().findFirst().orElse(""));
        List<String> errInfo = Lists.newArrayList();
        // Only the first cell of row 0 is compared, after HIESUtil.getSplitValue; a mismatch
        // returns before any other check, so this error is reported alone.
        if (!pageMainEntityNum.equals(mainEntityNum)) {
            errInfo.add(mainEntityNum);
            addErrMsg("10", errMsg, firstSheetName,
                    1, errInfo);
            return errMsg.toString();
        }
        // 获取当前分录所有字段
        Map<String, IDataEntityProperty> fields = ExportEntryDataHelper.getCurrentEntryField(iFormView, entryKey);
        // Passed, together with the entry keys, the format and the field keys, to
        // hasReversalContains for each template column.
        List<IDataEntityProperty> bdFields = getBDFields(fields);
        List<String> entryKeys = Lists.newArrayListWithCapacity(fields.size());
        //验证分录标识是否与页面配置一致
        data.get(1).forEach(key -> {
            key = HIESUtil.getSplitValue(key);
            if (!this.entryKey.equals(key)) {
                errInfo.add(key);
            } else {
                entryKeys.add(key);
            }
        });
        addErrMsg("6", errMsg, firstSheetName,
                2, errInfo);

        //验证分录字段内部标识是否与页面配置一致
        List<String> errFieldInfo = Lists.newArrayList();
        Collection<String> fieldCollection = data.get(3);
        //把字段存入
        entryFields.addAll(fieldCollection);
        // The loop runs once per matching row-1 cell, so a repeated entry key repeats the checks
        // and their reports.
        for (String entryKey : entryKeys) {
            //验证必填字段是否有缺失，
            fields.values().stream().filter(field -> {
                // MulBasedataProp is tested before BasedataProp; every other property is cast to
                // FieldProp.
                if (field instanceof MulBasedataProp) {
                    return ((MulBasedataProp) field).isMustInput();
                } else if (field instanceof BasedataProp) {
                    return ((BasedataProp) field).isMustInput();
                }
                return ((FieldProp) field).isMustInput();
            }).forEach(mustInputField -> {
                //处于忽略校验区域，不需要检验
                if (!CollectionUtils.isEmpty(ignoreValidateField) && ignoreValidateField.contains(
                        mustInputField.getName())) {
                    return;
                }
                // The format comes from f7formatCfg, with defaultBaseinfoformat as fallback, and
                // gives the column suffix expected for this field.
                String bdFormat = f7formatCfg.getOrDefault(mustInputField.getName(), defaultBaseinfoformat);
                String fieldSuffix = this.getFieldSuffix(bdFormat, mustInputField);
                if (this.hasMustFillFieldContains(fieldSuffix, fieldCollection, mustInputField.getName())) {
                    String mustInputFieldName = mustInputField.getDisplayName().getLocaleValue();

                    // Reported as name plus suffix plus the display name in full-width brackets,
                    // under code 7 on row 4.
                    errInfo.add(
                            mustInputField.getName().concat(fieldSuffix).concat("（").concat(mustInputFieldName)
                                    .concat("）"));
                }
            });

            //验证分录字段内部标识
            Set<String> fieldsKey = fields.keySet();
            fieldCollection.forEach(field -> {
                //处于忽略校验区域，不需要检验
                if (!CollectionUtils.isEmpty(ignoreValidateField) && ignoreValidateField.contains(field)) {
                    return;
                }
                // Template columns may carry a suffix, so the level-one key is used to look up the
                // field's format.
                String bdFormat = f7formatCfg.getOrDefault(MethodUtil.getLevelOneKey(field), defaultBaseinfoformat);
                // Columns for which hasReversalContains returns true are reported as illegal
                // fields under code 9 on row 4.
                if (this.hasReversalContains(entryKeys, bdFields, bdFormat, fieldsKey, field)) {
                    errFieldInfo.add(field);
                }
            });
        }
        //缺失的必填字段
        addErrMsg("7", errMsg, firstSheetName,
                4, errInfo);
        //非法字段
        addErrMsg("9", errMsg, firstSheetName,
                4, errFieldInfo);
        //分录行为空校验
        int firstDataRowNum = EntryImportUtil.getFirstDataRowNumber(this.hasMergeRow);
        // Runs only when nothing else failed; e.g. with a first data row of 5 it looks at rows 5
        // to 14 and reports code -1 if none of them has any value.
        if (StringUtils.isBlank(errMsg) && data.entrySet().stream().filter(
                        e -> e.getKey() >= firstDataRowNum && (e.getKey() < (firstDataRowNum) + 10))
                .noneMatch(entry -> entry.getValue().size() > 0)) {
            errInfo.add("error");
            addErrMsg("-1", errMsg, firstSheetName, 0, errInfo);
        }
        return errMsg.toString();
    }

    /**
     * 获取分录中的基础资料字段集合
     */
    protected List<IDataEntityProperty> getBDFields(Map<String, IDataEntityProperty> fields) {
        // Keeps only base data and multi base data properties, in the map's iteration order.
        return fields.entrySet().stream()
                .filter(e -> (e.getValue() instanceof BasedataProp) || (e.getValue() instanceof MulBasedataProp))
                .map(Map.Entry::getValue).collect(Collectors.toList());
    }
}
