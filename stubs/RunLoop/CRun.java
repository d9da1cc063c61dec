// Stand-in for the engine's runtime (not the runtime itself): the running frame.
package RunLoop;

import Extensions.CExtStorage;
import Objects.CObject;

import java.util.HashMap;
import java.util.Map;

public class CRun {
    /** The frame's objects. */
    public CObject[] rhObjectList = new CObject[0];
    /** Data that extensions store, by identifier; it lasts for the whole run, across frames. */
    private final Map<Integer, CExtStorage> storage = new HashMap<>();

    public CExtStorage getStorage(int id) {
        return storage.get(id);
    }

    /** Stores the data, unless data is already stored under that identifier. */
    public void addStorage(CExtStorage data, int id) {
        storage.putIfAbsent(id, data);
    }

    public void delStorage(int id) {
        storage.remove(id);
    }
}
