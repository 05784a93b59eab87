// Part of the stand-in for the host platform (not the real host).
package kd.hr.hbp.common.constants.newhismodel;

/** The history-model templates an entity can inherit from (see HisCommonService). */
public enum EnumEntityTpl {
    LINETIMESEQ_TPL("hrcs_linetimeseqtpl"), NONLINETIMESEQ_TPL("hrcs_nonlinetimeseqtpl");

    private final String number;

    EnumEntityTpl(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
