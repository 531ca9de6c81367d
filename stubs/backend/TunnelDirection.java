/*
 * Stand-in for the tunnel engine's state type (the engine itself is not served for this machine;
 * see README.md).
 */
package backend;

public enum TunnelDirection {
    UP,
    DOWN
}
