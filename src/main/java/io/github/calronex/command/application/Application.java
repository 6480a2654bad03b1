package io.github.calronex.command.application;

import io.github.calronex.command.Command;
import io.github.calronex.command.DownResult;

import java.util.concurrent.TimeUnit;

public interface Application {

    /**
     * 条件异步获取返回结果
     * @param command               指令实体
     * @param resultHandler         指令回复回调函数
     */
    void sendCmdAsync(Command command, ResultHandler resultHandler);

    /**
     * 同步发送消息，获取返回结果
     * @param command                指令实体
     * @param timeout                超时时间
     * @param timeUnit               时间单位
     * @return                        下发结果对象
     */
    DownResult sendCmdSync(Command command, long timeout, TimeUnit timeUnit);

}
