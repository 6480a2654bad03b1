/*
 * Callback that receives one DownResult, either a reply or a failure built locally.
 */
package io.github.calronex.command.application;

import io.github.calronex.command.DownResult;

public interface ResultHandler {

    /**
     * 处理设备返回结果
     * @param downResult 下发结果对象
     */
    void onMsg(DownResult downResult);

}
