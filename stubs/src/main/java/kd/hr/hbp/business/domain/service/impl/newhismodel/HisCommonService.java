// Part of the stand-in for the host platform (not the real host).
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Which history-model template (EnumEntityTpl number) an entity inherits; entities without one give null. */
public class HisCommonService {
    private static final HisCommonService INSTANCE = new HisCommonService();
    private final Map<String, String> relations = new ConcurrentHashMap<>();

    public static HisCommonService getInstance() {
        return INSTANCE;
    }

    public String entityInhRelation(String entityNumber) {
        return entityNumber == null ? null : relations.get(entityNumber);
    }
}
