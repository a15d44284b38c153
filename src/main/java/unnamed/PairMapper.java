package unnamed;

public interface PairMapper {
    String combine(String prefix, String value);

    /**
     * Same inputs as combine, but may fail with a checked MergeException.
     */
    String combineChecked(String prefix, String value) throws MergeException;
}
