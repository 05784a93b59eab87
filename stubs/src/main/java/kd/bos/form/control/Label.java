// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }
}
