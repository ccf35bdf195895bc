// Stand-in for Forge's ServerStoppedEvent: the server has stopped.
package net.minecraftforge.event.server;

/**
 * This has no getServer(), unlike Forge's event.
 */
public class ServerStoppedEvent {
}
