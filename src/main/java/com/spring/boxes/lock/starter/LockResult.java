package com.spring.boxes.lock.starter;

import java.util.Optional;

/**
 * 业务返回结果
 *
 */
public interface LockResult<T> {

    /**
     * 是否执行成功
     *
     * @return 是否执行成功
     */
    boolean isSuccess();

    /**
     * 允许为空
     *
     * @return 返回值
     */
    Optional<T> getReturnValue();
}
