/*
 * Delivers the outcome of one client request, either a result or an error code with a message and
 * details.
 */
package channel;

/** The client's side of one request: exactly one of the two is called with the reply. */
public interface RequestContext {
    void success(Object result);

    void error(String code, String message, Object details);
}
