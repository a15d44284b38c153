// Stand-in for the store's licence server, which cannot be had here: it always answers NOT_LICENSED.
package unnamed;

final class LicenseServer {

    private LicenseServer() { }

    /**
     * Answers the job's request for its package and version with a refusal.
     */
    static void checkLicense(TransferJob job) {
        TransferRecord record = new TransferRecord();
        record.code = StrictResultSink.NOT_LICENSED;
        record.flags = job.attempt;
        record.path = job.path;
        record.name = job.key;
        record.timestamp = System.currentTimeMillis();
        job.handleResult(record.code, record);
    }
}
