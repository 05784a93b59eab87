// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.control;

public class OperationColumn extends Control {
}
