// Stand-in for the engine's runtime (not the runtime itself): a number or a text value.
package Expressions;

public class CValue {
    private final int number;
    private final String text;

    public CValue(int number) {
        this.number = number;
        this.text = null;
    }

    public CValue(String text) {
        this.number = 0;
        this.text = text;
    }

    public int getInt() {
        return number;
    }

    /** The text, or the number written in decimal when the value is a number. */
    public String getString() {
        return text != null ? text : Integer.toString(number);
    }
}
