// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.property;

/** Attachments: link rows to bd_attachment. */
public class AttachmentProp extends MulBasedataProp {
}
