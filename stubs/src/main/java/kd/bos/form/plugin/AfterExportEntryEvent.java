// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.plugin;

import java.io.File;
import java.util.EventObject;

import kd.bos.entity.MainEntityType;

/** Sent after an entry export wrote its file; source is the exported entity type. */
public class AfterExportEntryEvent extends EventObject {
    private File file;

    public AfterExportEntryEvent(MainEntityType source) {
        super(source);
    }

    public void setFile(File file) { this.file = file; }
}
