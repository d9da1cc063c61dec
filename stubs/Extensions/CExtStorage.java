// Stand-in for the engine's runtime (not the runtime itself): the base of data an extension stores in the run.
package Extensions;

public class CExtStorage {
    public CExtStorage() {
    }
}
