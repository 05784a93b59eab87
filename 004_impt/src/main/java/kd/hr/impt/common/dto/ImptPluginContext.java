package kd.hr.impt.common.dto;

import java.io.Serializable;

/**
 * The part of the import state handed to beforeQueryRefBd plug-ins.
 */
public class ImptPluginContext implements Serializable {

    private static final long serialVersionUID = -6390331125493146307L;

    /**
     * Import type of the template: new, update, updateandnew or delete.
     */
    private String importtype;

    public String getImporttype() {
        return importtype;
    }

    public void setImporttype(String importtype) {
        this.importtype = importtype;
    }
}
