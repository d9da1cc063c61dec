/*
 * Drives CRunnvar objects by feeding text lines to an nvarExample host that prints into memory,
 * then checks either the text a line returns or the whole printed log. JUnit builds a new test
 * instance for each test, so every test starts with its own host, frame, objects and saved
 * positions. Lines starting with on register callbacks that the host runs when an object raises
 * that condition code, so their output shows up in printedLines rather than as the value of the
 * line that set them off. Tests of deferred file work run frames with loopUntilPrinted until a
 * callback's line appears.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives CRunnvar objects through the example host, as the engine's runtime calls them. */
class CRunnvarTest
{
    /**
     * The PrintStream flushes on each println, and both it and toString use the platform default
     * charset, so text such as grüße reads back as it was printed.
     */
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    final nvarExample host = new nvarExample(new PrintStream(printed, true));

    /**
     * JUnit injects a new empty folder for each test, so files written by one test are not seen by
     * another.
     */
    @TempDir
    Path dir;

    /** Runs the lines and gives what the last one printed. */
    String run(String... lines) throws InterruptedException
    {
        // Stays null when no lines are given, and each line overwrites it, so a final line that
        // prints nothing, such as an act, makes the whole call return null.
        String result = null;
        for (String line : lines)
            result = host.run(line);
        return result;
    }

    /** Everything printed so far, events included, a line each. */
    List<String> printedLines()
    {
        // The \R pattern matches any line break, and split drops the empty piece after the final
        // newline; with nothing printed yet the list holds one empty string, so asking for its
        // last element does not throw.
        return Arrays.asList(printed.toString().split("\\R"));
    }

    /** Runs frames until the last printed line is the one expected, for two seconds at most. */
    void loopUntilPrinted(String expected) throws InterruptedException
    {
        // Each pass runs one frame and the host sleeps 20 ms per frame, so 100 passes give about
        // two seconds; the log is read again on every pass because a callback may print during any
        // frame.
        for (int i = 0; i < 100 && !printedLines().get(printedLines().size() - 1).equals(expected); i++)
            run("loop 1");
        assertEquals(expected, printedLines().get(printedLines().size() - 1));
    }

    String file(String name)
    {
        // Quotes the path so the host's splitter keeps it as one word even when the temporary
        // folder's path holds spaces.
        return "\"" + dir.resolve(name) + "\"";
    }

    /** A holds apple = 1 and "red", apricot = 2, banana = "yellow"; B is empty. */
    void fruit() throws InterruptedException
    {
        // Both objects are local (first flag 0) and case-sensitive (second flag 0), and none of
        // these acts prints anything.
        run("new A 0 0", "new B 0 0", "act A 0 apple 1", "act A 8 apple red", "act A 0 apricot 2", "act A 8 banana yellow");
    }

    @Test
    void numbersByName() throws InterruptedException
    {
        // x starts at 10 and goes through actions 1 to 5 with 5, 3, 4, 3 and 5; the expected 1
        // matches the chain 10+5=15, 15-3=12, 12*4=48, 48/3=16, 16%5=1.
        run("new A 0 0", "act A 0 x 10", "act A 1 x 5", "act A 2 x 3", "act A 3 x 4", "act A 4 x 3", "act A 5 x 5");
        assertEquals("1", run("exp A 0 x"));
        // Action 6 takes the operator as text: x was 1, so *= 7 gives 7, while the operator ?
        // leaves it at 7.
        assertEquals("7", run("act A 6 x \"*=\" 7", "exp A 0 x"));
        assertEquals("7", run("act A 6 x ? 2", "exp A 0 x"));
        // Dividing by 0 and taking the remainder by 0 each report code 4 through expression 15,
        // and x still reads 7 afterwards.
        assertEquals("4", run("act A 4 x 0", "exp A 15"));
        assertEquals("4", run("act A 5 x 0", "exp A 15"));
        assertEquals("7", run("exp A 0 x"));
        // Action 19 clears the error before each try, so each of the six operations on y, which
        // was never set, must itself report code 9.
        for (String act : new String[] { "1 y 1", "2 y 1", "3 y 1", "4 y 1", "5 y 1", "6 y + 1" })
            assertEquals("9", run("act A 19", "act A " + act, "exp A 15"), act);
        // One name means none of those failed operations created y.
        assertEquals("1", run("exp A 20"));
    }

