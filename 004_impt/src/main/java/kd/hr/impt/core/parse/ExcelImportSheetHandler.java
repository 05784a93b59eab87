package kd.hr.impt.core.parse;

/**
 * Sheet handler of an import parse: empty rows are skipped, and getRowHolder() tells the row
 * being read, so a subclass can stop reading after the rows it needs.
 */
public abstract class ExcelImportSheetHandler extends SheetHandler {

    @Override
    protected boolean isSkipEmptyRow() {
        return true;
    }
}
