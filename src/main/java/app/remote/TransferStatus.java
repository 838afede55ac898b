package app.remote;

/**
 * State of a transfer. The constant names go over the wire (GET /transfer/status, task "status").
 */
public enum TransferStatus {
    pending,
    accepted,
    rejected,
    inProgress,
    completed,
    failed,
    cancelled
}
