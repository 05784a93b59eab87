/*
 * Runs as a Callable worker that drains parsed bill batches from the import starter's parse queue,
 * validates each batch through an ordered chain of built-in and plugin-supplied handlers, and
 * hands it back to the starter under its batch index. doBusiness polls the queue, pausing 500 ms
 * when it is empty, until the starter reports the end of parsing, then drains what is left.
 * handleAndStore rebuilds the validation params, fires the beforeValidate and afterValidate plugin
 * events around handleBatchData, and stores the batch. Any throwable ends the import with that
 * error, and the starter is notified in every case.
 */
package kd.hrmp.hies.entry.core.validate;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.util.ValidatorUtils;
import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.common.plugin.impt.AfterValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.MultiValueMap;

/**
 * @description 校验管理器
 */
public class EntryDataValidateManager implements Callable<String> {

    private static final Log LOGGER = LogFactory.getLog(EntryDataValidateManager.class);

    /**
     * Shared with the parse side: it supplies the queue, the stop and end flags, the import
     * context and the success storage.
     */
    private EntryImportStarter importStarter;

    /**
     * The constructor appends its name argument to this prefix, and the result is used only in the
     * end-of-run log line.
     */
    private String name = "EntryDataValidateManager_";

    /**
     * 校验参数
     */
    private EntryDataValidateParams dataValidateParams;

    /**
     * Filled from the beforeInitValidator plugin event on every batch, keyed by the validator slot
     * that the custom handlers attach to.
     */
    private MultiValueMap< EntryValidatorEnum, AbstractEntryValidateHandler> customValidateHandlers = null;

    //是否启用规则过滤校验
    private boolean isEnableDataRuleValidator = false;

    public EntryDataValidateManager(EntryImportStarter importStarter, String name) {
        this.importStarter = importStarter;
        this.name += name;
    }

    @Override
    public String call() throws Exception {
        String result = null;
        try {
            // Runs before any batch, so whatever it sets from the context's rc is in place for the
            // whole worker run.
            MethodUtil.syncRequestTraceId(importStarter.getImportContext().getRc());
            result = doBusiness();
        } catch (Throwable exception) { // NOSONAR
            LOGGER.error("EntryDataValidateManager-call() error:", exception);
            importStarter.end(true, true, exception);
        } finally {
            LOGGER.info("{},notifyWhenEnd", name);
            // In the finally block, so the starter is notified after success and after failure.
            importStarter.notifyWhenEnd();
        }
        return result;
    }

