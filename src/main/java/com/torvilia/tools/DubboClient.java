/*
 * Calls Dubbo services by generic invocation, so the caller needs only the interface name, method
 * name and parameter types as strings. request turns a JSON array of type/data pairs into two
 * parallel arrays, gets a GenericService reference through getService, and returns the call's
 * result as JSON text. Every reference shares the application and registry configs made in the
 * constructor, along with protocol and group. References are kept in services, so each interface
 * and version pair is built once.
 */
package com.torvilia.tools;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.rpc.service.GenericService;

/**
 * dubbo泛化调用客户端，不需要接口的jar包
 */
public class DubboClient {
    //应用
    private ApplicationConfig application;
    //注册中心
    private RegistryConfig registry;
    private String protocol;
    private String group;
    //已建立的服务引用，键为接口名:版本
    private Map<String, GenericService> services = new HashMap<>();

    public DubboClient(String registryAddresses, String protocol, String group) {
        this.application = new ApplicationConfig("jmeter-dubbo-client");
        this.registry = new RegistryConfig(registryAddresses);
        this.protocol = protocol;
        this.group = group;
    }

    /**
     * params为数组，每个元素为{"type":参数类型全名,"data":参数值}，按参数顺序排列；返回结果的json文本
     */
    public String request(String interfaceClassName, String method, String params, String version) {
        //参数类型与参数值
        JSONArray paramArray = JSON.parseArray(params);
        // Both arrays are as long as the JSON array, so index i of types matches index i of
        // values; for [{"type":"java.lang.Long","data":55}] they become ["java.lang.Long"] and
        // [55].
        String[] types = new String[paramArray.size()];
        Object[] values = new Object[paramArray.size()];
        for (int i = 0; i < paramArray.size(); i++) {
            JSONObject param = paramArray.getJSONObject(i);
            types[i] = param.getString("type");
            values[i] = param.get("data");
        }
        //发送请求，失败时抛出异常
        Object result = getService(interfaceClassName, version).$invoke(method, types, values);
        return JSON.toJSONString(result);
    }

    /**
     * 同一接口和版本的引用只建立一次
     */
    private GenericService getService(String interfaceClassName, String version) {
        // With an empty version the key ends in a colon, as in "a.B:", which keeps it apart from
        // any versioned key for the same interface.
        String key = interfaceClassName + ":" + version;
        GenericService service = services.get(key);
        if (service == null) {
            ReferenceConfig<GenericService> reference = new ReferenceConfig<>();
            reference.setApplication(application);
            reference.setRegistry(registry);
            reference.setProtocol(protocol);
            reference.setGroup(group);
            reference.setInterface(interfaceClassName);
            reference.setGeneric("true");
            // version must not be null; an empty string leaves the reference without a version.
            if (!version.isEmpty()) {
                reference.setVersion(version);
            }
            // The reference is cached only after get() returns, so a get() that throws is tried
            // again on the next call.
            service = reference.get();
            services.put(key, service);
        }
        return service;
    }
}