    @Test
    void textsByName() throws InterruptedException
    {
        // The quotes keep two words as one text; a number and a text set under one name are both
        // kept.
        run("new A 0 0", "act A 8 x \"two words\"", "act A 0 x 3");
        assertEquals("two words", run("exp A 1 x"));
        assertEquals("3", run("exp A 0 x"));
        // An unset name reads as empty text and raises code 9.
        assertEquals("", run("exp A 1 y"));
        assertEquals("9", run("exp A 15"));
    }

    @Test
    void caseInsensitiveNamesAreOneVariable() throws InterruptedException
    {
        // C has the second flag 1, so names that differ only in case reach one variable: 10 plus 5
        // reads back as 15 under SCORE, and index 0 keeps the first spelling, Score.
        run("new C 0 1", "act C 0 Score 10", "act C 1 score 5");
        assertEquals("15", run("exp C 0 SCORE"));
        assertEquals("1", run("exp C 20"));
        assertEquals("Score", run("exp C 29 0"));
        // S keeps case, so Score and score are two variables and Score keeps its 10.
        run("new S 0 0", "act S 0 Score 10", "act S 0 score 20");
        assertEquals("10", run("exp S 0 Score"));
        assertEquals("2", run("exp S 20"));
    }

    @Test
    void findAndTestNames() throws InterruptedException
    {
        fruit();
        assertEquals("true", run("cnd A 0 apple"));
        assertEquals("false", run("cnd A 0 cherry"));
        assertEquals("true", run("cnd A 1 ap 2 0"));
        // Upper-case AP fails while the last parameter is 0 and succeeds with 1, and condition 4
        // follows whichever search ran last.
        assertEquals("false", run("cnd A 1 AP 2 0"));
        assertEquals("false", run("cnd A 4"));
        assertEquals("true", run("cnd A 1 AP 2 1"));
        assertEquals("true", run("cnd A 4"));
        assertEquals("true", run("cnd A 2 NANA 1 1"));
        // After a successful search, 23 gives the found name's text (banana's yellow) and 22 its
        // number (apricot's 2).
        assertEquals("yellow", run("exp A 23"));
        assertEquals("true", run("cnd A 3 ric 1 0"));
        assertEquals("2", run("exp A 22"));
        // Counts: ap matches apple and apricot (2), ot only apricot (1), RIC counts 1 with last
        // parameter 1 and 0 with 0, and the empty text matches all 3.
        assertEquals("2", run("exp A 17 ap 0"));
        assertEquals("1", run("exp A 18 ot 0"));
        assertEquals("1", run("exp A 19 RIC 1"));
        assertEquals("0", run("exp A 19 RIC 0"));
        assertEquals("3", run("exp A 19 \"\" 0"));
        // 13 holds for apple (number 1) but not banana (number 0, text only); 14 holds for banana
        // (text yellow) but not apricot (empty text).
        assertEquals("true", run("cnd A 13 apple"));
        assertEquals("false", run("cnd A 13 banana"));
        assertEquals("true", run("cnd A 14 banana"));
        assertEquals("false", run("cnd A 14 apricot"));
        assertEquals("false", run("cnd A 6"));
        assertEquals("true", run("act A 11", "cnd A 6"));
    }

