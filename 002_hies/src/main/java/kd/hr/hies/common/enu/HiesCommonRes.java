package kd.hr.hies.common.enu;

/**
 * Resource ids of the "hrmp-hies-common" texts. The id is the constant's name.
 */
public enum HiesCommonRes {

    ServiceFactory_1;

    public String resId() {
        return name();
    }
}
