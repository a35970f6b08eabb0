/*
 * Supplies the default times and the locked-execution flow on top of the three-argument tryLock
 * and unlock that subclasses implement. The shorter overloads fill in 30 seconds of waiting and 30
 * minutes of expiry, so execute(key, action) becomes execute(key, 30000, 1800000, action).
 */
package com.spring.boxes.lock.starter.support;

import com.spring.boxes.lock.starter.LockAction;
import com.spring.boxes.lock.starter.LockResult;
import com.spring.boxes.lock.starter.LockTemplate;

import java.util.concurrent.TimeUnit;

public abstract class AbstractLockTemplate implements LockTemplate {

    /**
     * Default wait for acquiring a lock: 30 seconds, which is 30,000 ms.
     */
    final public static long _30_SECONDS = TimeUnit.SECONDS.toMillis(30);
    /**
     * Default lock expiry: 30 minutes, which is 1,800,000 ms.
     */
    final public static long _30_MINUTES = TimeUnit.MINUTES.toMillis(30);

    /**
     * 尝试获取锁，使用默认锁定时间
     *
     * @param lockKey
     *            key
     * @return 是否成功<br>
     *         true：获取锁成功<br>
     *         false：获取锁失败
     */
    @Override
    public boolean tryLock(String lockKey) {

        return tryLock(lockKey, _30_SECONDS, _30_MINUTES);

    }

    @Override
    public boolean tryLock(String lockKey, long tryLockTime) {

        return tryLock(lockKey, tryLockTime, _30_MINUTES);

    }

    @Override
    public <T> LockResult<T> execute(String lockKey, LockAction<T> lockAction) {

        return execute(lockKey, _30_SECONDS, _30_MINUTES, lockAction);

    }

    @Override
    public <T> LockResult<T> execute(String lockKey, long tryLockTime, LockAction<T> lockAction) {

        return execute(lockKey, tryLockTime, _30_MINUTES, lockAction);

    }

    @Override
    public <T> LockResult<T> execute(String lockKey, long tryLockTime, long lockExpiredTime, LockAction<T> lockAction) {
        SimpleLockResult<T> lockResult = new SimpleLockResult<>();
        try {
            // If tryLock throws, success is still false, so the finally block skips unlock and the
            // exception propagates.
            boolean success = tryLock(lockKey, tryLockTime, lockExpiredTime);
            lockResult.setSuccess(success);

            if (!lockResult.isSuccess()) {
                // A lock that could not be taken yields success false with an empty return value,
                // and the action is not run.
                return lockResult;
            }

            T returnValue = null;
            try {
                returnValue = lockAction.doInLock();
            } catch (Throwable e) {
                String error = String.format("DO LOCK ACTION FAILED: key=%s||tryLockTime=%s||lockExpiredTime=%s",
                        lockKey, tryLockTime, lockExpiredTime);
                // The action's failure is wrapped with the key and both times; the finally block
                // still releases the lock first.
                throw new IllegalStateException(error, e);
            }

            lockResult.setReturnValue(returnValue);

            return lockResult;
        } finally {
            // Unlock only after a successful acquire, so execute never releases a key it did not
            // take.
            if (lockResult.isSuccess()) {
                unlock(lockKey);
            }
        }

    }

}
