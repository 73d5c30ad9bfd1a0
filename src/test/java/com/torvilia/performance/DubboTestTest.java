/*
 * Tests the DubboTest sampler end to end against a DirFacade provider, which is started once on
 * the local ZooKeeper before all tests and stopped after them. Each test builds its
 * JavaSamplerContext with context, runs setupTest once and then runTest, and checks the sample's
 * success flag and response text.
 */
package com.torvilia.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ztjy.fileserverfacade.facade.dir.DirFacadeProvider;

import org.apache.dubbo.config.bootstrap.DubboBootstrap;
import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Needs ZooKeeper on 127.0.0.1:2181; the stand-in provider runs as its own Dubbo application.
 */
class DubboTestTest {
    private static DubboBootstrap provider;

    @BeforeAll
    static void startProvider() {
        // The provider exports in group test with no version, and the group and empty version
        // arguments below must match that.
        provider = DirFacadeProvider.start("zookeeper://127.0.0.1:2181");
    }

    @AfterAll
    static void stopProvider() {
        provider.stop();
    }

    private static JavaSamplerContext context(String method, String params, String version) {
        Arguments arguments = new Arguments();
        arguments.addArgument("is_print_log", "false");
        arguments.addArgument("registryAddresses", "zookeeper://127.0.0.1:2181");
        arguments.addArgument("protocol", "dubbo");
        arguments.addArgument("group", "test");
        arguments.addArgument("requestInterfaceClassName", "com.ztjy.fileserverfacade.facade.dir.DirFacade");
        arguments.addArgument("requestMethod", method);
        arguments.addArgument("params", params);
        arguments.addArgument("version", version);
        return new JavaSamplerContext(arguments);
    }

    @Test
    void listSubDirAnswersWithSubDirectories() {
        DubboTest sampler = new DubboTest();
        // In the provider's table, directory 55 has children 56 docs and 57 images, so both names
        // appear in the response.
        JavaSamplerContext withSubDirs = context("listSubDir", "[{\"type\":\"java.lang.Long\",\"data\":55}]", "");
        sampler.setupTest(withSubDirs);
        SampleResult result = sampler.runTest(withSubDirs);
        assertTrue(result.isSuccessful());
        assertTrue(result.getResponseDataAsString().contains("\"docs\""));
        assertTrue(result.getResponseDataAsString().contains("\"images\""));

        // The same sampler, set up once, takes a new context here. Directory 57 has no children,
        // so the empty list comes back as [].
        result = sampler.runTest(context("listSubDir", "[{\"type\":\"java.lang.Long\",\"data\":57}]", ""));
        assertEquals("[]", result.getResponseDataAsString());
    }

    @Test
    void failedCallGivesFailedSample() {
        DubboTest sampler = new DubboTest();
        JavaSamplerContext noSuchMethod = context("noSuchMethod", "[{\"type\":\"java.lang.Long\",\"data\":55}]", "");
        sampler.setupTest(noSuchMethod);
        assertFalse(sampler.runTest(noSuchMethod).isSuccessful());
        // Version 9.9.9 matches no provider, because the provider sets no version, so this call
        // fails too.
        assertFalse(sampler.runTest(context("listSubDir", "[{\"type\":\"java.lang.Long\",\"data\":55}]", "9.9.9")).isSuccessful());
    }
}