    @Test
    void workByAddress() throws InterruptedException
    {
        fruit();
        // $ feeds the address that exp 4 just printed into the next line, so 5, 6 and 7 read
        // number, text and name through it.
        assertEquals("1", run("exp A 4 apple", "exp A 5 $"));
        assertEquals("red", run("exp A 4 apple", "exp A 6 $"));
        assertEquals("apple", run("exp A 4 apple", "exp A 7 $"));
        String first = run("exp A 2");
        String last = run("exp A 3");
        // With three names, two steps of 13 from the first address reach the last and two steps of
        // 12 from the last reach the first; one step past the last gives 0 and code 8.
        assertEquals(last, run("exp A 2", "exp A 13 $", "exp A 13 $"));
        assertEquals(first, run("exp A 3", "exp A 12 $", "exp A 12 $"));
        assertEquals("0", run("exp A 3", "exp A 13 $"));
        assertEquals("8", run("exp A 15"));
        run("exp A 4 apricot", "act A 7 $ 20", "exp A 4 apricot", "act A 9 $ green");
        assertEquals("20", run("exp A 0 apricot"));
        assertEquals("green", run("exp A 1 apricot"));
        // Address 0 makes both setters report code 8, and reading the name at 0 gives empty text.
        assertEquals("8", run("act A 7 0 5", "exp A 15"));
        assertEquals("8", run("act A 9 0 x", "exp A 15"));
        assertEquals("", run("exp A 7 0"));
        assertEquals("8", run("exp A 15"));
        // After condition 0 finds banana, expression 8 gives the same address as a direct lookup
        // of banana.
        assertEquals(run("exp A 4 banana"), run("cnd A 0 banana", "exp A 8"));
        assertEquals("apricot", run("exp A 9 ap 1 0", "exp A 7 $"));
        assertEquals("banana", run("exp A 10 A 0 1", "exp A 7 $"));
        assertEquals("banana", run("exp A 11 NAN 0 1", "exp A 7 $"));
        // A search with no match gives address 0.
        assertEquals("0", run("exp A 11 nan 1 0"));
    }

    @Test
    void workByIndex() throws InterruptedException
    {
        fruit();
        // A sorted set compares the three entries without relying on the order the indexes give
        // them.
        Set<String> items = new TreeSet<>();
        for (int i = 0; i < 3; i++)
            items.add(run("exp A 29 " + i) + "=" + run("exp A 27 " + i) + "/" + run("exp A 28 " + i));
        assertEquals(Set.of("apple=1/red", "apricot=2/", "banana=0/yellow"), items);
        assertEquals("", run("exp A 29 3"));
        // Past the end a name reads as empty text, and a negative index reads as number 0.
        assertEquals("0", run("exp A 27 -1"));
    }

    @Test
    void deleteAndCrop() throws InterruptedException
    {
        fruit();
        run("act A 8 grape purple", "act A 8 pineapple yellow");
        // Five names: deleting grape leaves 4; PPL removes nothing with 0 but apple and pineapple
        // with 1, leaving 2; Apr then removes apricot, and NA with 1 removes banana.
        assertEquals("4", run("act A 10 grape", "exp A 20"));
        assertEquals("4", run("act A 14 PPL 0", "exp A 20"));
        assertEquals("2", run("act A 14 PPL 1", "exp A 20"));
        assertEquals("1", run("act A 12 Apr 1", "exp A 20"));
        assertEquals("1", run("act A 13 NA 0", "exp A 20"));
        assertEquals("0", run("act A 13 NA 1", "exp A 20"));
        run("act A 0 x 1", "act A 0 y 2");
        assertEquals("true", run("act A 11", "cnd A 6"));
    }

    @Test
    void copyFromAnotherObject() throws InterruptedException
    {
        fruit();
        // After the copy B holds exactly A's three names, so B's own old is gone.
        run("act B 0 old 1");
        assertEquals("3", run("exp A 21", "act B 15 $", "exp B 20"));
        assertEquals("red", run("exp B 1 apple"));
        // Each filtered copy replaces B's contents: AP with 1 leaves apple and apricot (2), cot
        // with 0 only apricot, NAN with 1 only banana, text included.
        assertEquals("2", run("exp A 21", "act B 16 AP $ 1", "exp B 20"));
        assertEquals("1", run("exp A 21", "act B 17 cot $ 0", "exp B 20"));
        assertEquals("apricot", run("exp B 29 0"));
        assertEquals("1", run("exp A 21", "act B 18 NAN $ 1", "exp B 20"));
        assertEquals("yellow", run("exp B 1 banana"));
        // Copying from itself, or from 0, reports code 8 and leaves B's single variable in place.
        assertEquals("8", run("exp B 21", "act B 15 $", "exp B 15"));
        assertEquals("8", run("act B 15 0", "exp B 15"));
        assertEquals("1", run("exp B 20"));
    }

