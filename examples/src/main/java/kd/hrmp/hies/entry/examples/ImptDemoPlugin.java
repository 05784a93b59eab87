package kd.hrmp.hies.entry.examples;

import java.util.List;
import java.util.stream.Collectors;

import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

/** A customer's import plug-in: drops the bills without a bill number before validation, and fails after it. */
public class ImptDemoPlugin implements HRImportPlugin {
    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        List<kd.hr.impt.common.dto.ImportBillData> kept = args.getBillDatas().stream()
            .filter(b -> b.getData().getJSONObject(Host.BILL).getString("billno") != null).collect(Collectors.toList());
        args.setBillDatas(kept);
    }

    @Override
    public void afterValidate(AfterValidateEventArgs args) {
        throw new IllegalStateException("插件故障");
    }
}
