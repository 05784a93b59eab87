// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class TabPageAp extends ContainerAp<TabPageAp> {
}