    @Test
    void mergeFromAnotherObject() throws InterruptedException
    {
        fruit();
        run("act B 0 apple 100", "act B 0 keep 5");
        // A merge keeps B's names: with last parameter 0 apple stays 100 and apricot and banana
        // are added, 4 in all; with 1 A's apple 1 overwrites.
        assertEquals("100", run("exp A 21", "act B 35 $ 0", "exp B 0 apple"));
        assertEquals("4", run("exp B 20"));
        assertEquals("1", run("exp A 21", "act B 35 $ 1", "exp B 0 apple"));
        run("act B 11", "act B 0 apple 100", "act B 0 apricot 200");
        // The filtered merges follow the same overwrite flag, here last: AP with 0 leaves apple
        // 100, ple with 1 sets it to 1, RIC with 1 sets apricot to 2, and banana matches none, so
        // 2 names remain.
        assertEquals("100", run("exp A 21", "act B 36 AP $ 1 0", "exp B 0 apple"));
        assertEquals("1", run("exp A 21", "act B 37 ple $ 0 1", "exp B 0 apple"));
        assertEquals("2", run("exp A 21", "act B 38 RIC $ 1 1", "exp B 0 apricot"));
        assertEquals("2", run("exp B 20"));
        assertEquals("8", run("exp B 21", "act B 35 $ 1", "exp B 15"));
    }

    @Test
    void dumpLoop() throws InterruptedException
    {
        fruit();
        // Three callbacks on condition 12 print name, number and text; action 20 runs them for
        // each variable, so three names give 9 lines in groups of three in no fixed order.
        run("on A 12 exp A 26", "on A 12 exp A 24", "on A 12 exp A 25", "act A 20 2 0");
        List<String> lines = printedLines();
        assertEquals(9, lines.size());
        assertEquals(Set.of("apple", "apricot", "banana"), Set.of(lines.get(0), lines.get(3), lines.get(6)));
        int apple = lines.indexOf("apple");
        assertEquals(List.of("1", "red"), lines.subList(apple + 1, apple + 3));
        assertEquals("", run("exp A 26"));
        // B's callbacks add y during a loop over B; the code then printed is expected to be 10,
        // and B ends with one variable.
        run("on B 12 act B 0 y 2", "on B 12 exp B 15", "act B 0 x 1", "act B 20 0 0");
        assertEquals("10", printedLines().get(printedLines().size() - 1));
        assertEquals("1", run("exp B 20"));
    }

    @Test
    void modifiedFlag() throws InterruptedException
    {
        run("new A 0 0");
        // Condition 5 is false on a new object, true after a set, cleared by action 24 and set
        // again by action 23.
        assertEquals("false", run("cnd A 5"));
        assertEquals("true", run("act A 0 x 1", "cnd A 5"));
        assertEquals("false", run("act A 24", "cnd A 5"));
        assertEquals("true", run("act A 23", "cnd A 5"));
    }

    @Test
    void errors() throws InterruptedException
    {
        // Adding to a name that does not exist raises code 9 with text Invalid key; reading
        // through address 0 changes the text to Invalid address.
        run("new A 0 0", "act A 1 nokey 1");
        assertEquals("true", run("cnd A 11"));
        assertEquals("9", run("exp A 15"));
        assertEquals("Invalid key", run("exp A 16"));
        assertEquals("Invalid address", run("exp A 5 0", "exp A 16"));
        // Action 19 clears the error: condition 11 turns false, the code reads 0 and the text is
        // empty.
        run("act A 19");
        assertEquals("false", run("cnd A 11"));
        assertEquals("0", run("exp A 15"));
        assertEquals("", run("exp A 16"));
    }

