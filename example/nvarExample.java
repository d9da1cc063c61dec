// Example host: plays the part of the engine's runtime that creates the objects and calls them.
import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import Objects.CExtension;
import Objects.CObject;

import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;

import Services.CBinaryFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads lines and, for each, does what the runtime does: creates CRunnvar objects in one frame and
 * calls their actions, conditions and expressions, runs frames, and saves and loads frame position.
 * The README gives the line format.
 */
public class nvarExample
{
    /** Every object of this extension has the same identifier. */
    static final int IDENTIFIER = 1;
    /**
     * A word is a double-quoted run, which may be empty or hold spaces (group 1), or a run of
     * non-space characters (group 2).
     */
    static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    final CRun frame = new CRun();
    /**
     * Kept in creation order, so loop calls handleRunObject in the order new made the objects.
     */
    final Map<String, CExtension> objects = new LinkedHashMap<>();
    final Map<String, byte[]> positions = new HashMap<>();
    final PrintStream out;
    /** What the last exp printed, for $. */
    String last = "";

    nvarExample(PrintStream out)
    {
        this.out = out;
    }

    public static void main(String[] args) throws IOException, InterruptedException
    {
        nvarExample host = new nvarExample(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; )
            host.run(line);
    }

    /** Runs one line and gives what it printed, or null when it printed nothing. */
    String run(String line) throws InterruptedException
    {
        List<CValue> w = split(line);
        // Only a line whose first character is # is skipped; one with spaces before # is reported
        // as unknown.
        if (w.isEmpty() || line.startsWith("#"))
            return null;
        String name = w.size() > 1 ? w.get(1).getString() : "";
        // Null for a name new never made; act, cnd, exp, on, save, load and del all need one.
        CExtension ho = objects.get(name);
        // Parameters start at the fourth word: "act A 0 apple 1" calls action 0 with apple and 1.
        CValue[] params = w.size() > 3 ? w.subList(3, w.size()).toArray(new CValue[0]) : new CValue[0];
        String result = null;
        switch (w.get(0).getString())
        {
            case "new":
                create(name, w.get(2).getInt(), w.get(3).getInt(), w.size() > 4 ? w.get(4).getString() : name);
                break;
            case "act":
                ho.ext.action(w.get(2).getInt(), new CActExtension(params));
                break;
            case "cnd":
                result = String.valueOf(ho.ext.condition(w.get(2).getInt(), new CCndExtension(params)));
                break;
            case "exp":
                // The extension takes parameters from this queue in order, so an earlier exp's
                // leftovers must go first.
                ho.expParams.clear();
                ho.expParams.addAll(Arrays.asList(params));
                result = last = ho.ext.expression(w.get(2).getInt()).getString();
                break;
            case "on":
                // The rest of the line after the third word is kept raw, so its quotes and $ are
                // read when the event runs: "on A 12 exp A 26" stores "exp A 26".
                String actions = line.trim().split("\\s+", 4)[3];
                ho.events.computeIfAbsent(w.get(2).getInt(), code -> new ArrayList<>()).add(() -> {
                    try {
                        run(actions);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
                break;
            case "loop":
                for (int frames = w.get(1).getInt(); frames > 0; frames--)
                {
                    Thread.sleep(20);
                    // A copy, since events run during a frame may add or delete objects.
                    for (CExtension o : new ArrayList<>(objects.values()))
                        o.ext.handleRunObject();
                }
                break;
            case "save":
                ByteArrayOutputStream position = new ByteArrayOutputStream();
                result = String.valueOf(ho.ext.saveRunObject(new DataOutputStream(position)));
                positions.put(name, position.toByteArray());
                break;
            case "load":
                result = String.valueOf(ho.ext.loadRunObject(new DataInputStream(new ByteArrayInputStream(positions.get(name)))));
                break;
            case "del":
                ho.ext.destroyRunObject(false);
                objects.remove(name);
                frame.rhObjectList = Arrays.stream(frame.rhObjectList).filter(o -> o != ho).toArray(CObject[]::new);
                break;
            default:
                result = "unknown line: " + line;
        }
        if (result != null)
            out.println(result);
        return result;
    }

    /** Creates an object in the frame from edit data that holds the two flags, as the runtime does. */
    void create(String name, int global, int caseIns, String objectName)
    {
        CExtension ho = new CExtension();
        CRunnvar ext = new CRunnvar();
        // ho, rh and the frame list are all set before createRunObject runs.
        ho.ext = ext;
        ho.hoAdRunHeader = frame;
        ho.hoIdentifier = IDENTIFIER;
        ho.hoOiList.oilName = objectName;
        ext.ho = ho;
        ext.rh = frame;
        frame.rhObjectList = Arrays.copyOf(frame.rhObjectList, frame.rhObjectList.length + 1);
        frame.rhObjectList[frame.rhObjectList.length - 1] = ho;
        // A repeated name replaces the entry here, but the older object stays in the frame list.
        objects.put(name, ho);
        // Little-endian and zero except the global flag at offset 8 and the case flag at 12: "new
        // C 0 1" puts 1 at offset 12.
        ByteBuffer editData = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(8, global).putInt(12, caseIns);
        ext.createRunObject(new CBinaryFile(editData.array()), new CCreateObjectInfo(), 0);
    }

    /** Splits on spaces: "a b" is one text, "" the empty one, $ the last exp's value; whole numbers become ints. */
    List<CValue> split(String line)
    {
        List<CValue> words = new ArrayList<>();
        Matcher m = WORD.matcher(line);
        while (m.find())
        {
            // Quoted text stays text, even "5", and a quoted $ is not replaced.
            if (m.group(1) != null)
            {
                words.add(new CValue(m.group(1)));
                continue;
            }
            String word = m.group(2).equals("$") ? last : m.group(2);
            try {
                // parseInt takes a sign, so -1 is a number; "+" alone and values beyond the int
                // range stay text.
                words.add(new CValue(Integer.parseInt(word)));
            } catch (NumberFormatException e) {
                words.add(new CValue(word));
            }
        }
        return words;
    }
}
