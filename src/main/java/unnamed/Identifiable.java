/*
 * Gives DAO entities the row id used in update and delete.
 */
package unnamed;

interface Identifiable {
    long getId();
}
