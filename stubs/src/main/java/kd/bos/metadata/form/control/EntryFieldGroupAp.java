// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

public class EntryFieldGroupAp extends ContainerAp<EntryFieldGroupAp> {
}
