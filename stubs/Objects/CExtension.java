// Stand-in for the engine's runtime (not the runtime itself): the frame's object that holds an extension.
package Objects;

import Conditions.CCndExtension;
import Expressions.CValue;
import Extensions.CRunExtension;
import Services.CFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CExtension extends CObject {
    public CRunExtension ext;
    /** The parameters of the expression being evaluated, in order, as the host evaluated them. */
    public final ArrayDeque<CValue> expParams = new ArrayDeque<>();
    /** The frame's events on this object: the actions to run for each condition code. */
    public final Map<Integer, List<Runnable>> events = new HashMap<>();
    private int eventParam;

    public CValue getExpParam() {
        return expParams.poll();
    }

    /** Runs at once the events whose condition is this code, when the condition holds. */
    public void generateEvent(int code, int param) {
        int previous = eventParam;
        eventParam = param;
        for (Runnable actions : new ArrayList<>(events.getOrDefault(code, List.of()))) {
            if (ext.condition(code, new CCndExtension())) {
                actions.run();
            }
        }
        eventParam = previous;
    }

    public int getEventParam() {
        return eventParam;
    }

    /** The file's bytes, or null when there is no such file. */
    public CFile openHFile(String name) {
        try {
            return new CFile(Files.readAllBytes(Paths.get(getFile(name))));
        } catch (IOException e) {
            return null;
        }
    }

    public void closeHFile(CFile file) {
    }

    /** The path to open for a file name: here the name itself. */
    public String getFile(String name) {
        return name;
    }
}
