/*
 * Decides per event whether RUM data is sent. It combines per-user deny and allow lists, event and
 * service-name allow lists, and a per-device random sample kept across launches. initialize loads
 * the lists and rate from the sampling config and computes isSampledOut once. isEventShouldBeSent
 * falls back to that flag for any event no list matches. The random draw is stored together with
 * the rate it was made for, so a device keeps its decision until the configured rate changes.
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

    private static final String KEY_RUM_SAMPLE_RATE = "rum_sample_rate";
    private static final String KEY_RUM_IS_SAMPLED_OUT = "rum_is_sampled_out";
    private static final RumSampler instance = new RumSampler();

    /**
     * Default 1.0 keeps everyone. A null list means that list check is skipped.
     */
    private double sampleRate = 1.0;
    private ArrayList<String> eventWhiteList = null;
    private ArrayList<String> serviceNameWhiteList = null;
    private ArrayList<String> userWhiteList = null;
    private ArrayList<String> userBlackList = null;

    /**
     * Computed once in initialize; before that it is false, so the fallback keeps events.
     */
    private boolean isSampledOut = false;

    public static RumSampler getInstance()  {
        return instance;
    }

    private ArrayList<String> convertJSONArrayToArrayList(final JSONArray jsonArray) {
        // A missing array gives null, not an empty list, which disables that check.
        if (jsonArray != null) {
            ArrayList<String> list = new ArrayList<String>();
            for (int i=0; i<jsonArray.length(); i++){
                String val = jsonArray.optString(i);
                if(val != null) {
                    list.add(val);
                }
            }
            return list;

        }
        else {
            return null;
        }
    }

    public void initialize(JSONObject samplingConfig) throws Exception {
        // With no config object, the rate and lists keep their previous values. With one, each
        // list is replaced, becoming null when its key is absent.
        if(samplingConfig != null) {
            if(samplingConfig.has("sample_rate")) {
                // optDouble falls back to 1.0 when the value is not numeric.
                sampleRate = samplingConfig.optDouble("sample_rate", 1.0);
            }

            eventWhiteList = convertJSONArrayToArrayList( samplingConfig.optJSONArray("event_white_list") );
            serviceNameWhiteList = convertJSONArrayToArrayList( samplingConfig.optJSONArray("service_name_white_list") );
            userWhiteList = convertJSONArrayToArrayList( samplingConfig.optJSONArray("user_white_list") );
            userBlackList = convertJSONArrayToArrayList( samplingConfig.optJSONArray("user_black_list") );
        }

        isSampledOut = isUserSampledOut();
    }

    /**
     * 判断当前用户是否被采样过滤掉
     * 计算逻辑:
     * 1. 若采样率与缓存的采样率相同, 直接返回缓存的user_is_sampled_out
     * 2. 否则, 对于[1, 10 ^ 小数位数]平均随机取值 n
     *    若 n <= (采样率 * 10 ^ 小数位数) 则, 返回user_is_sampled_out = false
     *    否则 user_is_sampled_out = true
     * 3. 将[user_is_sampled_out, 采样率]缓存
     */
    private boolean isUserSampledOut() {
        boolean isSampledOut = LocalStorageUtils.retrieveBoolean(ContextUtils.getCurrentActivity(), KEY_RUM_IS_SAMPLED_OUT, false);
        // 根据当前采样率是否同上次采样率相同, 判断是否需要重新计算, 以减少计算量
        if( (float)sampleRate == LocalStorageUtils.retrieveFloat(ContextUtils.getCurrentActivity(), KEY_RUM_SAMPLE_RATE, 1.0f) ) {
            return isSampledOut;
        }
        else {
            // 获取一个随机数
            int scale = (int) Math.pow(10, calculateDigitsAfterFloatingPoint(sampleRate));
            double randomVal = new Random().nextInt(scale) + 1.0;

            // 随机数的值大于采样率就算被采样过滤掉
            isSampledOut = randomVal > (sampleRate * scale);

            // 缓存isSampledOut值和采样率值
            LocalStorageUtils.save(ContextUtils.getCurrentActivity(), KEY_RUM_IS_SAMPLED_OUT, isSampledOut);
            // The flag and rate are saved together so the next launch skips the draw unless the
            // rate changed.
            LocalStorageUtils.save(ContextUtils.getCurrentActivity(), KEY_RUM_SAMPLE_RATE, (float)sampleRate);
        }

        return isSampledOut;
    }

    /**
     * 计算浮点小数点后面保留多少位数字
     */
    private int calculateDigitsAfterFloatingPoint(double dVal) {
        String strVal = Double.toString(dVal);
        int index = strVal.indexOf('.');
        if (index < 0) {
            return 0;
        }
        else {
            // For example "0.25" has its '.' at index 1 and length 4, so 4 - 1 - 1 = 2 digits.
            return strVal.length() - index - 1;
        }
    }

    /**
     * 判断事件是否应该被发送或丢弃
     * 1. 当user_id不为空时，优先判断黑白2个名单，被2个名单命中的事件必丢/必发。
     * 2. 根据event进行判断, 被事件白名单命中的事件必发
     * 3. 根据service_name进行判断，被命中的事件必发
     * @param rumBaseEvent
     *                      Rum事件
     * @return true 处理该事件; false 丢弃该事件
     */
    public boolean isEventShouldBeSent(RumBaseEvent rumBaseEvent) {
        if (rumBaseEvent.getAttributes() == null || rumBaseEvent.getProperties() == null) {
            // Without attributes or properties, only the random sample decides and all lists are
            // skipped.
            return !isSampledOut;
        }

        JsonObject attributes = rumBaseEvent.getAttributes();

        // 先判断user_id
        if( (attributes != null) && !attributes.isJsonNull() && attributes.has("user_id")) {
            JsonElement element = attributes.get("user_id");
            if(!element.isJsonNull()) {
                String user_id = element.getAsString();
                // The deny list is checked first, so a user on both lists is dropped.
                if(userBlackList != null) {
                    if (!user_id.isEmpty() && userBlackList.contains(user_id)) {
                        // 在黑名单中的必丢
                        return false;
                    }
                }

                if( userWhiteList != null) {
                    // An allowed user's events are sent even if the device is sampled out.
                    if(!user_id.isEmpty() && userWhiteList.contains(user_id)) {
                        // 在白名单中的必发
                        return true;
                    }
                }
            }
        }

        // 判断att属性中的event
        if ( (attributes != null) && !attributes.isJsonNull() && attributes.has("event") && !attributes.get("event").isJsonNull()) {
            String event = attributes.get("event").getAsString();
            // Empty names never match, even if the list holds an empty string.
            if( (eventWhiteList != null) && (!event.isEmpty() && eventWhiteList.contains(event)) ) {
                // 判断event是否在白名单中
                return true;
            }
        }

        // 判断service_name
        if((attributes != null) && !attributes.isJsonNull() && attributes.has("service_name")) {
            JsonElement element = attributes.get("service_name");
            if((element != null) && !element.isJsonNull()) {
                String serviceName = element.getAsString();
                if( (serviceNameWhiteList !=null) && (!serviceName.isEmpty() && serviceNameWhiteList.contains(serviceName)) ) {
                    return true;
                }
            }
        }

        // 最后根据用户的随机采样结果判断是否要过滤该事件
        return !isSampledOut;
    }
}
