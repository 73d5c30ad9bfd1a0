/*
 * A polling thread that copies every field of one Redis hash into JMeter properties of the same
 * names. Each round reads the whole hash with hgetAll, sets one property per field, then sleeps. A
 * missing key yields an empty map, and a field deleted from Redis keeps its last value as a
 * property. The loop ends only once stop_thread sets the flag.
 */
package com.torvilia.performance.jmeter;

import java.util.Iterator;
import java.util.Map;

import org.apache.jmeter.util.JMeterUtils;
import org.slf4j.Logger;

import redis.clients.jedis.Jedis;

/**
 * 处理接口信息的实际类
 */
class DealInterfaceInfos extends Thread {
    /**
     * Stop flag read by the polling loop and written from another thread, so it is volatile.
     */
    private volatile boolean is_need_to_stop = false;
    //redis连接
    private Jedis jedis;
    //存储接口信息的redis键名称
    private String interfaceInfoRedisKey;
    //多久取一次数据，单位为毫秒
    private int sleepMilliSeconds;
    //日志
    private Logger log;
    private boolean is_print_log;

    public DealInterfaceInfos (Jedis jedis, String interfaceInfoRedisKey, int sleepMilliSeconds, Logger log, boolean is_print_log) {
        this.jedis = jedis;
        this.interfaceInfoRedisKey = interfaceInfoRedisKey;
        this.sleepMilliSeconds = sleepMilliSeconds;
        this.log = log;
        this.is_print_log = is_print_log;
    }
    @Override
    public void run() {
        // The flag is checked once per round, so after stop_thread the thread can still finish its
        // current read and sleep.
        while (!is_need_to_stop) {
            Map<String,String> interfaceInfos = jedis.hgetAll(interfaceInfoRedisKey);
            Iterator<Map.Entry<String,String>> iterator = interfaceInfos.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String,String> entry = iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();
                //设置系统参数
                JMeterUtils.setProperty(key,value);
                //打印值
                if (is_print_log) {
                    log.info("当前redis键" + interfaceInfoRedisKey + "中的字段" + key +  "的值为：" + value);
                }
            }
            //睡眠等待
            try{
                // An interruption is caught and printed, and the loop goes on; only the flag stops
                // it.
                Thread.sleep(sleepMilliSeconds);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
    }
    public void stop_thread() {
        this.is_need_to_stop = true;
    }
}
