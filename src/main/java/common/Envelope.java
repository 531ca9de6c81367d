/*
 * An immutable carrier that passes a client's command name and its raw arguments to
 * RequestHandler.handleRequest.
 */
package common;

/** A request from the client: a command name and its arguments. */
public final class Envelope {
    public final String command;
    public final Object arguments;

    public Envelope(String command, Object arguments) {
        this.command = command;
        this.arguments = arguments;
    }
}
