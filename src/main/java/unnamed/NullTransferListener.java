/*
 * A TransferListener that adds no members of its own.
 */
package unnamed;

public final class NullTransferListener implements TransferListener {

}
