/*
 * Checks the idle close on the handlers the route server builds for each channel. An embedded
 * channel with no traffic must still be open after 9 minutes of simulated time and closed after
 * 10.
 */
package io.github.calronex.command.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.DefaultChannelId;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RouteServerTest {

  @Test
  void connectionClosesAfterTenMinutesWithoutTraffic() {
    // A mapping that routes nothing is enough, since no command is sent.
    TerminalMapping mapping = deviceId -> null;
    RouteServer server = new RouteServer(0, mapping);
    EmbeddedChannel channel =
        new EmbeddedChannel(DefaultChannelId.newInstance(), server.factory(mapping).newInstance());
    // advanceTimeBy moves only the channel's simulated clock; runScheduledPendingTasks then runs
    // any idle check that has fallen due.
    channel.advanceTimeBy(9, TimeUnit.MINUTES);
    channel.runScheduledPendingTasks();
    assertTrue(channel.isOpen());
    channel.advanceTimeBy(1, TimeUnit.MINUTES);
    channel.runScheduledPendingTasks();
    assertFalse(channel.isOpen());
    server.stop();
  }
}
