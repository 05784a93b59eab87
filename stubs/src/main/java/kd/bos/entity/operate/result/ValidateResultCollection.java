// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.operate.result;

import java.util.LinkedHashSet;
import java.util.Set;

public class ValidateResultCollection {
    private final Set<Object> errorPkIds = new LinkedHashSet<>();

    public Set<Object> getErrorPkIds() { return errorPkIds; }
}
