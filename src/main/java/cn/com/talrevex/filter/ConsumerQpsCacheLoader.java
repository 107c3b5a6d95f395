/*
 * Supplies a fresh zero-valued counter for any consumer id missing from a Guava loading cache.
 */
package cn.com.talrevex.filter;

import com.google.common.cache.CacheLoader;

import java.util.concurrent.atomic.AtomicInteger;

final class ConsumerQpsCacheLoader extends CacheLoader<Long, AtomicInteger> {

    @Override
    public AtomicInteger load(Long key) throws Exception {
        return new AtomicInteger(0);
    }

}
