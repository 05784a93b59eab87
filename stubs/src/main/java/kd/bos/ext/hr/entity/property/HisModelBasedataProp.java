// Part of the stand-in for the host platform (not the real host).
package kd.bos.ext.hr.entity.property;

import kd.bos.entity.property.BasedataProp;

/** A reference to history-model base data. */
public class HisModelBasedataProp extends BasedataProp {
}
