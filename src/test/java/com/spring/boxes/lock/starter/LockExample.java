/*
 * Connects a Redisson client and a started Curator client, runs one action through each lock
 * template on the key given as the first argument, and prints whether the lock was taken and what
 * the action returned. Both clients are closed in a finally block, so they are released even when
 * a run throws.
 */
package com.spring.boxes.lock.starter;

import com.spring.boxes.lock.starter.redisson.RedissonLockTemplate;
import com.spring.boxes.lock.starter.zookeeper.ZookeeperLockTemplate;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

/**
 * Example: runs execute on the key given as the first argument through both templates and prints
 * the results. Server addresses come from the system properties redis.address and
 * zookeeper.connect.
 */
public class LockExample {

    public static void main(String[] args) {
        Config config = new Config();
        config.useSingleServer().setAddress(System.getProperty("redis.address", "redis://127.0.0.1:6379"));
        RedissonClient redissonClient = Redisson.create(config);
        CuratorFramework curatorFramework = CuratorFrameworkFactory
                .newClient(System.getProperty("zookeeper.connect", "127.0.0.1:2181"), new RetryOneTime(100));
        // Curator must be started before any template uses it; unlike the tests, this does not
        // wait for the connection to be established.
        curatorFramework.start();
        try {
            // args[0] is not checked, so running with no argument throws
            // ArrayIndexOutOfBoundsException, and the finally block still closes both clients.
            print("Redis", new RedissonLockTemplate(redissonClient), args[0]);
            print("ZooKeeper", new ZookeeperLockTemplate(curatorFramework), args[0]);
        } finally {
            curatorFramework.close();
            redissonClient.shutdown();
        }
    }

    private static void print(String name, LockTemplate lockTemplate, String key) {
        // The value is present only when the lock was taken and the action returned non-null;
        // orElse(null) makes the output read "null" in every other case.
        LockResult<String> result = lockTemplate.execute(key, () -> "ran under the " + name + " lock");
        System.out.println(name + ": success=" + result.isSuccess() + ", value=" + result.getReturnValue().orElse(null));
    }

}
