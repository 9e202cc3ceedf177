/*
 * Marks Command types that belong to the protocol, adding no methods.
 */
package unnamed;

interface ProtocolCommand extends Command {
}
