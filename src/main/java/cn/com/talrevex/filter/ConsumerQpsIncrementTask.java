/*
 * A Runnable that adds to one consumer's request counter, held in a shared Guava LoadingCache
 * keyed by consumer id. The cache creates a zero counter for ids it has not seen. A load failure
 * is printed and the task ends without throwing.
 */
package cn.com.talrevex.filter;

import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

final class ConsumerQpsIncrementTask implements Runnable {

    final LoadingCache consumerId2QpsCache;

    final long consumerId;

    ConsumerQpsIncrementTask(LoadingCache consumerId2QpsCache, long consumerId) {
        this.consumerId2QpsCache = consumerId2QpsCache;
        this.consumerId = consumerId;
    }

    public void run() {
        try {
            AtomicInteger qpsAtomic = (AtomicInteger) consumerId2QpsCache.get(this.consumerId);
            int qps = qpsAtomic.get();
            // The threshold is 5 × 15 = 75, compared with the value read before the increment. If
            // the read value is 76, this run adds two and leaves the counter at 78.
            int limit = 5 * QpsLimitProxy.USER_QPS_LIMIT;
            qpsAtomic.incrementAndGet();
            if (qps > limit) {
                qpsAtomic.incrementAndGet();
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

}
