/*
 * Runs the business and version F7 strategies and checks which hmt_job ids the filters they leave
 * behind still find. Each test builds its arguments through args, calls deal, then hands the same
 * arguments to found. The expected ids therefore hold only for the job rows in the test database.
 */
package kd.hr.hies.formplugin.hismodel.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;

/** The branches the F7 strategies rest on: bill import, a call that is not an import, base data not controlled. */
class HisModelF7DataStrategyTest {

    /**
     * Every call gets its own filter array: a number-in filter on J1 and J2, a current-version
     * filter, and a compound filter joining a not-null number with the current-version condition.
     */
    private static HisModelBeforeQueryRefBdEventArgs args(String baseData, boolean importInvoke) {
        HisModelBeforeQueryRefBdEventArgs eventArgs = new HisModelBeforeQueryRefBdEventArgs(null);
        eventArgs.setEntityId("bill");
        eventArgs.setFieldId("job");
        eventArgs.setBaseDataName(baseData);
        eventArgs.setImportInvoke(importInvoke);
        eventArgs.setFilters(new QFilter[] {new QFilter("number", "in", List.of("J1", "J2")), new QFilter("iscurrentversion", "=", "1"),
            new QFilter("number", "is not null").and(new QFilter("iscurrentversion", "=", "1"))});
        return eventArgs;
    }

    private static List<Long> found(HisModelBeforeQueryRefBdEventArgs eventArgs) {
        // Queries with the filters deal left on the arguments and sorts by id, so the asserted
        // lists compare in a fixed order.
        return QueryServiceHelper.query("hmt_job", "id", eventArgs.getFilters(), "id").stream().map(r -> r.getLong("id")).toList();
    }

    @Test
    void billImportMatchesTheVersionInForceOnEachBillsDate() {
        ImportBillData bill = new ImportBillData();
        JSONObject data = new JSONObject();
        // The bill's row sits under entity key bill and holds its date under bsed, the field name
        // passed as the strategies' second argument.
        data.put("bill", new JSONObject(Map.of("bsed", "2023-05-01")));
        bill.setData(data);
        // One source condition per requested number, both pointing at the same bill.
        List<Map<String, Object>> conditions = List.of(Map.of("data", bill, "val", Map.of("number", "J1")),
            Map.of("data", bill, "val", Map.of("number", "J2")));
        HisModelBeforeQueryRefBdEventArgs business = args("hmt_job", true);
        business.setBillDataList(List.of(bill));
        business.setSourceCondition(conditions);
        // deal answers false here, yet the filters it leaves find only id 1 of the two numbers.
        assertFalse(new HisModelBusinessF7DataStrategy(business, "bsed", true, false, null).deal());
        assertEquals(List.of(1L), found(business));
        // Fresh arguments for the second strategy, so it does not start from filters the first
        // deal may have changed.
        HisModelBeforeQueryRefBdEventArgs version = args("hmt_job", true);
        version.setBillDataList(List.of(bill));
        version.setSourceCondition(conditions);
        assertTrue(new HisModelVersionF7DataStrategy(version, "bsed", true, false, null).deal());
        assertEquals(List.of(11L), found(version));
    }

    @Test
    void callOutsideImportGetsMastersOrAllAvailableVersions() {
        HisModelBeforeQueryRefBdEventArgs business = args("hmt_job", false);
        // The three filters of args are replaced with the number filter alone.
        business.setFilters(new QFilter[] {new QFilter("number", "in", List.of("J1", "J2"))});
        new HisModelBusinessF7DataStrategy(business, "bsed", true, false, null).deal();
        assertEquals(List.of(1L, 2L), found(business));
        HisModelBeforeQueryRefBdEventArgs version = args("hmt_job", false);
        new HisModelVersionF7DataStrategy(version, "bsed", true, false, null).deal();
        assertEquals(List.of(11L, 12L), found(version));
    }

    @Test
    void baseDataNotControlledKeepsTheFilters() {
        HisModelBeforeQueryRefBdEventArgs business = args("hmt_free", false);
        // Taken as text before deal, so the later check sees any change to the array or to the
        // filters it holds.
        String before = Arrays.toString(business.getFilters());
        assertFalse(new HisModelBusinessF7DataStrategy(business, "bsed", true, false, null).deal());
        assertEquals(before, Arrays.toString(business.getFilters()));
    }
}
