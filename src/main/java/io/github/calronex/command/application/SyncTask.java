/*
 * State shared by sendCmdSync and its callback under ApplicationClient's LOCK: the Condition the
 * caller waits on, set to null once signalled, and the delivered result.
 */
package io.github.calronex.command.application;

import io.github.calronex.command.DownResult;

import java.util.concurrent.locks.Condition;

public class SyncTask {

    private Condition complete;

    private DownResult result;

    public Condition getComplete() {
        return complete;
    }

    public void setComplete(Condition complete) {
        this.complete = complete;
    }

    public DownResult getResult() {
        return result;
    }

    public void setResult(DownResult result) {
        this.result = result;
    }
}
