/*
 * Mutable LockResult that execute fills in step by step; a new instance starts with success false
 * and no value.
 */
package com.spring.boxes.lock.starter.support;

import com.spring.boxes.lock.starter.LockResult;

import java.util.Optional;

/**
 * @description True: 获取锁成功<br>false: 获取锁失败
 *
 */
public class SimpleLockResult<T> implements LockResult<T> {

    private boolean success;
    private T returnValue;

    public SimpleLockResult() {

    }

    public SimpleLockResult(boolean success, T returnValue) {
        this.success = success;
        this.returnValue = returnValue;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setReturnValue(T returnValue) {
        this.returnValue = returnValue;
    }

    @Override
    public boolean isSuccess() {

        return this.success;
    }

    @Override
    public Optional<T> getReturnValue() {

        // A null value, from a failed lock or an action returning null, comes back as an empty
        // Optional.
        return Optional.ofNullable(returnValue);
    }

}
