/*
 * A command with type id 37 that carries a text; EMPTY holds an empty one.
 */
package unnamed;

class StringCommand implements Command {

    static final StringCommand EMPTY = new StringCommand("");

    private String text;

    StringCommand(String text) {
        this.text = text;
    }

    @Override
    public int getTypeId() {
        return 37;
    }

}
