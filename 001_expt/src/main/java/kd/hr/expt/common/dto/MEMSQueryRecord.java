/*
 * Shared holder of the two maps used to query child-entity rows after the main-entity batches;
 * both maps are returned directly and mutated by callers.
 */
package kd.hr.expt.common.dto;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * MEMS 模板引出时，在主实体各批次间共享：子实体 -> "子实体关联字段,主实体关联字段"，以及收集到的主实体关联值
 * （子实体 -> 值），主实体引出后据此查询各子实体的行。修改时以本对象加锁。
 */
public class MEMSQueryRecord {

    /**
     * Keeps child entities in the order they were registered.
     */
    private final Map<String, String> fieldMap = new LinkedHashMap<>(4);

    /**
     * A Set per child entity drops duplicate link values gathered across batches.
     */
    private final Map<String, Set<Object>> childRelateValues = new HashMap<>(4);

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public Map<String, Set<Object>> getChildRelateValues() {
        return childRelateValues;
    }
}
