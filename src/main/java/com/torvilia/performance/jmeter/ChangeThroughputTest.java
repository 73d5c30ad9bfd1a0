/*
 * Keeps a JMeter property in step with a Redis string, so a Constant Throughput Timer that reads
 * that property can change its rate during a run. setupTest opens one Jedis connection and
 * authenticates if credentials are given. The first runTest hands that connection to a
 * DealThroughputValue thread, which polls the key every sleepMilliSeconds and copies its value
 * into the property named by throughputVarName. teardownTest stops that thread and closes the
 * connection, so calls must come in the order setup, runTest, teardown. runTest returns null
 * rather than a sample.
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
 * 配合Constant Throughput Timer组件使用，动态控制吞吐量
 */
public class ChangeThroughputTest implements JavaSamplerClient {
    @Override
    public void setupTest(JavaSamplerContext javaSamplerContext) {
        //参数
        is_print_log = Boolean.parseBoolean(javaSamplerContext.getParameter("is_print_log").trim().toLowerCase());
        redisHost = javaSamplerContext.getParameter("redisHost").trim();
        // getIntParameter parses the text as an int, so redisPort and sleepMilliSeconds need plain
        // numbers.
        redisPort = javaSamplerContext.getIntParameter("redisPort");
        redisUsername = javaSamplerContext.getParameter("redisUsername").trim();
        redisPassword = javaSamplerContext.getParameter("redisPassword").trim();
        throughputRedisKey = javaSamplerContext.getParameter("throughputRedisKey").trim();
        throughputVarName = javaSamplerContext.getParameter("throughputVarName").trim();
        // Pause between polls; with 2000, as in main, a changed Redis value reaches the property
        // within about two seconds plus the read time.
        sleepMilliSeconds = javaSamplerContext.getIntParameter("sleepMilliSeconds");
        //redis连接
        jedis = new Jedis(redisHost, redisPort);
        // Auth runs as the ACL user when both username and password are non-empty, with the
        // password alone when only it is set; blank values, as in the defaults, connect without
        // auth.
        if (redisUsername != null && !redisUsername.equals("") && redisPassword != null && !redisPassword.equals("")) {
            jedis.auth(redisUsername, redisPassword);
        } else if (redisPassword != null && !redisPassword.equals("")) {
            jedis.auth(redisPassword);
        }
    }

    /**
     * The first call starts the poller thread; later calls leave it running, so teardown stops the
     * only one.
     */
    @Override
    public SampleResult runTest(JavaSamplerContext javaSamplerContext) {
        if (dealThroughputValue == null) {
            // The poller gets this same Jedis connection, and from here only that thread sends
            // commands on it until teardown closes it.
            dealThroughputValue = new DealThroughputValue(jedis, throughputRedisKey, throughputVarName, sleepMilliSeconds, log, is_print_log);
            dealThroughputValue.start();
        }
        // This sampler produces no SampleResult.
        return null;
    }

    @Override
    public void teardownTest(JavaSamplerContext javaSamplerContext) {
        // The stop flag is set before the connection closes, so a sleeping poller ends without
        // polling the closed connection.
        dealThroughputValue.stop_thread();
        jedis.close();
    }

    @Override
    public Arguments getDefaultParameters() {
        final Arguments params = new Arguments();
        params.addArgument("is_print_log", "false");
        params.addArgument("redisHost", "127.0.0.1");
        params.addArgument("redisPort", "6379");
        // Empty username and password, as here, make setupTest skip both auth calls.
        params.addArgument("redisUsername", "");
        params.addArgument("redisPassword", "");
        params.addArgument("throughputRedisKey", "redis中存储吞吐量的key名，类型为string");
        params.addArgument("throughputVarName", "redis中的值取出后，存储到jmeter系统变量的名字");
        params.addArgument("sleepMilliSeconds", "多久取一次数据，单位为毫秒，建议5秒以上");
        // setupTest never reads description; it only carries usage text into the GUI.
        params.addArgument("description", "使用Constant Throughput Timer组件，动态控制吞吐量");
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
    //redis吞吐量数据key名称
    private String throughputRedisKey;
    //存储到jmeter系统变量的吞吐量变量名称
    private String throughputVarName;
    //多久取一次数据，单位为毫秒，建议5秒以上
    private int sleepMilliSeconds;
    //定时获取线程类
    private DealThroughputValue dealThroughputValue;

    /**
     * teardownTest is never called here and the poller is a non-daemon thread, so the process
     * keeps polling and logging every 2000 ms until stopped.
     */
    public static void main(String[] args) {
        Arguments params = new Arguments();
        params.addArgument("is_print_log", "true");
        params.addArgument("redisHost", "192.168.56.101");
        params.addArgument("redisPort", "6379");
        params.addArgument("redisUsername", "");
        params.addArgument("redisPassword", "");
        params.addArgument("throughputRedisKey", "throughput");
        params.addArgument("throughputVarName", "throughputaaa");
        params.addArgument("sleepMilliSeconds", "2000");
        JavaSamplerContext javaSamplerContext = new JavaSamplerContext(params);
        ChangeThroughputTest changeThroughputTest = new ChangeThroughputTest();
        changeThroughputTest.setupTest(javaSamplerContext);
        changeThroughputTest.runTest(javaSamplerContext);
    }
}
