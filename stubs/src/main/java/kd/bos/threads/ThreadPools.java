/* Stand-in for the host platform's ThreadPools: fixed pools cached by name. */
package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadPools {

    private static final Map<String, ThreadPool> POOLS = new ConcurrentHashMap<>();

    private ThreadPools() {
    }

    public static ThreadPool getOrCreateFixedThreadPool(String name, int size) {
        return POOLS.computeIfAbsent(name, n -> new ThreadPool(n, size));
    }
}
