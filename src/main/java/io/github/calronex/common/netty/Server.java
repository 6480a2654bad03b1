/*
 * Lifecycle contract for a server: start it, then stop it.
 */
package io.github.calronex.common.netty;

public interface Server {

    void start();

    void stop();

}
