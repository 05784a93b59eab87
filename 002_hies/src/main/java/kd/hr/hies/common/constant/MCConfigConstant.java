/*
 * Reads the worker thread limit from a system property on every call. A missing, non-numeric or
 * below-one value gives 4, so -Dhies.import.workerMaxThread=0 gives 4 and =8 gives 8.
 */
package kd.hr.hies.common.constant;

/**
 * 配置中心参数
 */
public final class MCConfigConstant {

    /**
     * 数据校验最大线程数的配置项（系统属性），未配置或非法时取默认值
     */
    private static final String WORKER_MAX_THREAD_KEY = "hies.import.workerMaxThread";

    private static final int DEFAULT_WORKER_MAX_THREAD = 4;

    private MCConfigConstant() {
    }

    public static int getWorkerMaxThread() {
        Integer configured = Integer.getInteger(WORKER_MAX_THREAD_KEY);
        return configured == null || configured < 1 ? DEFAULT_WORKER_MAX_THREAD : configured;
    }
}
