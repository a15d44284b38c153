package unnamed;

/**
 * Licence policy that allows access only when the last server response was LICENSED. Nothing is
 * cached, so every check depends on the server's answer.
 */
final class StrictResultSink implements ResultSink {

    static final int LICENSED = 0x0;
    static final int NOT_LICENSED = 0x1;

    private int lastResponse = NOT_LICENSED;

    @Override
    public final void onResult(int flags, TransferRecord record) {
        lastResponse = flags;
    }

    @Override
    public final boolean isReady() {
        return lastResponse == LICENSED;
    }
}
