// Stand-in for the engine's runtime (not the runtime itself): what an object is made from.
package Objects;

public class COIList {
    /** The object's name, as the frame's editor gave it. */
    public String oilName;
}
