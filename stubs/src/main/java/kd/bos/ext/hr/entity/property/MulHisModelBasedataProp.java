// Part of the stand-in for the host platform (not the real host).
package kd.bos.ext.hr.entity.property;

import kd.bos.entity.property.MulBasedataProp;

public class MulHisModelBasedataProp extends MulBasedataProp {
}
