// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** The grid of an entry (its key is the entry key); keeps the selected rows and hidden operation items. */
public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];
    private final Map<String, List<String>> hiddenOperateItems = new LinkedHashMap<>();

    public int[] getSelectRows() { return selectRows.clone(); }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows) {
        selectRows(rows, rows.length > 0 ? rows[0] : -1);
    }

    /** Selects the rows and makes focusRow the entry's current row. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows == null ? new int[0] : rows.clone();
        if (view != null && focusRow >= 0 && focusRow < view.getModel().getEntryRowCount(key)) {
            view.getModel().setEntryCurrentRowIndex(key, focusRow);
        }
    }

    public void clearEntryState() { selectRows = new int[0]; }

    public EntryState getEntryState() { return new EntryState(selectRows); }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    public void hideOperateItems(String operationColumnKey, int row, List<String> items) {
        hiddenOperateItems.put(operationColumnKey + "#" + row, new ArrayList<>(items));
    }
}
