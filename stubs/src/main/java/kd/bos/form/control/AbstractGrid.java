// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;

public abstract class AbstractGrid extends Control {
    private final List<CellStyle> cellStyles = new ArrayList<>();

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    /** The selection state of a grid. */
    public static class GridState {
        private boolean selectAllRows;

        public boolean isSelectAllRows() { return selectAllRows; }
    }
}
