/*
 * Lists camera model identifiers, with NONE for no model.
 */
package unnamed;

public enum CameraModel {
    NONE,
    MOBIUS_2,
    MOBIUS,
    N16,
    MOBIUS_MINI,
}
