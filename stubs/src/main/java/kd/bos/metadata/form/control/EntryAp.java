// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

/** An entry grid; its items are the entry's field controls. */
public class EntryAp extends ContainerAp<EntryAp> {
}
