package com.spring.boxes.lock.starter;

/**
 * 分布式锁
 *
 */
public interface LockTemplate {

    /**
     * 尝试获取锁，使用默认锁定时间
     *
     * @param lockKey
     *            key
     * @return 是否成功<br>
     *         true：获取锁成功<br>
     *         false：获取锁失败
     */
    boolean tryLock(String lockKey);

    /**
     * 尝试获取锁，使用默认锁定时间
     *
     * @param lockKey
     *            key
     * @param tryLockTime
     *            等待时间：获取不到锁时，等待指定的毫秒时间
     * @return 是否成功<br>
     *         true：获取锁成功<br>
     *         false：获取锁失败
     */
    boolean tryLock(String lockKey, long tryLockTime);

    /**
     * 尝试获取锁
     *
     * @param lockKey
     *            key
     * @param tryLockTime
     *            等待时间：获取不到锁时，等待指定的毫秒时间
     * @param lockExpiredTime
     *            锁对应key的过期时间
     * @return 是否成功<br>
     *         true：获取锁成功<br>
     *         false：获取锁失败
     */
    boolean tryLock(String lockKey, long tryLockTime, long lockExpiredTime);

    /**
     * 执行带锁的业务：
     *
     * @param lockKey
     *            锁定的key
     * @param lockAction
     * @return 是否执行成功：true表示成功，false表示失败
     */
    <T> LockResult<T> execute(String lockKey, LockAction<T> lockAction);

    /**
     * 执行带锁的业务：
     *
     * @param lockKey
     *            锁定的key
     * @param tryLockTime
     * @param lockAction
     * @return 是否执行成功：true表示成功，false表示失败
     */
    <T> LockResult<T> execute(String lockKey, long tryLockTime, LockAction<T> lockAction);

    /**
     * 执行带锁的业务：
     *
     * @param lockKey
     *            锁定的key
     * @param tryLockTime
     * @param lockExpiredTime
     * @param lockAction
     * @return 是否执行成功：true表示成功，false表示失败
     */
    <T> LockResult<T> execute(String lockKey, long tryLockTime, long lockExpiredTime, LockAction<T> lockAction);

    /**
     * 释放锁
     *
     * @param lockKey
     *            key
     */
    void unlock(String lockKey);

    /**
     * 判断是否被锁
     *
     * @param lockKey
     * @return
     */
    boolean isLocked(String lockKey);

    /**
     * 判断当前线程是否拥有锁
     *
     * @param lockKey
     * @return
     */
    boolean isHeldByCurrentThread(String lockKey);

}
