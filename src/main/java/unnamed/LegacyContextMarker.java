package unnamed;

/**
 * Marks a context whose calls bypass the wrapper's redirection.
 */
public interface LegacyContextMarker {
}
