// Part of the stand-in for the host platform (not the real host).
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer
}
