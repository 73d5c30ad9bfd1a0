/*
 * Tests two samplers that, as checked here, copy Redis values into JMeter properties from
 * background threads until teardownTest. A shared Jedis connection with no login seeds the keys
 * and sets up the ACL user and password rules. The samplers connect with the host, port and
 * credentials from redisArguments. awaitProperty gives each property about five seconds to reach
 * its value, and after teardown assertPollersEnd checks that every thread of the poller class has
 * stopped.
 */
package com.torvilia.performance.jmeter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.util.JMeterUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Needs Redis on 127.0.0.1:6379.
 */
class RedisPollersTest {
    private static Jedis redis;

    @BeforeAll
    static void loadPropertiesAndConnect() throws IOException {
        // JMeter loads its properties before any sampler runs
        File properties = File.createTempFile("jmeter", ".properties");
        properties.deleteOnExit();
        JMeterUtils.loadJMeterProperties(properties.getPath());
        // This connection is opened before the login test sets requirepass, and that test uses it
        // to create and remove its ACL user and password.
        redis = new Jedis("127.0.0.1", 6379);
    }

    @AfterAll
    static void disconnect() {
        redis.close();
    }

    private static Arguments redisArguments(String username, String password) {
        Arguments arguments = new Arguments();
        arguments.addArgument("is_print_log", "true");
        arguments.addArgument("redisHost", "127.0.0.1");
        arguments.addArgument("redisPort", "6379");
        arguments.addArgument("redisUsername", username);
        arguments.addArgument("redisPassword", password);
        arguments.addArgument("sleepMilliSeconds", "100");
        return arguments;
    }

    private static void awaitProperty(String name, String value) throws InterruptedException {
        // The loop makes at most 50 tries 100 ms apart, about 5 s in all, and leaves early once
        // the property matches.
        for (int i = 0; i < 50 && !value.equals(JMeterUtils.getProperty(name)); i++) {
            Thread.sleep(100);
        }
        // The value is checked again after the loop, so a timeout fails the test and reports the
        // last value seen.
        assertEquals(value, JMeterUtils.getProperty(name));
    }

    private static void assertPollersEnd(Class<? extends Thread> poller) throws InterruptedException {
        // Threads are found by class among all live threads, so any poller left over from an
        // earlier test in this JVM is also checked.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (poller.isInstance(thread)) {
                // Each poller gets up to 5 s to finish before it must be dead.
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    void throughputFollowsRedisUntilTeardown() throws InterruptedException {
        // The key is deleted first, so a value left by an earlier run can't satisfy awaitProperty.
        redis.del("test:throughput");
        Arguments arguments = redisArguments("", "");
        arguments.addArgument("throughputRedisKey", "test:throughput");
        arguments.addArgument("throughputVarName", "throughput");
        JavaSamplerContext context = new JavaSamplerContext(arguments);
        ChangeThroughputTest sampler = new ChangeThroughputTest();
        sampler.setupTest(context);
        // runTest is called twice, and assertPollersEnd later requires every thread of the poller
        // class to end.
        sampler.runTest(context);
        sampler.runTest(context);
        // polls of the missing key go by before it is set
        Thread.sleep(300);
        redis.set("test:throughput", "120");
        awaitProperty("throughput", "120");
        // A second value shows that the property follows later changes, not just the first read.
        redis.set("test:throughput", "60");
        awaitProperty("throughput", "60");

        sampler.teardownTest(context);
        assertPollersEnd(DealThroughputValue.class);
    }

    @Test
    void hashFieldsBecomeProperties() throws InterruptedException {
        redis.del("test:interfaces");
        // Each hash field is expected to become a property with the same name and value: a to 0
        // and b to -1.
        redis.hset("test:interfaces", Map.of("a", "0", "b", "-1"));
        Arguments arguments = redisArguments("", "");
        arguments.addArgument("interfaceInfoRedisKey", "test:interfaces");
        JavaSamplerContext context = new JavaSamplerContext(arguments);
        DisableInterfaceRequestTest sampler = new DisableInterfaceRequestTest();
        sampler.setupTest(context);
        sampler.runTest(context);
        sampler.runTest(context);
        awaitProperty("a", "0");
        awaitProperty("b", "-1");
        sampler.teardownTest(context);
        assertPollersEnd(DealInterfaceInfos.class);
    }

    @Test
    void loginAsAclUserOrWithPasswordOnly() throws InterruptedException {
        // User sampler, with password secret, may touch only keys under test:, which covers both
        // keys used here; reset clears any rules left from before.
        redis.aclSetUser("sampler", "reset", "on", ">secret", "~test:*", "+@all");
        redis.del("test:login");
        redis.hset("test:login", "c", "0");
        Arguments arguments = redisArguments("sampler", "secret");
        arguments.addArgument("interfaceInfoRedisKey", "test:login");
        JavaSamplerContext context = new JavaSamplerContext(arguments);
        DisableInterfaceRequestTest sampler = new DisableInterfaceRequestTest();
        try {
            sampler.setupTest(context);
            sampler.runTest(context);
            awaitProperty("c", "0");
            // This is checked before teardown, while the sampler's connection still shows in the
            // client list as user sampler.
            assertTrue(redis.clientList().contains("user=sampler"));
            sampler.teardownTest(context);

            // a password alone logs in as the default user
            redis.configSet("requirepass", "secret");
            // c is changed to -1 so the next awaitProperty proves a fresh read rather than the 0
            // left from above.
            redis.hset("test:login", "c", "-1");
            redis.set("test:login-throughput", "30");
            arguments = redisArguments("", "secret");
            arguments.addArgument("interfaceInfoRedisKey", "test:login");
            arguments.addArgument("throughputRedisKey", "test:login-throughput");
            arguments.addArgument("throughputVarName", "login-throughput");
            JavaSamplerContext passwordOnly = new JavaSamplerContext(arguments);
            ChangeThroughputTest throughput = new ChangeThroughputTest();
            throughput.setupTest(passwordOnly);
            throughput.runTest(passwordOnly);
            sampler = new DisableInterfaceRequestTest();
            sampler.setupTest(passwordOnly);
            sampler.runTest(passwordOnly);
            awaitProperty("login-throughput", "30");
            awaitProperty("c", "-1");
            throughput.teardownTest(passwordOnly);
            sampler.teardownTest(passwordOnly);
        } finally {
            // Clearing requirepass and dropping the user puts the server back for the other tests,
            // which log in with empty credentials.
            redis.configSet("requirepass", "");
            redis.aclDelUser("sampler");
        }
    }
}
