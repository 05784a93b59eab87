// Part of the stand-in for the host platform (not the real host).
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