    @Test
    void arrayFile() throws InterruptedException
    {
        fruit();
        // Saving with last parameter 0 finishes within the action, so A's callback line, true, is
        // the only output so far.
        run("on A 10 cnd A 10", "on B 9 exp B 1 banana", "act A 25 " + file("a.nvar") + " 1 0");
        assertEquals(List.of("true"), printedLines());
        run("act B 0 old 1", "act B 26 " + file("a.nvar") + " 0");
        assertEquals("yellow", printedLines().get(1));
        assertEquals("3", run("exp B 20"));
        assertEquals("red", run("exp B 1 apple"));
        assertEquals("2", run("exp B 0 apricot"));
        assertEquals("false", run("cnd B 14 apricot"));
        run("new P 0 0");
        // With twelve entries in P, expression 14 reads 100 after both the save and the load.
        for (int i = 1; i <= 12; i++)
            run("act P 0 k" + i + " " + i);
        assertEquals("100", run("act P 25 " + file("p.nvar") + " 0 0", "exp P 14"));
        assertEquals("100", run("act P 26 " + file("p.nvar") + " 0", "exp P 14"));
        // Loading a file that does not exist reports code 7.
        assertEquals("7", run("act B 26 " + file("none.nvar") + " 0", "exp B 15"));
        assertEquals("grüße", run("act A 8 \"näme\" grüße", "act A 25 " + file("u.nvar") + " 0 0", "act B 26 " + file("u.nvar") + " 0", "exp B 1 \"näme\""));
        // With last parameter 1 the result is expected only after frames run, so the test loops
        // until A's callback prints true.
        run("act A 0 late 4", "act A 25 " + file("t.nvar") + " 0 1");
        loopUntilPrinted("true");
        // Callbacks accumulate: the banana one still runs first, so the late one, registered after
        // it, prints the last line, 4.
        run("act B 11", "on B 9 exp B 0 late", "act B 26 " + file("t.nvar") + " 1");
        loopUntilPrinted("4");
    }

    @Test
    void encryptedArrayFile() throws InterruptedException
    {
        fruit();
        run("on B 9 exp B 1 apple", "act A 27 " + file("e.nvar") + " 1 secret 0", "act B 28 " + file("e.nvar") + " secret 0");
        assertEquals("red", printedLines().get(0));
        assertEquals("3", run("exp B 20"));
        // A wrong key loads nothing and leaves a nonzero code that the test does not pin down.
        run("new W 0 0", "act W 28 " + file("e.nvar") + " wrong 0");
        assertNotEquals("0", run("exp W 15"));
        assertEquals("0", run("exp W 20"));
        run("on A 10 exp A 20", "act A 27 " + file("t.nvar") + " 0 secret 1");
        loopUntilPrinted("3");
        run("act B 11", "act B 28 " + file("t.nvar") + " secret 1");
        loopUntilPrinted("red");
        assertEquals("grüße", run("act A 8 \"näme\" grüße", "act A 27 " + file("u.nvar") + " 0 secret 0", "act B 28 " + file("u.nvar") + " secret 0", "exp B 1 \"näme\""));
    }

    @Test
    void iniFile() throws InterruptedException
    {
        fruit();
        // zcfg makes A's count 4, which B's callback prints once the load ends.
        run("act A 0 zcfg 3", "on B 9 exp B 20", "act A 29 " + file("a.ini") + " main \"\" 1 0");
        run("act B 30 " + file("a.ini") + " \"\" \"\" 0");
        assertEquals("4", printedLines().get(0));
        assertEquals("red", run("exp B 1 apple"));
        assertEquals("1", run("exp B 0 apple"));
        assertEquals("false", run("cnd B 13 banana"));
        // A second form with the extra texts cfg and _n writes and reads d.ini; B, emptied first,
        // ends with zcfg 3 and four names.
        run("act A 21 " + file("d.ini") + " 0 0 cfg _n main", "act B 11", "act B 22 " + file("d.ini") + " 0 \"\" _n");
        assertEquals("3", run("exp B 0 zcfg"));
        assertEquals("4", run("exp B 20"));
        run("on A 10 cnd A 10", "act A 29 " + file("t.ini") + " main \"\" 0 1");
        loopUntilPrinted("true");
        run("act B 11", "act B 30 " + file("t.ini") + " \"\" \"\" 1");
        loopUntilPrinted("4");
    }

