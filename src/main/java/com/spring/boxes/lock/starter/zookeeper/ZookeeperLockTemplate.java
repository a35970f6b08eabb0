/*
 * Implements the lock template on ZooKeeper through Curator's InterProcessMutex. Every public
 * method turns the key into a node path under a fixed root, then fetches or creates the one cached
 * mutex for that path, so acquire, release and the ownership checks all act on the same instance.
 * Acquiring waits up to the given milliseconds; releasing goes through a retryer.
 */
package com.spring.boxes.lock.starter.zookeeper;

import com.github.rholder.retry.BlockStrategies;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.spring.boxes.lock.starter.support.AbstractLockTemplate;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;

@Slf4j
public class ZookeeperLockTemplate extends AbstractLockTemplate {

    public final static String                 DEFAULT_LOCK_ROOT_PATH = "/ROOT_DISTRIBUTE_LOCK/";
    private final CuratorFramework             curatorFramework;
    /**
     * One mutex per lock path: Curator keeps who holds the lock inside the mutex instance.
     */
    private final ConcurrentMap<String, InterProcessMutex> interProcessMutexes = new ConcurrentHashMap<>();
    /**
     * Tries the call at most twice, sleeping the thread 50 ms between attempts, and retries on any
     * exception.
     */
    private Retryer<Boolean>                   retry                  = RetryerBuilder.<Boolean> newBuilder()
            .retryIfException().withBlockStrategy(BlockStrategies.threadSleepStrategy())
            .withStopStrategy(StopStrategies.stopAfterAttempt(2))
            .withWaitStrategy(WaitStrategies.fixedWait(50, TimeUnit.MILLISECONDS)).build();

    public ZookeeperLockTemplate(final CuratorFramework curatorFramework) {
        this.curatorFramework = curatorFramework;
    }

    @Override
    public boolean tryLock(String key, long tryLockTime, long lockExpiredTime) {
        try {
            // acquire returns false when the wait elapses without the lock; the mutex is
            // reentrant, so the owning thread can acquire again.
            return toMutex(toLockKey(key)).acquire(tryLockTime, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void unlock(String lockKey) {
        try {
            // Each attempt releases the mutex that tryLock acquired on the same path.
            this.retry.call(() -> {
                // release throws if the current thread does not own the mutex, which leads to the
                // second attempt and then to the IllegalStateException below.
                toMutex(toLockKey(lockKey)).release();
                return true;
            });
        } catch (Exception e) {
            String error = String.format("UNLOCK FAILED: key=%s", lockKey);
            throw new IllegalStateException(error, e);
        }

    }

    @Override
    public boolean isLocked(final String lockKey) {
        // Reports only acquisitions made through this process's mutex, not locks held by other
        // processes.
        return toMutex(toLockKey(lockKey)).isAcquiredInThisProcess();
    }

    @Override
    public boolean isHeldByCurrentThread(final String lockKey) {
        return toMutex(toLockKey(lockKey)).isOwnedByCurrentThread();
    }

    protected String toLockKey(String key) {
        if (StringUtils.isBlank(key)) {
            // Blank or null keys are rejected before any node path is built.
            throw new NullPointerException("分布式锁Key为空");
        }
        // Surrounding whitespace is dropped, so " order-1 " maps to /ROOT_DISTRIBUTE_LOCK/order-1.
        return DEFAULT_LOCK_ROOT_PATH + StringUtils.trim(key);
    }

    private InterProcessMutex toMutex(String lockPath) {
        return this.interProcessMutexes.computeIfAbsent(lockPath, path -> new InterProcessMutex(this.curatorFramework, path));
    }

}