    private String doBusiness()
        throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // The outer loop keeps polling until the starter is stopped, or until the end flag
        // triggers the final drain below.
        while (!importStarter.isStoped()) {
            List<ImportBillData> billDataList = new LinkedList<>();
            int currBatchIndex;
            // Returns -1 when nothing was drained; any other value is the batch index later passed
            // to putToSuccessDataList.
            currBatchIndex = importStarter.drainDataFromParseQueue(billDataList);
            if (currBatchIndex == -1) {
                // 队列空
                try {
                    // Polling pause; an interrupt is only logged, and the loop carries on.
                    TimeUnit.MILLISECONDS.sleep(500L);
                } catch (InterruptedException interruptedException) {
                    LOGGER.error("EntryDataValidateManager has been interrupted.", interruptedException);
                }
            } else {
                handleAndStore(billDataList, currBatchIndex);
            }
            // 如果解析任务停止，则停止校验任务。如果parseTask停止但是parseQueue中还有数据，将数据读取出来全部校验完成。
            if (!importStarter.isEnd()) {
                continue;
            }
            // 此处为了保证表单中的数据处理完整 并不是isStoped的终止标准
            while (true) {
                billDataList = new LinkedList<>();
                currBatchIndex = importStarter.drainDataFromParseQueue(billDataList);
                if (currBatchIndex == -1) {
                    break;
                }
                handleAndStore(billDataList, currBatchIndex);
            }
            break; // 成功后退出循环，返回
        }
        return null;
    }

    private void handleAndStore(List<ImportBillData> billDataList, int currBatchIndex)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // An empty batch fires no plugin events and stores nothing.
        if (billDataList.isEmpty()) {
            return;
        }
        // 校验前
        beforeValidate();

        // The same list instance goes to the plugins and to the validators, so any change a plugin
        // makes to it is what gets validated and stored.
        BeforeValidateEventArgs beforeArgs = new BeforeValidateEventArgs(importStarter.getImportContext());
        beforeArgs.setBillDatas(billDataList);
        HREntryImpPluginEngine.fireImptPluginEvent(importStarter, "beforeValidate", beforeArgs);

        // 校验单次数据
        handleBatchData(billDataList);
        // 校验后
        AfterValidateEventArgs afterArgs = new AfterValidateEventArgs(importStarter.getImportContext());
        afterArgs.setBillDatas(billDataList);
        HREntryImpPluginEngine.fireImptPluginEvent(importStarter, "afterValidate", afterArgs);

        // Stored under the index it was drained with, and only after the afterValidate event.
        importStarter.putToSuccessDataList(currBatchIndex, billDataList);
    }

    /**
     * Runs once per batch and builds new params with a new BaseDataContainer, so the container
     * starts empty for every batch.
     */
    private void beforeValidate() {
        EntryImportContext importContext = importStarter.getImportContext();
        dataValidateParams = new EntryDataValidateParams();
        dataValidateParams.setIgnoreValidateField(importContext.getIgnoreValidateField());
        dataValidateParams.setBaseDataContainer(new BaseDataContainer());
        dataValidateParams.setOrgMap(importContext.getOrgMap());
        dataValidateParams.setCellIndexOfEntities(importContext.getCellIndexOfEntities());
        dataValidateParams.setCellNameIndexOfEntities(importContext.getCellNameIndexOfEntities());
        dataValidateParams.setAllowDisableData(importStarter.getImportContext().isAllowDisableData());
        dataValidateParams.setImportStarter(importStarter);
        // Holds a single entry, keyed by the current entry key.
        Map<String, List<IDataEntityProperty>> entity2MustFillInFields = new HashMap<>();
        Map<String, IDataEntityProperty> fields = importStarter.getImportContext().getCurrentEntryFields();
        // MulBasedataProp is tested before BasedataProp, and any other property is cast to
        // FieldProp, so every current entry field must be one of these three types or the cast
        // fails.
        List<IDataEntityProperty> mustFillInFields = fields.values().stream().filter(field -> {
            boolean mustInput;
            if (field instanceof MulBasedataProp) {
                mustInput = ((MulBasedataProp)field).isMustInput();
            } else if (field instanceof BasedataProp) {
                mustInput = ((BasedataProp)field).isMustInput();
            } else {
                mustInput = ((FieldProp)field).isMustInput();
            }
            return mustInput;
        }).collect(Collectors.toList());
        entity2MustFillInFields.put(importStarter.getImportContext().getEntryKey(), mustFillInFields);
        dataValidateParams.setEntity2MustFillInFields(entity2MustFillInFields);
        dataValidateParams.setCountryToAreaCode(ImportServiceHelper.getCountries());
        IFormView mainEntityFormView = importContext.getFormView();
        // Only the top-level items of the form root are handed over, together with the field
        // control map, for collection.
        List<Control> contains = ((FormRoot)mainEntityFormView.getRootControl()).getItems();
        // 电话格式化
        List<String> allTelephoneControls = new ArrayList<>();
        // 邮箱格式化
        List<String> allEmailControls = new ArrayList<>();
        // 时间范围格式化
        Map<String, String> allTimeRangeControls = new HashMap<>();
        // 日期范围格式化
        Map<String, String> allDateRangeControls = new HashMap<>();
        Map<String, String> marks = new HashMap<>();
        Map<String, ControlAp<?>> fieldApMap = ExcelStyleUtil.getFieldControlApMap(mainEntityFormView.getEntityId());
        // Fills the telephone, email, date range and time range collections and the marks map in
        // place; they are then copied into the params.
        ValidatorUtils.getControlsFromContains(contains, allTelephoneControls, allEmailControls, allDateRangeControls,
            allTimeRangeControls, fieldApMap, marks);
        dataValidateParams.addNeedFormatTelFields(allTelephoneControls);
        dataValidateParams.addNeedFormatEmailFields(allEmailControls);
        dataValidateParams.setDateRangeFields(allDateRangeControls);
        dataValidateParams.setTimeRangeFields(allTimeRangeControls);
        dataValidateParams.setMarksMap(marks);

        BeforeInitValidatorEventArgs beforeInitValidatorEventArgs =
            new BeforeInitValidatorEventArgs(importStarter.getImportContext());
        // Plugins return custom handlers and the data rule switch through the event args, which
        // are read only after the event has fired.
        HREntryImpPluginEngine.fireImptPluginEvent(importStarter, "beforeInitValidator",
            beforeInitValidatorEventArgs);
        customValidateHandlers = beforeInitValidatorEventArgs.getAbstractValidateHandler();
        isEnableDataRuleValidator = beforeInitValidatorEventArgs.isEnableDataRuleValidator();
    }

    /**
     * Runs every validator slot in ascending getOrder. Each slot has at most one built-in handler,
     * created fresh by reflection, plus any custom handlers the plugins registered for that slot.
     */
    protected void handleBatchData(List<ImportBillData> billDataList)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // 按校验器顺序依次校验数据准确性
        List<EntryValidatorEnum> validatorSlots = Lists.newArrayList(EntryValidatorEnum.values());
        validatorSlots.sort(Comparator.comparing(EntryValidatorEnum::getOrder));
        for (EntryValidatorEnum validator : validatorSlots) {
            AbstractEntryValidateHandler validateHandler = null;
            List<AbstractEntryValidateHandler> handlers = new LinkedList<>();
            // No built-in handler is created when the slot has a blank class name, or when the
            // slot's order is 4 and the data rule validator is disabled. Custom handlers for such
            // a slot still run.
            if (!(StringUtils.isBlank(validator.getClassName())
                || (validator.getOrder() == 4 && !isEnableDataRuleValidator))) {
                Class<?> validatorClass = Class.forName(validator.getClassName());
                // Class.newInstance needs an accessible no-argument constructor; a new instance is
                // made for every slot in every batch.
                validateHandler = (AbstractEntryValidateHandler)validatorClass.newInstance();
            }
            if (customValidateHandlers != null && customValidateHandlers.get(validator) != null) {
                List<AbstractEntryValidateHandler> customHandlers =
                    new ArrayList<>(customValidateHandlers.get(validator));
                // If any custom handler for this slot is REPLACE or IGNORE, the built-in is
                // dropped. Otherwise the built-in runs first, followed by the custom handlers in
                // the declaration order of their role.
                boolean replacesBuiltIn = customHandlers.stream()
                    .anyMatch(handler -> handler.getValidatorOrderEnum() == ValidatorOrderEnum.REPLACE
                        || handler.getValidatorOrderEnum() == ValidatorOrderEnum.IGNORE);
                if (!replacesBuiltIn && validateHandler != null) {
                    handlers.add(validateHandler);
                }
                customHandlers.sort(Comparator.comparing(AbstractEntryValidateHandler::getValidatorOrderEnum));
                handlers.addAll(customHandlers);
            } else if (validateHandler != null) {
                handlers.add(validateHandler);
            }

            // A stop is checked before each handler; returning from the lambda skips only that
            // handler, and each later handler checks again.
            handlers.forEach(handler -> {
                if (importStarter.isStoped()) {
                    return;
                }
                long start = System.currentTimeMillis();
                // Inner handlers receive this batch's params and always run, even when marked
                // IGNORE. Other handlers run unless their role is IGNORE, so an IGNORE handler
                // only removes the built-in.
                if (handler instanceof InnerEntryValidateHandler) {
                    ((InnerEntryValidateHandler)handler).setCustomParams(dataValidateParams);
                    handler.validate(billDataList, importStarter.getImportContext().getImportLog());
                }else if (handler.getValidatorOrderEnum() != ValidatorOrderEnum.IGNORE){
                        handler.validate(billDataList, importStarter.getImportContext().getImportLog());
                }
                // The time spent by each handler is logged under its simple class name.
                long elapsed = System.currentTimeMillis() - start;
                LOGGER.info(handler.getClass().getSimpleName() + "_validator_end.cost=" + elapsed);
            });
        }
    }
}
