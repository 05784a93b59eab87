// Part of the stand-in for the host platform (not the real host).
package kd.bos.schedule.api;

import java.util.Map;

public interface MessageHandler {
    void onMessage(String taskId, Map<String, Object> message);
}
