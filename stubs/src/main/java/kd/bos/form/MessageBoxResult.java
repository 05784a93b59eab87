// Part of the stand-in for the host platform (not the real host).
package kd.bos.form;

public enum MessageBoxResult {
    None(0), Yes(6), No(7), OK(1), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() { return value; }
}
