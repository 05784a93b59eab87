// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.control;

/** A control showing HTML. */
public class Html extends Control {
    private String conent;

    public void setConent(String conent) { this.conent = conent; }

    public String getConent() { return conent; }
}
