/*
 * A command with type id 36 that carries a text; EMPTY holds an empty one.
 */
package unnamed;

class TextCommand implements Command {

    static final TextCommand EMPTY = new TextCommand("");

    private String text;

    TextCommand(String text) {
        this.text = text;
    }

    @Override
    public int getTypeId() {
        return 36;
    }
}
