// Part of the stand-in for the host platform (not the real host).
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() { return value; }
}
