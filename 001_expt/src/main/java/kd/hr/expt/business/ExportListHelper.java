/*
 * Collects the primary keys of the bills to export from the list form that opened the export,
 * using state taken from the ExportStart's ExportContext at construction. In Filter mode it
 * rebuilds the list's own filters and sort through the platform QueryBuilder. User export plugins
 * can then adjust those filters and that sort in a beforeQueryPrimaryKeys event before every
 * matching key is queried. In Select mode with the Tpl model it takes the grid's selected rows
 * instead. A second entry point ignores the list and uses only what the plugin event supplies.
 */
package kd.hr.expt.business;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.ParameterHelper;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.param.BillParam;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListViewPluginProxy;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

import org.apache.commons.lang3.StringUtils;

/**
 * 功能描述：导出单据列表辅助类
 *
 */

public class ExportListHelper {
    /**
     * List control whose filter parameter, list fields and selected rows drive the key collection.
     */
    private final BillList billList;
    // 打开导出列表的modal
    private final IFormView parentView;
    private final String mainFormId;
    private ExportStart exportStart;
    private ExportContext exportContext;

    /**
     * 功能描述：导出列表
     */
    public ExportListHelper(ExportStart exportStart) {
        this.exportStart = exportStart;
        this.exportContext = exportStart.getExportContext();
        this.billList = exportContext.getBillList();
        this.parentView = exportContext.getFormView();
        this.mainFormId = exportContext.getMainFormId();
    }

    /**
     * 功能描述：获取所有单据id
     */
    public List<Object> getAllPkIds() {

        // Stays empty when the export type and model match neither branch, so the caller then gets
        // an empty list.
        List<Object> allPkIds = new LinkedList<>();
        // 获取单据所有id 使用bos方法获取真实数据
        if ("Filter".equalsIgnoreCase(exportContext.getExportType())) {
            // 获取过滤后的所有主键集合
            FilterContainer filterContainer = parentView.getControl("filtercontainerap");
            if (filterContainer != null) {
                filterContainer.refresh();
            }
            // The cast assumes the parent view is a list view; the key flag and list fields set
            // here configure the provider handed to the builder.
            IListModel listModel = ((IListView) parentView).getListModel();
            listModel.setNeedKeyFields(true);
            listModel.setListFields(this.billList.getListFields());
            IListDataProvider provider = listModel.getProvider();

            // 获取当前过滤参数
            FilterParameter filterParameter = this.billList.generalFilterParameter();
            //使用构造器重新拼装QueryBuilder查询逻辑，确保同单据列表查询逻辑，包括平台自带排序
            QueryBuilder qb = QueryBuilderFactory.createQueryBuilder(provider, 0, 1, provider.isCustomListDataProvider());
            qb.setFilters(filterParameter.getQFilters().toArray(new QFilter[0]));
            // The builder's sort is replaced only when the filter parameter carries a non-blank
            // one; otherwise the list's default sort is kept.
            if (StringUtils.isNotBlank(filterParameter.getOrderBy())) {
                qb.setOrderBys(filterParameter.getOrderBy());
            }

            BeforeQueryPrimaryKeysEventArgs args = new BeforeQueryPrimaryKeysEventArgs(exportContext);
            args.setOrderby(qb.getOrderBys());
            args.setqFilters(qb.getFilters());
            //此处填充beforeQueryPrimaryKeys的参数基于qb构造的查询参数
            UserExportPluginEngine.fireUserPluginEvent(exportStart, "beforeQueryPrimaryKeys", args);
            // Plugins may have replaced the filters or sort on args, so the query reads them back
            // from args rather than from qb.
            allPkIds = QueryServiceHelper.queryPrimaryKeys(exportContext.getMainFormId(), args.getqFilters(), args.getOrderby(), -1);
        } else if ("Select".equalsIgnoreCase(exportContext.getExportType())
                && "Tpl".equalsIgnoreCase(exportContext.getExportModle())) {
            // 自定义模板导出 直接取选中行
            Object[] selectIds = this.billList.getSelectedRows().getPrimaryKeyValues();
            allPkIds = Arrays.asList(selectIds);
        }
        // Duplicates are dropped in first-seen order, e.g. keys [3, 1, 3] become [3, 1], and the
        // result is a new list even for the fixed-size Arrays.asList input.
        return allPkIds.stream().distinct().collect(Collectors.toList());
    }

