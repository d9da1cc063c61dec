// Stand-in for the engine's runtime (not the runtime itself): an object of the frame.
package Objects;

import RunLoop.CRun;

public class CObject {
    /** The frame the object is in. */
    public CRun hoAdRunHeader;
    /** The same for every object of one extension. */
    public int hoIdentifier;
    /** What the object was made from, with its name. */
    public COIList hoOiList = new COIList();
}
