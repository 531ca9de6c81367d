/*
 * A single callback through which pushed messages reach the client.
 */
package messaging;

/** Receives the pushed messages, each {"event": ..., "data": ...}. */
public interface StateListener {
    void onMessage(Object message);
}