    @Test
    void csvFile() throws InterruptedException
    {
        fruit();
        // s holds a space and ö, so the CSV file must carry both; B's callback prints it after the
        // load.
        run("act A 8 s \"two wörds\"", "on B 9 exp B 1 s", "act A 31 " + file("a.csv") + " 1 0", "act B 32 " + file("a.csv") + " 0");
        assertEquals("two wörds", printedLines().get(0));
        assertEquals("4", run("exp B 20"));
        assertEquals("2", run("exp B 0 apricot"));
        assertEquals("false", run("cnd B 13 banana"));
        assertEquals("7", run("act B 32 " + file("none.csv") + " 0", "exp B 15"));
        run("on A 10 cnd A 10", "act A 31 " + file("t.csv") + " 0 1");
        loopUntilPrinted("true");
        run("act B 11", "act B 32 " + file("t.csv") + " 1");
        loopUntilPrinted("two wörds");
    }

    @Test
    void xmlFile() throws InterruptedException
    {
        fruit();
        // The XML pair repeats the checks: texts, numbers, empty text kept empty, code 7 for a
        // missing file, non-ASCII names and a deferred round trip.
        run("on B 9 exp B 1 apple", "act A 33 " + file("a.xml") + " 0 0", "act B 34 " + file("a.xml") + " 0");
        assertEquals("red", printedLines().get(0));
        assertEquals("3", run("exp B 20"));
        assertEquals("2", run("exp B 0 apricot"));
        assertEquals("false", run("cnd B 14 apricot"));
        assertEquals("7", run("act B 34 " + file("none.xml") + " 0", "exp B 15"));
        assertEquals("grüße", run("act A 8 \"näme\" grüße", "act A 33 " + file("u.xml") + " 0 0", "act B 34 " + file("u.xml") + " 0", "exp B 1 \"näme\""));
        run("on A 10 cnd A 10", "act A 33 " + file("t.xml") + " 1 1");
        loopUntilPrinted("true");
        run("act B 11", "act B 34 " + file("t.xml") + " 1");
        loopUntilPrinted("red");
    }

    @Test
    void globalObjectsShareASetThatOutlivesThem() throws InterruptedException
    {
        // G1, G2 and L are all named G, but only the first two are global and share hp; L, local,
        // and H, global under another name, see none of it.
        run("new G1 1 0 G", "new G2 1 0 G", "new L 0 0 G", "new H 1 0", "act G1 0 hp 10");
        assertEquals("10", run("exp G2 0 hp"));
        assertEquals("0", run("exp L 20"));
        assertEquals("0", run("exp H 20"));
        // With every G object deleted, a new global G still finds hp 10.
        run("del G1", "del G2", "new G3 1 0 G");
        assertEquals("10", run("exp G3 0 hp"));
        // H2 reuses name H and sets mp; G4 sees hp 10 but not mp, so H's set and G's set stay
        // apart.
        run("del G3", "del H", "new H2 1 0 H", "act H2 0 mp 1", "new G4 1 0 G");
        assertEquals("10", run("exp G4 0 hp"));
        assertEquals("0", run("exp G4 0 mp"));
    }

    @Test
    void countOfVariableSets() throws InterruptedException
    {
        // G1 and G2 share one set and L has its own, so 30 gives 2; a new local M makes 3.
        run("new G1 1 0 G", "new G2 1 0 G", "new L 0 0");
        assertEquals("2", run("exp L 30"));
        assertEquals("3", run("new M 0 0", "exp L 30"));
    }

    @Test
    void framePosition() throws InterruptedException
    {
        run("new L 0 0", "act L 0 a 1", "act L 8 a one");
        assertEquals("true", run("save L"));
        run("act L 0 a 2", "act L 0 b 3");
        // Loading undoes the later changes: a reads 1 and one again, and b is gone, leaving 1
        // name.
        assertEquals("true", run("load L"));
        assertEquals("1", run("exp L 0 a"));
        assertEquals("one", run("exp L 1 a"));
        assertEquals("1", run("exp L 20"));
        run("new H 1 0", "new G1 1 0 G", "act G1 0 hp 10");
        assertEquals("true", run("save G1"));
        run("act G1 0 hp 50", "act G1 0 mp 5");
        assertEquals("true", run("load G1"));
        assertEquals("10", run("exp G1 0 hp"));
        assertEquals("1", run("exp G1 20"));
        // G2 joins G after the load and sets hp 60, which G1 then reads, so the loaded object
        // still shares the global set.
        run("new G2 1 0 G", "act G2 0 hp 60");
        assertEquals("60", run("exp G1 0 hp"));
    }
}
