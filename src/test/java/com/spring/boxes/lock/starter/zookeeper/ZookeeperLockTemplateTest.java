/*
 * Runs acquire, release and execute checks against ZookeeperLockTemplate on a live ZooKeeper
 * server, reusing takenOnOtherThread from the Redisson test for probes from another thread. It
 * also checks how blank and padded keys are handled. A single Curator client is started and
 * awaited once for the class, and each test gets a fresh random key.
 */
package com.spring.boxes.lock.starter.zookeeper;

import static com.spring.boxes.lock.starter.redisson.RedissonLockTemplateTest.takenOnOtherThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.spring.boxes.lock.starter.LockResult;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the ZooKeeper server at the system property zookeeper.connect.
 */
class ZookeeperLockTemplateTest {

    private static CuratorFramework      curatorFramework;
    private static ZookeeperLockTemplate template;
    private final String                 key = "lock-test-" + UUID.randomUUID();

    @BeforeAll
    static void connect() throws InterruptedException {
        curatorFramework = CuratorFrameworkFactory
                .newClient(System.getProperty("zookeeper.connect", "127.0.0.1:2181"), new RetryOneTime(100));
        curatorFramework.start();
        // Waits up to 30 seconds for the session; if it is not connected by then, setup fails and
        // no test runs on a dead client.
        assertTrue(curatorFramework.blockUntilConnected(30, TimeUnit.SECONDS));
        template = new ZookeeperLockTemplate(curatorFramework);
    }

    @AfterAll
    static void disconnect() {
        curatorFramework.close();
    }

    @Test
    void acquireQueryAndRelease() throws Exception {
        assertTrue(template.tryLock(key, 100));
        assertTrue(template.isLocked(key));
        assertTrue(template.isHeldByCurrentThread(key));
        assertFalse(takenOnOtherThread(template, key));

        template.unlock(key);
        assertFalse(template.isLocked(key));
        assertTrue(takenOnOtherThread(template, key));
    }

    @Test
    void executeRunsTheActionAndReleases() {
        LockResult<String> result = template.execute(key, () -> "value");
        assertTrue(result.isSuccess());
        assertEquals(Optional.of("value"), result.getReturnValue());
        assertFalse(template.isLocked(key));
    }

    @Test
    void blankKeysAreRefusedAndKeysAreTrimmed() {
        // A whitespace-only key fails straight from isLocked with a NullPointerException carrying
        // exactly this message.
        assertEquals("分布式锁Key为空", assertThrows(NullPointerException.class, () -> template.isLocked(" ")).getMessage());
        // From tryLock the same empty-key check arrives wrapped, as a plain RuntimeException
        // (getClass rules out subclasses) whose cause is the NullPointerException.
        RuntimeException wrapped = assertThrows(RuntimeException.class, () -> template.tryLock("", 100));
        assertEquals(RuntimeException.class, wrapped.getClass());
        assertTrue(wrapped.getCause() instanceof NullPointerException);

        // Surrounding spaces are trimmed, so the padded key and the bare key name one lock: taking
        // the padded key makes isHeldByCurrentThread true for the bare key, and unlock on the bare
        // key releases it.
        assertTrue(template.tryLock(" " + key + " ", 100));
        assertTrue(template.isHeldByCurrentThread(key));
        template.unlock(key);
        // A leading space is trimmed as well, so this queries the same, now released, lock.
        assertFalse(template.isLocked(" " + key));
    }

}
