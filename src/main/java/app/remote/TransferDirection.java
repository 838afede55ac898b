package app.remote;

/**
 * Whether this device sends or receives a transfer. The constant names go out in task "direction".
 */
public enum TransferDirection {
    sending,
    receiving
}
