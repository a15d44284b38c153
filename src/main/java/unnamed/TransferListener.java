package unnamed;

/**
 * Listener handed to a TransferJob; it has no members.
 */
public interface TransferListener {
}
