// Part of the stand-in for the host platform (not the real host).
package kd.bos.form;

/** Kinds of a confirm box. */
public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
