package unnamed;

/**
 * Data exchanged with the brush, known by its type id. Implementers give the id under one of three
 * names; getTypeId() is the one that is read.
 */
public interface Command {

    default int getTypeId() {
        return getCommandId();
    }

    default int getCommandId() {
        return getSize();
    }

    default int getSize() {
        return -1;
    }
}
