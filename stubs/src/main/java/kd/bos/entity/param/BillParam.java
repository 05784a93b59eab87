// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.param;

/** A form's bill parameters; only the overall part is kept. */
public class BillParam {
    private final OverallParam overallParam = new OverallParam();

    public OverallParam getOverallParam() { return overallParam; }

    /** Overall parameters of a form. */
    public static class OverallParam {
        private int maxReturnData = 100000;

        public int getMaxReturnData() { return maxReturnData; }
    }
}
