/*
 * Accepts client requests, each answered through its own RequestContext, and takes the listener
 * for pushed messages.
 */
package messaging;

import channel.RequestContext;

import common.Envelope;

public interface RequestHandler {
    void handleRequest(Envelope envelope, RequestContext requestContext);

    void setListener(StateListener stateListener);
}
