/*
 * Lets a run switch individual requests on or off through Redis. The description says each field
 * of one hash is an interface name whose value is 0 to run it and -1 to skip it. setupTest opens
 * and authenticates one Jedis connection. The first runTest starts a DealInterfaceInfos thread
 * that copies the hash into JMeter properties every sleepMilliSeconds, where a Switch Controller
 * can read them. teardownTest stops the thread and closes the connection, so the calls must run in
 * that order. runTest returns null instead of a sample.
 */
package com.torvilia.performance.jmeter;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerClient;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
 * 通过switch controller组件，控制接口是否执行，需把接口信息存储在redis中
 */
public class DisableInterfaceRequestTest implements JavaSamplerClient {
    @Override
    public void setupTest(JavaSamplerContext javaSamplerContext) {
        //参数
        is_print_log = Boolean.parseBoolean(javaSamplerContext.getParameter("is_print_log").trim().toLowerCase());
        redisHost = javaSamplerContext.getParameter("redisHost").trim();
        redisPort = javaSamplerContext.getIntParameter("redisPort");
        redisUsername = javaSamplerContext.getParameter("redisUsername").trim();
        redisPassword = javaSamplerContext.getParameter("redisPassword").trim();
        interfaceInfoRedisKey = javaSamplerContext.getParameter("interfaceInfoRedisKey").trim();
        // Pause between hash reads; 2000, as in main, means a flag changed in Redis reaches its
        // property within about two seconds.
        sleepMilliSeconds = javaSamplerContext.getIntParameter("sleepMilliSeconds");
        //redis连接
        jedis = new Jedis(redisHost, redisPort);
        // Auth runs as the ACL user when both username and password are non-empty, with the
        // password alone when only it is set.
        if (redisUsername != null && !redisUsername.equals("") && redisPassword != null && !redisPassword.equals("")) {
            jedis.auth(redisUsername, redisPassword);
        } else if (redisPassword != null && !redisPassword.equals("")) {
            jedis.auth(redisPassword);
        }
    }

    /**
     * The first call starts the poller; later calls leave it running, so the connection has one
     * user and teardown stops it.
     */
    @Override
    public SampleResult runTest(JavaSamplerContext javaSamplerContext) {
        if (dealInterfaceInfos == null) {
            // The thread shares this connection, so from here only it sends commands on jedis
            // until teardown.
            dealInterfaceInfos = new DealInterfaceInfos(jedis, interfaceInfoRedisKey, sleepMilliSeconds, log, is_print_log);
            dealInterfaceInfos.start();
        }
        return null;
    }

    @Override
    public void teardownTest(JavaSamplerContext javaSamplerContext) {
        // The stop flag is set before the connection closes, so a sleeping poller ends without
        // polling the closed connection.
        dealInterfaceInfos.stop_thread();
        jedis.close();
    }

    @Override
    public Arguments getDefaultParameters() {
        final Arguments params = new Arguments();
        params.addArgument("is_print_log", "false");
        params.addArgument("redisHost", "127.0.0.1");
        params.addArgument("redisPort", "6379");
        params.addArgument("redisUsername", "");
        params.addArgument("redisPassword", "");
        // The key must hold a hash, since the poller reads it with hgetAll.
        params.addArgument("interfaceInfoRedisKey", "redis中存储所有是否被执行的接口信息，类型为hash");
        params.addArgument("sleepMilliSeconds", "多久取一次数据，单位为毫秒，建议5秒以上");
        // setupTest never reads description; it only shows usage text.
        params.addArgument("description", "使用switch controller组件，且组件下只有一个请求子组件，接口信息使用redis的一个hash类型key存储，接口名为该key中field名，value为0代表执行，为-1代表不执行");
        return params;
    }

    //日志组件
    private static final Logger log = LoggerFactory.getLogger(JavaSamplerClient.class);
    //是否打印日志，属于自定义变量
    private boolean is_print_log;
    //redis连接
    private Jedis jedis;
    /**
     * Used only in setupTest, to open and authenticate the connection.
     */
    private String redisHost;
    private int redisPort;
    private String redisUsername;
    private String redisPassword;
    //存储所有接口是否被执行的redis键，类型为Map
    private String interfaceInfoRedisKey;
    //多久取一次数据，单位为毫秒，建议5秒以上
    private int sleepMilliSeconds;
    //定时获取线程类
    private DealInterfaceInfos dealInterfaceInfos;

    /**
     * teardownTest is never called here and the poller is a non-daemon thread, so the process
     * keeps polling every 2000 ms until stopped.
     */
    public static void main(String[] args) {
        Arguments params = new Arguments();
        params.addArgument("is_print_log", "true");
        params.addArgument("redisHost", "192.168.56.101");
        params.addArgument("redisPort", "6379");
        params.addArgument("redisUsername", "");
        params.addArgument("redisPassword", "");
        params.addArgument("interfaceInfoRedisKey", "");
        params.addArgument("sleepMilliSeconds", "2000");
        JavaSamplerContext javaSamplerContext = new JavaSamplerContext(params);
        DisableInterfaceRequestTest disableInterfaceRequestTest = new DisableInterfaceRequestTest();
        disableInterfaceRequestTest.setupTest(javaSamplerContext);
        disableInterfaceRequestTest.runTest(javaSamplerContext);
    }
}
