package com.spring.boxes.lock.starter;

/**
 * 锁后业务逻辑
 *
 */
public interface LockAction<T> {

    /**
     * 锁后业务逻辑
     *
     * @return 返回值
     */
    T doInLock();
}
