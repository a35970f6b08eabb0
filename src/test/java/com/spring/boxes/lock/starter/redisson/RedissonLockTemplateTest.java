/*
 * Exercises RedissonLockTemplate against a live Redis server. One client and template are built
 * before all tests and shut down after them, while each test instance draws a fresh random key so
 * no test sees another's lock state. Cross-thread behaviour is probed through onOtherThread and
 * takenOnOtherThread, which the ZooKeeper test also imports. The tests cover per-thread ownership,
 * lease expiry, the default lease, and the success, refusal and failure paths of execute.
 */
package com.spring.boxes.lock.starter.redisson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.spring.boxes.lock.starter.LockResult;
import com.spring.boxes.lock.starter.LockTemplate;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

/**
 * Runs against the Redis server at the system property redis.address.
 */
public class RedissonLockTemplateTest {

    private static RedissonClient       redissonClient;
    private static RedissonLockTemplate template;
    /**
     * An instance field, so under JUnit's default per-method instance lifecycle every test gets
     * its own key.
     */
    private final String                key = "lock-test-" + UUID.randomUUID();

    @BeforeAll
    static void connect() {
        Config config = new Config();
        config.useSingleServer().setAddress(System.getProperty("redis.address", "redis://127.0.0.1:6379"));
        redissonClient = Redisson.create(config);
        template = new RedissonLockTemplate(redissonClient);
    }

    @AfterAll
    static void disconnect() {
        redissonClient.shutdown();
    }

    public static <T> T onOtherThread(Supplier<T> call) throws Exception {
        // The call runs on the common pool; the 10-second bound turns a hung call into a
        // TimeoutException instead of a stuck test.
        return CompletableFuture.supplyAsync(call).get(10, TimeUnit.SECONDS);
    }

    /**
     * Tries the key with a short wait on another thread and releases it there when taken.
     */
    public static boolean takenOnOtherThread(LockTemplate lockTemplate, String lockKey) throws Exception {
        return onOtherThread(() -> {
            // Unlocking when taken keeps the probe from leaving the key held by a pool thread
            // after the helper returns.
            boolean taken = lockTemplate.tryLock(lockKey, 50);
            if (taken) {
                lockTemplate.unlock(lockKey);
            }
            return taken;
        });
    }

    @Test
    void acquireQueryAndRelease() throws Exception {
        assertTrue(template.tryLock(key, 100));
        assertTrue(template.isLocked(key));
        assertTrue(template.isHeldByCurrentThread(key));
        assertFalse(takenOnOtherThread(template, key));
        assertFalse(onOtherThread(() -> template.isHeldByCurrentThread(key)));
        // An unlock from a thread that does not own the lock completes without throwing, and the
        // next assertion shows the owner still holds it.
        onOtherThread(() -> {
            template.unlock(key);
            return null;
        });
        assertTrue(template.isHeldByCurrentThread(key));

        template.unlock(key);
        assertFalse(template.isLocked(key));
        assertTrue(takenOnOtherThread(template, key));
    }

    @Test
    void lockExpiresByItself() throws Exception {
        // Wait 0 and lease 300; the test expects that lease to run out within the 1000 ms sleep,
        // freeing the key with no unlock.
        assertTrue(template.tryLock(key, 0, 300));
        assertTrue(template.isLocked(key));
        Thread.sleep(1000);
        assertFalse(template.isLocked(key));
    }

    @Test
    void defaultExpiryIsThirtyMinutes() {
        assertTrue(template.tryLock(key));
        // Read before unlocking, since the key has no time to live once released. The window of
        // more than 29 and at most 30 minutes allows for the time elapsed between acquiring and
        // reading.
        long remaining = redissonClient.getLock(key).remainTimeToLive();
        template.unlock(key);
        assertTrue(remaining > TimeUnit.MINUTES.toMillis(29) && remaining <= TimeUnit.MINUTES.toMillis(30));
    }

    @Test
    void executeRunsTheActionUnderTheLock() {
        // The action reports whether its own thread holds the lock, so getting "value" shows
        // execute runs it while the lock is held.
        LockResult<String> result = template.execute(key, () -> template.isHeldByCurrentThread(key) ? "value" : "unlocked");
        assertTrue(result.isSuccess());
        assertEquals(Optional.of("value"), result.getReturnValue());
        assertFalse(template.isLocked(key));

        // An action returning null still succeeds but yields an empty Optional.
        assertEquals(Optional.empty(), template.execute(key, () -> null).getReturnValue());
    }

    @Test
    void executeRefusesAHeldKeyAndWrapsAFailingAction() throws Exception {
        assertTrue(template.tryLock(key));
        AtomicBoolean ran = new AtomicBoolean();
        // Run on another thread because Redisson locks are reentrant, so the holding thread itself
        // would be granted the lock. Since ran stays false, the action is skipped when the lock is
        // not obtained within 50.
        LockResult<Boolean> refused = onOtherThread(() -> template.execute(key, 50, () -> ran.getAndSet(true)));
        template.unlock(key);
        assertFalse(refused.isSuccess());
        assertFalse(refused.getReturnValue().isPresent());
        assertFalse(ran.get());

        RuntimeException failure = new RuntimeException("action failed");
        // A runtime exception from the action comes back as an IllegalStateException whose message
        // starts with the key and whose cause is the original exception; the final assertion shows
        // the lock is released anyway.
        IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> template.execute(key, () -> {
            throw failure;
        }));
        assertTrue(thrown.getMessage().startsWith("DO LOCK ACTION FAILED: key=" + key));
        assertSame(failure, thrown.getCause());
        assertFalse(template.isLocked(key));
    }

}
