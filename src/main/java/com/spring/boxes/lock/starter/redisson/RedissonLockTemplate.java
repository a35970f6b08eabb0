/*
 * Implements the lock template on Redisson: each call looks up the RLock named by the key and
 * delegates to it, and the inherited execute methods and default times reach Redis through tryLock
 * and unlock here. Lock and unlock failures are rethrown as IllegalStateException carrying the
 * key.
 */
package com.spring.boxes.lock.starter.redisson;

import com.spring.boxes.lock.starter.support.AbstractLockTemplate;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;

@Slf4j
public class RedissonLockTemplate extends AbstractLockTemplate {

    private final RedissonClient redissonClient;

    public RedissonLockTemplate(final RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    @Override
    public boolean tryLock(String lockKey, long tryLockTime, long lockExpiredTime) {
        try {
            // The wait time and the lease time are both read as milliseconds; false means the wait
            // ran out without the lock.
            return redissonClient.getLock(lockKey).tryLock(tryLockTime, lockExpiredTime, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            String error =
                    String.format("LOCK FAILED: key=%s||tryLockTime=%s||lockExpiredTime=%s", lockKey, tryLockTime, lockExpiredTime);
            throw new IllegalStateException(error, e);
        }
    }

    @Override
    public void unlock(String lockKey) {
        try {
            RLock lock = redissonClient.getLock(lockKey);
            // Releasing only when this thread holds the lock makes a call from a thread that never
            // acquired it do nothing instead of failing.
            if (lock != null && lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        } catch (Throwable e) {
            String error = String.format("UNLOCK FAILED: key=%s", lockKey);
            throw new IllegalStateException(error, e);
        }

    }

    @Override
    public boolean isLocked(String lockName) {
        return this.redissonClient.getLock(lockName).isLocked();
    }

    @Override
    public boolean isHeldByCurrentThread(String lockName) {
        return this.redissonClient.getLock(lockName).isHeldByCurrentThread();
    }

}
