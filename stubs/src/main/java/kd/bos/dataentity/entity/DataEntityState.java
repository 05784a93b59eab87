// Part of the stand-in for the host platform (not the real host).
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;
    private boolean bizChanged;
    private long[] bizChangeFlags = new long[0];

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    public void setBizChangeFlags(long[] flags) {
        this.bizChangeFlags = flags == null ? new long[0] : flags;
    }
}
