package unnamed;

/**
 * The kind of value ByteCommand's decoder extracts: the byte that names the brush's protocol.
 */
final class SourceCommand implements ProtocolCommand {

    static final SourceCommand INSTANCE = new SourceCommand();

    private SourceCommand() {}
}