    /**
     * @description 不基于当前列表，由插件事件参数查询所有id
     * @return java.util.List<java.lang.Object>
     */
    @ExcludeFromJacocoGeneratedReport
    public List<Object> getAllPkIdsForNotCurrentList() {
        BeforeQueryPrimaryKeysEventArgs args = new BeforeQueryPrimaryKeysEventArgs(exportContext);
        UserExportPluginEngine.fireUserPluginEvent(exportStart, "beforeQueryPrimaryKeys", args);
        // Filters and sort come only from what args hold after the plugin event, not from any list
        // state.
        List<Object> allPkIds = QueryServiceHelper.queryPrimaryKeys(exportContext.getMainFormId(), args.getqFilters(), args.getOrderby(), -1);
        return allPkIds.stream().distinct().collect(Collectors.toList());
    }


    @ExcludeFromJacocoGeneratedReport
    public boolean isDefaultExportListAll() {
        // Returns false for a non-list show parameter, and a missing user option falls back to the
        // default of a new ListUserOption.
        FormShowParameter showParameter = parentView.getFormShowParameter();
        if (!(showParameter instanceof ListShowParameter)) {
            return false;
        }
        ListUserOption listOption = ((ListShowParameter) showParameter).getListUserOption();
        if (listOption == null) {
            listOption = new ListUserOption();
        }
        return listOption.isDefaultExportListAll();
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean checkIsExportAll() {

        AbstractGrid.GridState state = billList.getEntryState();
        // Export-all requires the grid's select-all state and selected rows reaching the smaller
        // of the bill count and the limit, e.g. limit 100000, 250 bills: 250 selected gives true,
        // 240 gives false.
        boolean isExportAll = state.isSelectAllRows();
        if (!isExportAll) {
            return false;
        }

        // 当选择全部时，需要判断是否账数或超过最大值
        int selectRowSize = billList.getSelectedRows().size();

        int sysParamListMaxLimit = getSysParamListMaxLimit();
        // 当记账数小于系统最大值
        int billDataCount = billList.queryBillDataCount();

        if (billDataCount < sysParamListMaxLimit) {
            return selectRowSize >= billDataCount;
        } else {
            return selectRowSize >= sysParamListMaxLimit;
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private BeforeQueryOfExportEvent fireBeforeQueryEvent(Set<String> selectFields, String  orderby, QFilter[] filters) {
        // Fields are joined with commas, e.g. id and billno give "id,billno"; list plugins only
        // see the event when the parent view is a ListView, otherwise it is returned unchanged.
        String selectFieldsStr = kd.bos.dataentity.utils.StringUtils.join(selectFields.toArray(), ",");
        BeforeQueryOfExportEvent e = new BeforeQueryOfExportEvent(parentView, selectFieldsStr, orderby, filters);
        AbstractListViewPluginProxy pluginProxy = (parentView instanceof ListView) ?
                (AbstractListViewPluginProxy) parentView.getService(FormViewPluginProxy.class) : null;
        if (pluginProxy == null) {
            return e;
        }

        pluginProxy.fireBeforeQueryOfExport(e);
        return e;
    }

    @ExcludeFromJacocoGeneratedReport
    private int getSysParamListMaxLimit() {
        // The bill's MaxReturnData is capped at 100000, which is also used when the bill has no
        // overall parameter; e.g. 50000 stays, 200000 becomes 100000.
        int maxReturnData = 100000;
        BillParam param = ParameterHelper.getBillParam(mainFormId);
        if (param == null || param.getOverallParam() == null) {
            return maxReturnData;
        }

        maxReturnData = param.getOverallParam().getMaxReturnData();
        if (maxReturnData > 100000) {
            maxReturnData = 100000;
        }

        return maxReturnData;
    }

}
