/*
 * A terminal that a company card can be locked in; see SmartCardReader.getWorking.
 */
package IxteNix;

public class Terminal {
    private final String name;

    Terminal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
