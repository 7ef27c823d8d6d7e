package org.velreren.video.v2;

import android.content.Context;

import java.util.Map;

/**
 * 该接口是由外部提供一些需要上传的业务参数，例如：渠道号(channel key)、openUdid 等
 * 用户必须实现这些接口
 */
public interface IParamProvider {

    /**
     * 获取渠道号
     * @return 返回渠道号
     */
    String getChannelKey();

    /**
     * 获取 openUdid
     * @param context Context字段
     * @return 返回获取到的 openUdid
     */
    String getOpenUdid(Context context);

    /**
     * 获取 http 请求公用参数
     * @param context Context字段
     * @return 返回公共参数
     */
    Map<String, String> getCommonParams(Context context);


}
