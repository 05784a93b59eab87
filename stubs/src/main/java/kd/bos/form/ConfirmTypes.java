// Part of the stand-in for the host platform (not the real host).
package kd.bos.form;

/** Kinds of a confirm box (the project passes none, only the type is named). */
public enum ConfirmTypes {
}
