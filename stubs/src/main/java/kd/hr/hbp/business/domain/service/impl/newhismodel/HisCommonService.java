// Part of the stand-in for the host platform (not the real host).
package kd.hr.hbp.business.domain.service.impl.newhismodel;

/** Which history-model template (EnumEntityTpl number) an entity inherits. */
public class HisCommonService {
    private static final HisCommonService INSTANCE = new HisCommonService();

    public static HisCommonService getInstance() {
        return INSTANCE;
    }

    /** Plain: the stand-in's entities inherit no history-model template, so this is null for every entity. */
    public String entityInhRelation(String entityNumber) {
        return null;
    }
}
