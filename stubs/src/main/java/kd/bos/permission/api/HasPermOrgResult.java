// Part of the stand-in for the host platform (not the real host).
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean allOrgs;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgs, List<Long> hasPermOrgs) {
        this.allOrgs = allOrgs;
        this.hasPermOrgs = new ArrayList<>(hasPermOrgs);
    }

    public boolean hasAllOrgPerm() {
        return allOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
