package app.remote;

/**
 * What a transfer carries. The constant names go over the wire (payload "kind", task "type").
 */
public enum TransferType {
    file,
    text
}
