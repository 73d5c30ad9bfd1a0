package com.torvilia.performance.jmeter;

import org.apache.jmeter.util.JMeterUtils;
import org.slf4j.Logger;

import redis.clients.jedis.Jedis;

/**
 * 处理吞吐量数据的实际类
 */
class DealThroughputValue extends Thread {
    /**
     * Stop flag read by the polling loop and written from another thread, so it is volatile.
     */
    private volatile boolean is_need_to_stop = false;
    //redis连接
    private Jedis jedis;
    //redis吞吐量数据key名称
    private String throughputRedisKey;
    //存储到jmeter系统变量的吞吐量变量名称
    private String throughputVarName;
    //多久取一次数据，单位为毫秒
    private int sleepMilliSeconds;
    //日志
    private Logger log;
    private boolean is_print_log;

    public DealThroughputValue(Jedis jedis, String throughputRedisKey, String throughputVarName, int sleepMilliSeconds, Logger log, boolean is_print_log) {
        this.jedis = jedis;
        this.throughputRedisKey = throughputRedisKey;
        this.throughputVarName = throughputVarName;
        this.sleepMilliSeconds = sleepMilliSeconds;
        this.log = log;
        this.is_print_log = is_print_log;
    }

    /**
     * Copies one Redis string value into a JMeter property each interval, for a Constant
     * Throughput Timer to read.
     */
    @Override
    public void run() {
        // get returns null for a missing key; the property is then left as it is.
        while (!is_need_to_stop) {
            //获取值
            String throughputValue = jedis.get(throughputRedisKey);
            //设置系统参数
            if (throughputValue != null) {
                JMeterUtils.setProperty(throughputVarName,throughputValue);
            }
            //打印值
            if (is_print_log) {
                log.info("当前redis键" + throughputRedisKey + "的值为：" + throughputValue);
            }
            //睡眠等待
            try{
                // An interrupt is printed and the loop goes on; only stop_thread ends it.
                Thread.sleep(sleepMilliSeconds);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Only sets the flag; the thread exits after its current sleep ends.
     */
    public void stop_thread() {
        this.is_need_to_stop = true;
    }
}
