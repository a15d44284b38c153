package unnamed;

public interface PairMapper {
    String combine(String prefix, String value);

    /**
     * Same inputs as combine, but may fail with a checked DataException.
     */
    String combineChecked(String prefix, String value) throws DataException;
}
