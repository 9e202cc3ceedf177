package unnamed;

/**
 * Data exchanged with the brush, known by its type id.
 */
public interface Command {

    default int getTypeId() {
        return -1;
    }
}
