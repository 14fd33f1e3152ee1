/*
 * Decides, event by event, whether a RUM event is sent. It combines user, event and service-name
 * lists from the sampling config with one stored sampling decision. initialize loads the rate and
 * lists and then fixes that decision: it reuses the value in local storage while the rate is
 * unchanged and draws a new random one when the rate changes. isEventShouldBeSent checks the user
 * blacklist first, then the user, event and service-name whitelists, and otherwise returns the
 * stored decision.
 */
package com.obterex.sdk.rum;

import com.obterex.sdk.rum.events.RumBaseEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class RumSampler {
    private static final String LOG_TAG = RumSampler.class.getSimpleName();
    /**
     * The fraction of users kept, such as 0.25; the default of 1 keeps every user.
     */
    private double sampleRate = 1;
    /**
     * A null list means the config gave none, and its check is skipped.
     */
    private ArrayList<String> eventWhiteList = null;
    private ArrayList<String> serviceNameWhiteList = null;
    private ArrayList<String> userWhiteList = null;
    private ArrayList<String> userBlackList = null;

    /**
     * When true, events that match no whitelist are not sent.
     */
    private boolean isSampledOut = false;

    private static final String KEY_RUM_IS_SAMPLED_OUT = "rum_is_sampled_out";
    private static final String KEY_RUM_SAMPLE_RATE = "rum_sample_rate";

    private static final RumSampler instance = new RumSampler();

    public static RumSampler getInstance() {
        return RumSampler.instance;
    }

    /**
     * A missing array yields null, which isEventShouldBeSent treats as having no list.
     */
    private ArrayList<String>  convertJSONArrayToArrayList(JSONArray jsonArr) {
        if (jsonArr != null) {
            ArrayList<String> resultList = new ArrayList<>();
            for (int i = 0; i < jsonArr.length(); i++) {
                String item = jsonArr.optString(i);
                if (item != null) {
                    resultList.add(item);
                }
            }
            return resultList;
        }

        return null;
    }

    /**
     * 初始化采样器
     *
     * 在 ObterexRum.initialize 中初始化
     *
     * @param config 采样配置，可为 null
     */
    public void initialize(JSONObject config) throws Exception {

        if(config != null){
            //初始化采样率
            if (config.has("sample_rate")) {
                // A value that is not numeric falls back to 1.
                this.sampleRate = config.optDouble("sample_rate", 1);
            }

            //转化JSONArray类型的白名单
            this.eventWhiteList = convertJSONArrayToArrayList(config.optJSONArray ("event_white_list"));
            this.serviceNameWhiteList = convertJSONArrayToArrayList(config.optJSONArray ("service_name_white_list"));
            this.userWhiteList = convertJSONArrayToArrayList(config.optJSONArray ("user_white_list"));
            this.userBlackList = convertJSONArrayToArrayList(config.optJSONArray ("user_black_list"));
        }

        // 根据现有Config生成 当前用户 是否被抽样
        this.isSampledOut = isUserSampledOut();
    }

    /**
     * 查看本地存储的抽样结果，如果采样率不变，则直接使用
     * 如果采样率变了，则重新计算是否被抽样，并本地保存
     */
    private boolean isUserSampledOut() {
        boolean isSampledOutBefore = LocalStorageUtils.retrieveBoolean(ContextUtils.getCurrentActivity(), KEY_RUM_IS_SAMPLED_OUT, false);
        float sampleRateBefore = LocalStorageUtils.retrieveFloat(ContextUtils.getCurrentActivity(), KEY_RUM_SAMPLE_RATE, 1);

        // Compared as floats because the rate is stored as a float; with nothing stored, the
        // defaults 1 and false keep the user at a rate of 1 without saving anything.
        if (sampleRateBefore == (float) this.sampleRate) {
            return isSampledOutBefore;
        }

        //根据当前采样率小数点后的位数计算随机数的取值最大范围 baseNumber
        int baseNumber = (int) Math.pow(10, calculateDigitsAfterFloatingPoint(this.sampleRate));

        Random rand = new Random();
        // r ranges from 1 to baseNumber inclusive.
        int r = rand.nextInt(baseNumber) + 1;

        //true 被抽样排除（不发送），false 不被排除
        boolean isSampledOut = (r > (this.sampleRate * baseNumber));

        // Both the decision and the rate it was drawn with are stored, so later starts reuse the
        // decision while the rate stays the same.
        LocalStorageUtils.save(ContextUtils.getCurrentActivity(), KEY_RUM_IS_SAMPLED_OUT, isSampledOut);
        LocalStorageUtils.save(ContextUtils.getCurrentActivity(), KEY_RUM_SAMPLE_RATE, (float) this.sampleRate);

        return isSampledOut;
    }

    /**
     * 计算小数点后有几位
     *
     * @param num double 原始小数
     * @return int 小数点后多少位
     */
    private int calculateDigitsAfterFloatingPoint(double num) {
        String text = Double.toString(num);
        int integerPlaces = text.indexOf('.');
        if (integerPlaces < 0) {
            return 0;
        }
        // For "0.25" the point is at index 1 and the length is 4, giving 2.
        return text.length() - integerPlaces - 1;
    }

    /**
     *
     * 判断当前事件是否应该被记录
     *
     * @return boolean true 要发送 false不发送
     */
    public boolean isEventShouldBeSent(RumBaseEvent event) {

        // Events without attributes or properties skip every list and go straight to the sampling
        // decision.
        if(event.getAttributes() != null && event.getProperties() != null){
            JsonObject attrJson = event.getAttributes();
            // 判断用户是否在黑名单（不发送）或白名单（强制发送）中
            if (!attrJson.isJsonNull() && attrJson.has("user_id")) {
                JsonElement element = attrJson.get("user_id");
                if (!element.isJsonNull()){
                    String userId = element.getAsString();
                    // The blacklist is checked before the whitelist, so a user on both lists is
                    // not sent; an empty user id matches neither list.
                    if (this.userBlackList != null && !userId.isEmpty() &&this.userBlackList.contains(userId)) {
                        return false;
                    }
                    if (this.userWhiteList != null && !userId.isEmpty() && this.userWhiteList.contains(userId)) {
                        return true;
                    }
                }
            }

            // 判断事件是否在事件白名单中 ，是则强制发送
            if(!attrJson.isJsonNull() && attrJson.has("event") && !attrJson.get("event").isJsonNull()) {
                String eventName = attrJson.get("event").getAsString();
                if (this.eventWhiteList != null && !eventName.isEmpty() && this.eventWhiteList.contains(eventName)) {
                    return true;
                }
            }
            // 判断service_name是否在服务名白名单中 ，是则强制发送
            JsonObject propJson = event.getProperties();
            // The service-name check applies to events whose properties carry service_name, such
            // as the service monitoring events.
            if (!propJson.isJsonNull() && propJson.has("service_name")) {
                JsonElement element = propJson.get("service_name");
                if (element != null && !element.isJsonNull()){
                    String serviceName = element.getAsString();
                    if (this.serviceNameWhiteList != null && !serviceName.isEmpty() && this.serviceNameWhiteList.contains(serviceName)) {
                        return true;
                     }
                }
            }
        }
        //若事件不在所有白名单中，返回按照采样率结果
        return !this.isSampledOut;
    }
}
