/*
 * A JMeter Java sampler that calls one Dubbo service method per sample through DubboClient and
 * records the call's timing, request and JSON response. setupTest must run first: it reads the
 * registry, protocol and group once and builds the single DubboClient that every runTest on this
 * instance reuses. Each runTest reads the interface, method, params and version afresh. It then
 * times the request and fills the SampleResult with either the response or the exception text.
 * main performs the same setup and one sample without JMeter.
 */
package com.torvilia.performance;

import com.torvilia.tools.DubboClient;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerClient;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DubboTest implements JavaSamplerClient {

    private static final Logger log = LoggerFactory.getLogger(JavaSamplerClient.class);
    /**
     * When true, setupTest and each runTest print parameters and the response to standard output
     * rather than to the logger.
     */
    private boolean is_print_log;
    /**
     * Built once in setupTest and reused by every runTest call, so runTest depends on setupTest
     * having run.
     */
    private DubboClient dubboClient;
    private String registryAddresses;
    private String protocol;
    private String group;

    @Override
    public void setupTest(JavaSamplerContext javaSamplerContext) {
        //参数
        is_print_log = Boolean.parseBoolean(javaSamplerContext.getParameter("is_print_log").trim().toLowerCase());
        // Each getParameter result is trimmed directly, so every parameter listed in
        // getDefaultParameters has to be present.
        registryAddresses = javaSamplerContext.getParameter("registryAddresses").trim();
        protocol = javaSamplerContext.getParameter("protocol").trim();
        group = javaSamplerContext.getParameter("group").trim();
        //dubbo客户端
        dubboClient = new DubboClient(registryAddresses, protocol, group);
        if (is_print_log) {
            System.out.println("registries:" + registryAddresses);
            System.out.println("protocol:" + protocol);
        }
    }

    @Override
    public SampleResult runTest(JavaSamplerContext javaSamplerContext) {
        final SampleResult sampleResult = new SampleResult();
        // The timer starts before the per-sample parameters are read and printed, so that work
        // counts in the elapsed time too.
        sampleResult.sampleStart();

        //请求参数
        String requestInterfaceClassName = javaSamplerContext.getParameter("requestInterfaceClassName").trim();
        // strip also removes Unicode whitespace such as U+3000, which trim keeps; the interface
        // name above uses trim.
        String requestMethod = javaSamplerContext.getParameter("requestMethod").strip();
        String params = javaSamplerContext.getParameter("params").strip();
        String version = javaSamplerContext.getParameter("version").strip();
        if (is_print_log) {
            System.out.println("requestInterfaceClassName:" + requestInterfaceClassName);
            System.out.println("requestMethod:" + requestMethod);
            System.out.println("params:" + params);
            System.out.println("version:" + version);
        }

        // finally ends the timer even when request throws, so elapsed time is always recorded; a
        // failed call gives a failed sample with the exception as its message.
        try {
            //发送请求
            String jsonResult = dubboClient.request(requestInterfaceClassName, requestMethod, params, version);

            // Success is set only after request returns; an exception from it goes to catch below.
            sampleResult.setSuccessful(true);

            //设置请求参数
            sampleResult.setSamplerData(params);
            // Sent bytes are the byte length of the params text, not of what the Dubbo call puts
            // on the wire.
            sampleResult.setSentBytes(params.getBytes().length);
            sampleResult.setRequestHeaders(params);

            //收集返回报文
            sampleResult.setDataType(SampleResult.TEXT);
            //返回报文内容
            sampleResult.setBodySize(Long.valueOf(jsonResult.getBytes().length));
            // The JSON is kept as UTF-8 bytes for the response body, and the response message
            // holds the same text.
            sampleResult.setResponseData(jsonResult, "UTF-8");
            sampleResult.setResponseMessage(jsonResult);

            if (is_print_log) {
                System.out.println("response:" + jsonResult);
            }
        } catch (Exception e) {
            //请求失败
            sampleResult.setSuccessful(false);
            // toString gives the exception class name plus its message; no response data is set,
            // so the body stays empty.
            sampleResult.setResponseMessage(e.toString());
        } finally {
            sampleResult.sampleEnd();
        }
        // Reached on both paths, so a failed call still returns a sample rather than throwing.
        return sampleResult;
    }

    @Override
    public void teardownTest(JavaSamplerContext javaSamplerContext) {
    }

    @Override
    public Arguments getDefaultParameters() {
        // Each name here must match a getParameter key read in setupTest or runTest; JMeter shows
        // them as the sampler's editable fields.
        final Arguments params = new Arguments();
        params.addArgument("is_print_log", "false");
        params.addArgument("registryAddresses", "zookeeper://zookeeper.example:2181");
        params.addArgument("protocol", "dubbo");
        params.addArgument("group", "test");
        params.addArgument("requestInterfaceClassName", "请求接口类名,需完整包路径");
        params.addArgument("requestMethod", "请求方法");
        params.addArgument("params", "所有参数放在一个数组内,格式见说明文档");
        params.addArgument("version", "接口版本，无则放空");
        return params;
    }

    /**
     * Runs one sample outside JMeter, with no version.
     */
    public static void main(String[] args) {
        Arguments params = new Arguments();
        params.addArgument("is_print_log", "false");
        params.addArgument("registryAddresses", "zookeeper://zookeeper.example:2181");
        params.addArgument("protocol", "dubbo");
        params.addArgument("group", "test");
        params.addArgument("requestInterfaceClassName", "com.ztjy.fileserverfacade.facade.dir.DirFacade");
        params.addArgument("requestMethod", "listSubDir");
        // A JSON array with one object per argument, each naming its Java type and its data; here
        // that is a single Long of 55.
        params.addArgument("params", "[{\"type\":\"java.lang.Long\",\"data\":55}]");
        params.addArgument("version", "");
        JavaSamplerContext javaSamplerContext = new JavaSamplerContext(params);

        DubboTest dubboTest = new DubboTest();
        // setupTest must come before runTest; the returned sample is not inspected, and with
        // is_print_log false this class prints nothing for the call.
        dubboTest.setupTest(javaSamplerContext);
        dubboTest.runTest(javaSamplerContext);
    }
}
