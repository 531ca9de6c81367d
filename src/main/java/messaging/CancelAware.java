/*
 * A single hook, onCancel, for objects that can be told to stop.
 */
package messaging;

public interface CancelAware {
    void onCancel();
}
