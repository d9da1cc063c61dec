import Objects.CExtension;
import Objects.CObject;

import Services.CFile;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Implements Serializable, yet all table state lives in the raw m_map and m_creationOrder
 * collections, which hold nvarKey and nvarValue objects.
 */
public class nvarNamedVariables implements Serializable
{
    // Error congigs
    public static int ERR_NOERROR       = 0;
    /**
     * Error codes are small ints kept in m_errorNumber as a short, and each one is also an index
     * into ERR_TEXTS. A new code therefore needs a matching text at the same position; for
     * example, ERR_INVALIDKEY (9) reads as "Invalid key".
     */
    public static int ERR_SAVING        = 1;
    public static int ERR_LOADING       = 2;
    public static int ERR_NOTFOUND      = 3;
    public static int ERR_UNKNOWN       = 4;

    /**
     * These codes continue the numbering used by ERR_TEXTS, so code 5 prints "Is loading" and code
     * 6 prints "Is saving".
     */
    public static int ERR_ISLOADING     = 5;
    public static int ERR_ISSAVEING     = 6;
    public static int ERR_FILENOTFOUND  = 7;
    public static int ERR_INVALIDADDRESS= 8;
    public static int ERR_INVALIDKEY    = 9;
    /**
     * GetError returns ERR_DUMPING when a call is refused because DumpArray is looping.
     */
    public static int ERR_DUMPING       = 10;

    // Error texts, by error number
    public static String[] ERR_TEXTS    = { "", "Error saving", "Error loading", "Not found", "Unknown error",
                                            "Is loading", "Is saving", "File not found", "Invalid address",
                                            "Invalid key", "Dumping" };

    /**
     * Bit flags for IsError and GetError. They are distinct powers of two so they can be OR'ed;
     * for example, TEST_ERRSAVING | TEST_ERRLOADING is 3 and tests both the saving and the loading
     * state.
     */
    public static int TEST_ERRLOADING   = 1;
    public static int TEST_ERRSAVING    = 2;
    public static int TEST_ERRDUMPING   = 4;


    // Struct
    long m_lCreationNumber = 0;
    /**
     * Set by AddModifyValue, AddModifyString, the arithmetic actions and DeleteVariable.
     * ClearArray is the only method that resets it.
     */
    boolean m_bModified = false; // nvar has been modified since loading?

    // Vars
    boolean m_bIsSaving, m_bIsLoading;
    /**
     * Holds the outcome of the latest call, because most public methods begin with ClearError. The
     * boolean file functions return true exactly when it still equals ERR_NOERROR at their end.
     */
    short m_errorNumber;
    /**
     * True only while DumpArray walks its range. It blocks the add, delete, crop, replace, merge
     * and load actions with ERR_DUMPING and makes the GetDump getters return the current element.
     */
    boolean m_bIsDumping;
    /**
     * Passed to every nvarKey this class builds, so lookups, removals and key comparisons all
     * follow the rule chosen at construction.
     */
    boolean m_bCaseInsensitive;
    /**
     * Raw map from nvarKey to nvarValue. Its iteration order, not creation order, defines the
     * index, the first and last address, and the previous and next address of each entry.
     */
    HashMap m_map;
    /**
     * nvarKey list in first-insertion order. The add methods append only keys that are new, and
     * DeleteVariable and the crops remove keys, so the savers can replay entries in the order they
     * were created.
     */
    ArrayList m_creationOrder;
    /**
     * Current element of a DumpArray loop. GetDumpValue, GetDumpString and GetDumpKey read it
     * while m_bIsDumping is true.
     */
    nvarValue m_dumpIter;

    // Progress Report for threading
    double m_fileProgress;


    // Temp data, Not thread safety when blocking is not in effect
    Object                                     m_itLastKeyFound;

    /**
     * The case-sensitivity flag is fixed for the life of the instance; every key built afterwards
     * uses it.
     */
    public nvarNamedVariables(boolean bInsensitive)
    {
        ClearError();
        m_bIsSaving = false;
        m_bIsLoading = false;
        m_bIsDumping = false;
        m_bCaseInsensitive = bInsensitive;
        // Both collections start empty and are kept in step: each method that adds or removes a
        // key updates m_map and m_creationOrder together.
        m_map = new HashMap();
        m_creationOrder = new ArrayList();
        // No key has been found yet, so GetLastKeyExistsValue returns 0 and GetLastKeyExistsString
        // returns "" until a search succeeds.
        m_itLastKeyFound = null;
    }

    void ClearError()
    {
        m_errorNumber = (short)ERR_NOERROR;
    }

    String GetErrorString()
    {
        // Indexes ERR_TEXTS with the current code, so ERR_NOERROR gives an empty string and each
        // code from 1 to 10 gives its text.
        return ERR_TEXTS[m_errorNumber];
    }

    // ************** Basic Operations ******************

    // ----------------------------------
    // AddModifyValue
    // Adds a new value or modifies an old value
    // ----------------------------------
    public void AddModifyValue(String key, int newVal)
    {
        // The error is cleared before the busy test, so a refused call leaves only the busy code,
        // such as ERR_SAVING while a save is flagged.
        ClearError();
        // Saving, loading and dumping all block this action, so m_map is not changed while a file
        // is written, read or dumped.
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING);
            return;
        }

        // A new nvarKey built from the same text and flag is used for the lookup. Matching relies
        // on nvarKey's equality, not on object identity.
        Object it = m_map.get(new nvarKey(m_bCaseInsensitive, key));
        nvarValue newNvval = new nvarValue(newVal);
        // An existing nvarValue is updated in place and keeps its position in m_creationOrder.
        // Otherwise a fresh value is stored and the key is appended to that list.
        if (it != null && (it instanceof nvarValue)) {
            // If the key value exists, update the value
            newNvval = (nvarValue)it;
            newNvval.setIntValue(newVal);
        } else {
            // if the key doesn't exist add it to the creation order array
            m_creationOrder.add(new nvarKey(m_bCaseInsensitive, key));
        }
        // For an existing key the put stores the same value object again. HashMap keeps the
        // original key object on such a put, so this put never creates a duplicate entry.
        m_map.put(new nvarKey(m_bCaseInsensitive, key), newNvval);
        // Marks the table as changed for both a new key and an update.
        m_bModified = true;
    }


    // ----------------------------------
    // AddToVariable
    // Adds a value to an existing variable
    // ----------------------------------
    public void AddToVariable(String key, int val)
    {
        // Only the save and load states block the arithmetic actions, so these actions also run
        // while DumpArray is looping, unlike AddModifyValue.
        ClearError();
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING);
            return;
        }
        // Unlike AddModifyValue, this action never creates a missing key: the else branch leaves
        // m_map untouched and only sets ERR_INVALIDKEY.
        if (m_map.containsKey(new nvarKey(m_bCaseInsensitive, key))) {
            Object it = m_map.get(new nvarKey(m_bCaseInsensitive, key));
            // If the key maps to something that is not an nvarValue, that entry is replaced by a
            // new value holding just val, as if val were added to 0.
            nvarValue newNvval = new nvarValue(val);
            if (it != null && (it instanceof nvarValue)) {

                // If the key value exists, update the value
                newNvval = (nvarValue)it;
                // Plain int addition wraps on overflow: Integer.MAX_VALUE plus 1 becomes
                // Integer.MIN_VALUE, and no error is set.
                newNvval.setIntValue(newNvval.getIntValue() + val);
            }
            m_map.put(new nvarKey(m_bCaseInsensitive, key), newNvval);
            m_bModified = true;

            // Invalid key error
        } else {
            // The string part and m_creationOrder are untouched on this path.
            m_errorNumber = (short)ERR_INVALIDKEY;
        }
    }


    // ----------------------------------
    // SubFromVariable
    // Subs a value from an existing variable
    // ----------------------------------
    public void SubFromVariable(String key, int val)
    {
        // Same rules as AddToVariable: only saving or loading refuses the call, and a missing key
        // gives ERR_INVALIDKEY.
        ClearError();
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING);
            return;
        }
        if (m_map.containsKey(new nvarKey(m_bCaseInsensitive, key))) {
            Object it = m_map.get(new nvarKey(m_bCaseInsensitive, key));
            // The fallback starts at -val, so an entry that is not an nvarValue ends up as 0 -
            // val, which matches the subtraction below.
            nvarValue newNvval = new nvarValue(-val);
            if (it != null && (it instanceof nvarValue)) {

                // If the key value exists, update the value
                newNvval = (nvarValue)it;
                // Subtraction wraps as well: Integer.MIN_VALUE minus 1 gives Integer.MAX_VALUE.
                newNvval.setIntValue(newNvval.getIntValue() - val);
            }
            m_map.put(new nvarKey(m_bCaseInsensitive, key), newNvval);
            m_bModified = true;
            // Invalid key error
        } else {
            m_errorNumber = (short)ERR_INVALIDKEY;
        }
    }


    // ----------------------------------
    // MultiVariable
    // multiplies a variable
    // ----------------------------------
    public void MultiVariable(String key, int val)
    {
        // Follows the same pattern as AddToVariable, with multiplication as the operation.
        ClearError();
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING);
            return;
        }
        if (m_map.containsKey(new nvarKey(m_bCaseInsensitive, key))) {
            Object it = m_map.get(new nvarKey(m_bCaseInsensitive, key));
            // The fallback is 0, which is what any val times 0 would give.
            nvarValue newNvval = new nvarValue(0);
            if (it != null && (it instanceof nvarValue)) {

                // If the key value exists, update the value
                newNvval = (nvarValue)it;
                // Overflow wraps silently: 65536 times 65536 is 2 to the 32nd power and gives 0 in
                // int arithmetic.
                newNvval.setIntValue(newNvval.getIntValue() * val);
            }
            m_map.put(new nvarKey(m_bCaseInsensitive, key), newNvval);
            m_bModified = true;
            // Invalid key error
        } else {
            m_errorNumber = (short)ERR_INVALIDKEY;
        }
    }


    // ----------------------------------
    // DivVariable
    // divides a variable
    // ----------------------------------
    public void DivVariable(String key, int val)
    {
        // Follows the same pattern as AddToVariable, but tests the divisor before any division.
        ClearError();
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING);
            return;
        }
        if (m_map.containsKey(new nvarKey(m_bCaseInsensitive, key))) {
            // A zero divisor leaves the value as it is
            if (val == 0) {
                // The zero test sits inside the found branch, so a missing key with val 0 still
                // reports ERR_INVALIDKEY, while a found key reports ERR_UNKNOWN and no
                // ArithmeticException is thrown.
                m_errorNumber = (short)ERR_UNKNOWN;
                return;
            }
            // This point is reached only with a non-zero divisor.
            Object it = m_map.get(new nvarKey(m_bCaseInsensitive, key));
            nvarValue newNvval = new nvarValue(0);
            if (it != null && (it instanceof nvarValue)) {

                // If the key value exists, update the value
                newNvval = (nvarValue)it;
                // Java int division truncates toward zero: -7 / 2 gives -3, and Integer.MIN_VALUE
                // / -1 wraps back to Integer.MIN_VALUE without an exception.
                newNvval.setIntValue(newNvval.getIntValue() / val);
            }
            m_map.put(new nvarKey(m_bCaseInsensitive, key), newNvval);
            m_bModified = true;
            // Invalid key error
        } else {
            m_errorNumber = (short)ERR_INVALIDKEY;
        }
    }


    // ----------------------------------
    // ModVariable
    // Modulus a variable
    // ----------------------------------
    public void ModVariable(String key, int val)
    {
        // Follows the same pattern as DivVariable, using the remainder operator.
        ClearError();
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING);
            return;
        }
        if (m_map.containsKey(new nvarKey(m_bCaseInsensitive, key))) {
            // A zero divisor leaves the value as it is
            if (val == 0) {
                // A val of 0 would make % throw ArithmeticException, so the call stops here with
                // ERR_UNKNOWN.
                m_errorNumber = (short)ERR_UNKNOWN;
                return;
            }
            Object it = m_map.get(new nvarKey(m_bCaseInsensitive, key));
            nvarValue newNvval = new nvarValue(0);
            if (it != null && (it instanceof nvarValue)) {

                // If the key value exists, update the value
                newNvval = (nvarValue)it;
                // The remainder takes the sign of the dividend: -7 % 2 gives -1 and 7 % -2 gives
                // 1.
                newNvval.setIntValue(newNvval.getIntValue() % val);
            }
            m_map.put(new nvarKey(m_bCaseInsensitive, key), newNvval);
            m_bModified = true;
            // Invalid key error
        } else {
            m_errorNumber = (short)ERR_INVALIDKEY;
        }
    }


    // ----------------------------------
    // ModifyAtAddress (Int)
    // Modifies a value at the specified address
    // ----------------------------------
    public void ModifyAtAddress(int addr, int newVal)
    {
        ClearError();
        // Dumping does not block this action, so it can change values while DumpArray is
        // generating events.
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING);
            return;
        }
        // Lookup the variable via the address passed
        Object[] keys = m_map.keySet().toArray();
        // Keys and values are read from the same unchanged HashMap, whose key set and value
        // collection iterate in the same order, so keys[i] is the key of values[i].
        Object[] values = m_map.values().toArray();
        for (int i = 0; i < values.length; i++) {
            // The address is the hashCode of the stored value object. The first value in map order
            // with that hash is used, and when none matches the loop ends and ERR_INVALIDADDRESS
            // is set.
            if (values[i].hashCode() == addr) {
                nvarKey mykey = (nvarKey)keys[i];
                Object it = m_map.get(mykey);
                nvarValue newNvval = new nvarValue(newVal);
                if (it != null && (it instanceof nvarValue)) {

                    // If the key exists, update the value
                    newNvval = (nvarValue)it;
                    newNvval.setIntValue(newVal);
                }
                // Only an existing entry can match, so m_creationOrder needs no change here.
                m_map.put(mykey, newNvval);
                return;
            }
        }

        // Invalid address
        m_errorNumber = (short)ERR_INVALIDADDRESS;
    }

    // ----------------------------------
    // ModifyAtAddress (String)
    // Modifies a value at the specified address
    // ----------------------------------
    public void ModifyAtAddress(int addr, String newStr)
    {
        ClearError();
        // Uses the same address search as the int overload; the matched value receives newStr
        // through setStrValue instead.
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING);
            return;
        }
        // Lookup the variable via the address passed
        Object[] keys = m_map.keySet().toArray();
        Object[] values = m_map.values().toArray();
        for (int i = 0; i < values.length; i++) {
            if (values[i].hashCode() == addr) {
                nvarKey mykey = (nvarKey)keys[i];
                Object it = m_map.get(mykey);
                nvarValue newNvval = new nvarValue(newStr);
                if (it != null && (it instanceof nvarValue)) {

                    // If the key exists, update the value
                    newNvval = (nvarValue)it;
                    // The value object is updated in place, so its hashCode address is the same
                    // one the caller passed in.
                    newNvval.setStrValue(newStr);
                }
                m_map.put(mykey, newNvval);
                return;
            }
        }

        // Invalid address
        m_errorNumber = (short)ERR_INVALIDADDRESS;
    }

    // ----------------------------------
    // AddModifyString
    // add or modifies a String
    // ----------------------------------
    public void AddModifyString(String key, String newVal)
    {
        // Mirrors AddModifyValue for the string part. ReplaceAll, the merges and the loaders call
        // both methods on one key, and the second call finds the entry the first call created, so
        // the key is appended to m_creationOrder only once.
        ClearError();
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING);
            return;
        }

        // Uses the same lookup as AddModifyValue; the string is written in place when the entry
        // exists.
        Object it = m_map.get(new nvarKey(m_bCaseInsensitive, key));
        nvarValue newNvval = new nvarValue(newVal);
        if (it != null && (it instanceof nvarValue)) {
            // If the key value exists, update the value
            newNvval = (nvarValue)it;
            newNvval.setStrValue(newVal);
        } else {
            // if the key doesn't exist add it to the creation order array
            m_creationOrder.add(new nvarKey(m_bCaseInsensitive, key));
        }
        m_map.put(new nvarKey(m_bCaseInsensitive, key), newNvval);
        m_bModified = true;
    }


    // ----------------------------------
    // DeleteVariable
    // deletes an existing variable
    // ----------------------------------
    public void DeleteVariable(String key)
    {
        // A missing key is not an error here: the call ends with ERR_NOERROR and nothing changes.
        ClearError();
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING);
            return;
        }
        // The key is looked up before removal so that m_bModified is set only when something was
        // deleted.
        if (m_map.containsKey(new nvarKey(m_bCaseInsensitive, key))) {
            m_map.remove(new nvarKey(m_bCaseInsensitive, key));
            // ArrayList.remove(Object) drops the first list element equal to the new nvarKey,
            // which keeps m_creationOrder in step with m_map.
            m_creationOrder.remove(new nvarKey(m_bCaseInsensitive, key));
            m_bModified = true;
        }
    }


    // ----------------------------------
    // ClearArray
    // Ease of use: Same as ClearArray(true)
    // ----------------------------------
    public void ClearArray()
    {
        // Blocks on the busy states by default. The loaders call ClearArray(false) after their own
        // checks instead.
        ClearArray(true);
    }

    // ----------------------------------
    // ClearArray
    // Deletes all variables
    //
    // blBlockOnError - Block if an error is in effect
    // ----------------------------------
    public void ClearArray(boolean blBlockOnError)
    {
        ClearError();
        // When blBlockOnError is false the busy test is skipped, which lets the file loaders empty
        // the table without it.
        if (blBlockOnError) {
            if (IsError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING)) {
                m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING);
                return;
            }
        }
        // Both collections are emptied together so no stale key is left in m_creationOrder.
        m_map.clear();
        m_creationOrder.clear();

        // Resetting the counter and m_bModified makes the empty table count as unmodified.
        m_lCreationNumber = 0;
        m_bModified = false;
    }


    // ----------------------------------
    // CropWhenKeyStartsWith
    // Deletes all variables that start with the specified text
    // ----------------------------------
    public void CropWhenKeyStartsWith(String startText, boolean ignoreCase)
    {
        ClearError();
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING);
            return;
        }
        // The keys come from a snapshot array, so removing entries during the loop never touches a
        // live iterator over m_map.
        Object[] keys = m_map.keySet().toArray();
        for(int i = 0 ; i < keys.length ; i++) {
            nvarKey mykey = (nvarKey)keys[i];
            // An empty prefix matches nothing, and a key shorter than the prefix is skipped, which
            // also keeps substring in range; for example, prefix "hp" against key "h" is skipped.
            if(startText.length() <= 0 || startText.length() > mykey.toString().length()) { continue; }
            // Example: prefix "pl" against key "player1" compares "pl" with "pl", and the entry is
            // removed from both collections.
            String subStr = mykey.toString().substring(0, startText.length());
            if(ignoreCase) {
                if(subStr.equalsIgnoreCase(startText)) {
                    m_map.remove(mykey);
                    m_creationOrder.remove(mykey);
                }
            } else {
                if(subStr.equals(startText)) {
                    m_map.remove(mykey);
                    m_creationOrder.remove(mykey);
                }
            }
        }
    }


    // ----------------------------------
    // CropWhenKeyEndsWith
    // Deletes all variables that end with the specified text
    // ----------------------------------
    public void CropWhenKeyEndsWith(String endText, boolean ignoreCase)
    {
        ClearError();
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING);
            return;
        }
        // Uses the same snapshot loop as CropWhenKeyStartsWith, matching on the tail of the key
        // instead.
        Object[] keys = m_map.keySet().toArray();
        for(int i = 0 ; i < keys.length ; i++) {
            nvarKey mykey = (nvarKey)keys[i];
            if(endText.length() <= 0 || endText.length() > mykey.toString().length()) { continue; }
            // For key "scoreP1" and text "P1" the tail starts at 7 - 2 = 5 and yields "P1", so the
            // entry is removed.
            String subStr = mykey.toString().substring(mykey.toString().length() - endText.length());

            if(ignoreCase) {
                if(subStr.equalsIgnoreCase(endText)) {
                    m_map.remove(mykey);
                    m_creationOrder.remove(mykey);
                }
            } else {
                if(subStr.equals(endText)) {
                    m_map.remove(mykey);
                    m_creationOrder.remove(mykey);
                }
            }
        }
    }


    // ----------------------------------
    // CropWhenKeyContains
    // Deletes all variables whose key contains the specified text
    // ----------------------------------
    public void CropWhenKeyContains(String searchFor, boolean ignoreCase)
    {
        ClearError();
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING);
            return;
        }
        Object[] keys = m_map.keySet().toArray();
        for(int i = 0 ; i < keys.length ; i++) {
            nvarKey mykey = (nvarKey)keys[i];
            // An empty search text removes nothing; a key shorter than the text cannot contain it
            // and is skipped.
            if(searchFor.length() <= 0 || searchFor.length() > mykey.toString().length()) { continue; }
            String subStr = mykey.toString();
            // With ignoreCase both strings are lowercased before indexOf, and searchFor stays
            // lowercased for the remaining keys; for example, "Hp" finds "hp" at index 3 in
            // "maxhp".
            if(ignoreCase) { subStr = subStr.toLowerCase(); searchFor = searchFor.toLowerCase(); }
            // A match anywhere in the key counts, including at the very start or the very end.
            if(subStr.indexOf(searchFor) >= 0) {
                m_map.remove(mykey);
                m_creationOrder.remove(mykey);
            }
        }
    }

    // ----------------------------------
    // ReplaceAll
    // replaces all the variables
    // ----------------------------------
    public void ReplaceAll(int sourceAddr, CRunnvar callingObj)
    {
        // The source must be another array: the list entry's hashCode must equal sourceAddr, and
        // sourceAddr must differ from the caller's own address.
        ClearError();
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING);
            return;
        }
        // Lookup the other named variable object via address
        CRunnvar otherObj = null;
        // Only entries that are extensions whose ext is a CRunnvar can be the source. Setting i to
        // the list length ends the scan at the first match.
        CObject[] objectList = callingObj.rh.rhObjectList;
        for(int i = 0 ; i < objectList.length ; i++) {
            if(!(objectList[i] instanceof CExtension)) { continue; }

            // Object is an Extension
            CExtension ext = (CExtension) objectList[i];
            if(ext.ext instanceof CRunnvar) {

                // The object at the source address, as long as it is not the calling object
                if(callingObj.getHashCodeAddress() != sourceAddr && objectList[i].hashCode() == sourceAddr)
                {
                    otherObj = (CRunnvar)ext.ext;
                    i = objectList.length;
                }
            }
        }
        // A missing or self address stops the call here, before anything is cleared.
        if(otherObj == null) { m_errorNumber = (short)ERR_INVALIDADDRESS; return; }

        // The table is emptied only after the source was found. ClearArray also resets
        // m_bModified, which the copies below set again.
        ClearArray();
        // Copies follow the source map's iteration order, so the new m_creationOrder reflects that
        // order rather than the source's creation order.
        Object[] keys = otherObj.m_pVarMap.m_map.keySet().toArray();
        for(int i = 0 ; i < keys.length ; i++) {
            nvarKey mykey = (nvarKey)keys[i];
            // The string is copied first and creates the entry. The int is then added to that same
            // value only when the source has one.
            AddModifyString(mykey.toString(), ((nvarValue)otherObj.m_pVarMap.m_map.get(mykey)).getStrValue());
            // A source entry without an int part leaves the copy with only what the string copy
            // gave it.
            if(((nvarValue)otherObj.m_pVarMap.m_map.get(mykey)).hasIntValue()) {
                AddModifyValue(mykey.toString(), ((nvarValue)otherObj.m_pVarMap.m_map.get(mykey)).getIntValue());
            }
        }
    }


    // ----------------------------------
    // ReplaceStartsWith
    // replaces all the variables that start with text
    // ----------------------------------
    public void ReplaceStartsWith(int sourceAddr, String subStr, boolean ignoreCase, CRunnvar callingObj)
    {
        ClearError();
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING);
            return;
        }
        // Lookup the other named variable object via address
        CRunnvar otherObj = null;
        CObject[] objectList = callingObj.rh.rhObjectList;
        for(int i = 0 ; i < objectList.length ; i++) {
            if(!(objectList[i] instanceof CExtension)) { continue; }

            // Object is an Extension
            CExtension ext = (CExtension) objectList[i];
            if(ext.ext instanceof CRunnvar) {

                // The object at the source address, as long as it is not the calling object
                if(callingObj.getHashCodeAddress() != sourceAddr && objectList[i].hashCode() == sourceAddr)
                {
                    otherObj = (CRunnvar)ext.ext;
                    i = objectList.length;
                }
            }
        }
        if(otherObj == null) { m_errorNumber = (short)ERR_INVALIDADDRESS; return; }

        // Unlike a merge, every current entry is dropped first and only source keys with the
        // prefix are copied back, so keys without the prefix are lost from this table.
        ClearArray();
        Object[] keys = otherObj.m_pVarMap.m_map.keySet().toArray();
        for(int i = 0 ; i < keys.length ; i++) {
            nvarKey mykey = (nvarKey)keys[i];
            // An empty subStr skips every source key, so the call leaves this table empty.
            if(subStr.length() <= 0 || subStr.length() > mykey.toString().length()) { continue; }
            // Example: subStr "lv" against source key "lvMax" compares "lv" with "lv" and copies
            // lvMax.
            String substr2 = mykey.toString().substring(0, subStr.length());
            // The value is fetched once per key and reused for both parts.
            nvarValue source = (nvarValue)otherObj.m_pVarMap.m_map.get(mykey);

            if(ignoreCase) {
                if(substr2.equalsIgnoreCase(subStr)) {
                    AddModifyString(mykey.toString(), source.getStrValue());
                    if(source.hasIntValue()) {
                        AddModifyValue(mykey.toString(), source.getIntValue());
                    }
                }
            } else {
                if(substr2.equals(subStr)) {
                    AddModifyString(mykey.toString(), source.getStrValue());
                    if(source.hasIntValue()) {
                        AddModifyValue(mykey.toString(), source.getIntValue());
                    }
                }
            }
        }
    }


    // ----------------------------------
    // ReplaceEndsWith
    // replaces all the variables that end with text
    // ----------------------------------
    public void ReplaceEndsWith(int sourceAddr, String subStr, boolean ignoreCase, CRunnvar callingObj)
    {
        ClearError();
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING);
            return;
        }
        // Lookup the other named variable object via address
        CRunnvar otherObj = null;
        CObject[] objectList = callingObj.rh.rhObjectList;
        for(int i = 0 ; i < objectList.length ; i++) {
            if(!(objectList[i] instanceof CExtension)) { continue; }

            // Object is an Extension
            CExtension ext = (CExtension) objectList[i];
            if(ext.ext instanceof CRunnvar) {

                // The object at the source address, as long as it is not the calling object
                if(callingObj.getHashCodeAddress() != sourceAddr && objectList[i].hashCode() == sourceAddr)
                {
                    otherObj = (CRunnvar)ext.ext;
                    i = objectList.length;
                }
            }
        }
        if(otherObj == null) { m_errorNumber = (short)ERR_INVALIDADDRESS; return; }

        // Same clearing rule as ReplaceStartsWith: only source keys with the matching tail survive
        // in this table.
        ClearArray();
        Object[] keys = otherObj.m_pVarMap.m_map.keySet().toArray();
        for(int i = 0 ; i < keys.length ; i++) {
            nvarKey mykey = (nvarKey)keys[i];
            if(subStr.length() <= 0 || subStr.length() > mykey.toString().length()) { continue; }
            // For key "bossHP" and subStr "HP" the tail starts at 6 - 2 = 4 and yields "HP".
            String substr2 = mykey.toString().substring(mykey.toString().length() - subStr.length());
            nvarValue source = (nvarValue)otherObj.m_pVarMap.m_map.get(mykey);

            if(ignoreCase) {
                if(substr2.equalsIgnoreCase(subStr)) {
                    AddModifyString(mykey.toString(), source.getStrValue());
                    if(source.hasIntValue()) {
                        AddModifyValue(mykey.toString(), source.getIntValue());
                    }
                }
            } else {
                if(substr2.equals(subStr)) {
                    AddModifyString(mykey.toString(), source.getStrValue());
                    if(source.hasIntValue()) {
                        AddModifyValue(mykey.toString(), source.getIntValue());
                    }
                }
            }
        }
    }


    // ----------------------------------
    // ReplaceContains
    // replaces all the variables that contain text
    // ----------------------------------
    public void ReplaceContains(int sourceAddr, String subStr, boolean ignoreCase, CRunnvar callingObj)
    {
        ClearError();
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING);
            return;
        }
        // Lookup the other named variable object via address
        CRunnvar otherObj = null;
        CObject[] objectList = callingObj.rh.rhObjectList;
        for(int i = 0 ; i < objectList.length ; i++) {
            if(!(objectList[i] instanceof CExtension)) { continue; }

            // Object is an Extension
            CExtension ext = (CExtension) objectList[i];
            if(ext.ext instanceof CRunnvar) {

                // The object at the source address, as long as it is not the calling object
                if(callingObj.getHashCodeAddress() != sourceAddr && objectList[i].hashCode() == sourceAddr)
                {
                    otherObj = (CRunnvar)ext.ext;
                    i = objectList.length;
                }
            }
        }
        if(otherObj == null) { m_errorNumber = (short)ERR_INVALIDADDRESS; return; }

        // Same clearing rule: only source keys containing subStr end up in this table.
        ClearArray();
        Object[] keys = otherObj.m_pVarMap.m_map.keySet().toArray();
        for(int i = 0 ; i < keys.length ; i++) {
            nvarKey mykey = (nvarKey)keys[i];
            if(subStr.length() <= 0 || subStr.length() > mykey.toString().length()) { continue; }
            String substr2 = mykey.toString();
            // With ignoreCase both the key and subStr are lowercased, and subStr stays lowercased
            // for the keys that follow.
            if(ignoreCase) { substr2 = substr2.toLowerCase(); subStr = subStr.toLowerCase(); }
            nvarValue source = (nvarValue)otherObj.m_pVarMap.m_map.get(mykey);

            if(substr2.indexOf(subStr) >= 0) {
                AddModifyString(mykey.toString(), source.getStrValue());
                if(source.hasIntValue()) {
                    AddModifyValue(mykey.toString(), source.getIntValue());
                }
            }
        }
    }

    // ----------------------------------
    // DumpArray
    // Loop through all array elements
    // ----------------------------------
    public void DumpArray(int fromIndex, int toIndex, CRunnvar callingObj)
    {
        ClearError();
        // Saving does not block a dump. A load in progress or a dump already running does, which
        // makes a nested DumpArray return ERR_DUMPING.
        if (IsError(TEST_ERRLOADING | TEST_ERRDUMPING)) {
            m_errorNumber = (short)GetError(TEST_ERRLOADING | TEST_ERRDUMPING);
            return;
        }
        // Indexes refer to this snapshot in m_map's iteration order, the same order GetIndexValue
        // uses.
        Object[] vals = m_map.values().toArray();

        // If the fromIndex > toIndex flip the numbers
        int fi = fromIndex, ti = toIndex;
        // The smaller bound becomes the start. Example: fromIndex 5, toIndex 2 with 4 values gives
        // fi = 2.
        fi = Math.min(fi, ti);
        // The larger bound is clamped to the last index. In the same example ti = min(max(5, 2),
        // 3) = 3, so elements 2 and 3 are dumped.
        ti = Math.min(Math.max(fromIndex, ti), vals.length-1);

        // With an empty map ti is -1 and any fi of 0 or more stops here, before m_bIsDumping is
        // set.
        if(fi >= vals.length) { return; }

        // The flag stays true across all events, so the GetDump getters see the current element
        // and the blocked actions refuse to change m_map mid-loop.
        m_bIsDumping = true;
        for (int i = fi; i <= ti; i++) {
            if(i >= vals.length) { continue; }
            // Only the current element is kept; GetDumpKey finds its key later by comparing values
            // by identity.
            m_dumpIter = (nvarValue)vals[i];

            // Make the event occur
            callingObj.ho.generateEvent(nvarCnds.CND_ONDUMPLOOP, callingObj.ho.getEventParam());
        }
        // m_dumpIter still refers to the last element afterwards, but the GetDump getters ignore
        // it once the flag is false.
        m_bIsDumping = false;
    }


    // ******* Collecting Value Condition Group ********


    // ----------------------------------
    // KeyExists
    // Ckecks if a key exists
    // ----------------------------------
    public boolean KeyExists(String key)
    {
        // Has no busy check and no ClearError, so a refused earlier call keeps its code.
        Object it = m_map.get(new nvarKey(m_bCaseInsensitive, key));
        // A hit stores a fresh nvarKey for GetLastKeyExists* to look up again, and a miss clears
        // it, so those getters then return 0 or "".
        if (it != null) { m_itLastKeyFound = new nvarKey(m_bCaseInsensitive, key); } else { m_itLastKeyFound = null; }
        return (m_itLastKeyFound != null);
    }


    // ----------------------------------
    // GetNStartsWith
    // Counts the amount of items that have keys that start with the specified string
    // ----------------------------------
    public int GetNStartsWith(String startText, boolean ignoreCase)
    {
        int start = 0;
        boolean first = true;            // marks where the key was found
        Object it2;
        Object[] keys = m_map.keySet().toArray();

        // the user is looking for all the keys
        if(startText.length() == 0) {
            // An empty startText counts every key and points m_itLastKeyFound at the first key in
            // map order.
            start = keys.length;
            if(keys.length > 0) {
                m_itLastKeyFound = keys[0];
            }
            // the user is looking for a specific key set
        } else {
            for(int i = 0 ; i < keys.length ; i++)
            {
                it2 = keys[i];
                nvarKey mykey = (nvarKey)it2;
                if(startText.length() <= 0 || startText.length() > mykey.toString().length()) { continue; }
                String subStr = mykey.toString().substring(0, startText.length());
                if(ignoreCase) {
                    if(subStr.equalsIgnoreCase(startText)) {
                        // Only the first match is recorded. When nothing matches, m_itLastKeyFound
                        // keeps whatever an earlier search stored.
                        if(first) { m_itLastKeyFound = it2; first = false; }
                        start++;
                    }
                } else {
                    if(subStr.equals(startText)) {
                        if(first) { m_itLastKeyFound = it2; first = false; }
                        start++;
                    }
                }
            }
        }
        // Example: keys "p1", "p2" and "q" with startText "p" give 2.
        return start;
    }


    // ----------------------------------
    // GetNEndsWith
    // Counts the amount of items that have keys that end with the specified string
    // ----------------------------------
    public int GetNEndsWith(String endText, boolean ignoreCase)
    {
        int end = 0;
        boolean first = true;            // marks where the key was found
        Object it2 = null;
        Object[] keys = m_map.keySet().toArray();

        // the user is looking for all the keys
        if(endText.length() == 0) {
            // An empty endText counts every key, just as the empty case in GetNStartsWith does.
            end = keys.length;
            if(keys.length > 0) {
                m_itLastKeyFound = keys[0];
            }
            // the user is looking for a specific key set
        } else {

            for(int i = 0 ; i < keys.length ; i++) {
                it2 = keys[i];
                nvarKey mykey = (nvarKey)it2;
                if(endText.length() <= 0 || endText.length() > mykey.toString().length()) { continue; }

                // For key "hpMax" and endText "max" with ignoreCase, the tail "Max" starts at 5 -
                // 3 = 2 and matches.
                String subStr = mykey.toString().substring(mykey.toString().length() - endText.length());

                if(ignoreCase) {
                    if(subStr.equalsIgnoreCase(endText)) {
                        // The first matching key in map order becomes the last key found.
                        if(first) { m_itLastKeyFound = it2; first = false; }
                        end++;
                    }
                } else {
                    if(subStr.equals(endText)) {
                        if(first) { m_itLastKeyFound = it2; first = false; }
                        end++;
                    }
                }
            }
        }
        return end;
    }

    // ----------------------------------
    // GetNContains
    // Counts the amount of items that have keys that contain the specified string
    // ----------------------------------
    public int GetNContains(String searchFor, boolean ignoreCase)
    {
        int found = 0;
        boolean first = true;            // marks where the key was found
        Object it2 = null;
        Object[] keys = m_map.keySet().toArray();

        // the user is looking for all the keys
        if(searchFor.length() == 0) {
            // An empty searchFor counts every key and points m_itLastKeyFound at the first one.
            found = keys.length;
            if(keys.length > 0) {
                m_itLastKeyFound = keys[0];
            }
            // the user is looking for a specific key set
        } else {

            for(int i = 0 ; i < keys.length ; i++) {
                it2 = keys[i];
                nvarKey mykey = (nvarKey)it2;
                if(searchFor.length() <= 0 || searchFor.length() > mykey.toString().length()) { continue; }

                String subStr = mykey.toString();

                // With ignoreCase both strings are lowercased, so "HP" and "maxhp" match.
                if(ignoreCase) { subStr = subStr.toLowerCase(); searchFor = searchFor.toLowerCase(); }
                if(subStr.indexOf(searchFor) >= 0) {
                    if(first) { m_itLastKeyFound = it2; first = false; }
                    found++;
                }
            }
        }
        return found;
    }



    // ----------------------------------
    // ItemHasValue
    // Checks if an item has a value
    // ----------------------------------
    public boolean ItemHasValue(String key)
    {
        ClearError();
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRLOADING);
            return false;
        }
        // A present key returns hasIntValue directly, with ERR_NOERROR even when the answer is
        // false; only a missing key sets ERR_INVALIDKEY.
        if (m_map.containsKey(new nvarKey(m_bCaseInsensitive, key))) {
            Object it = m_map.get(new nvarKey(m_bCaseInsensitive, key));
            if(it instanceof nvarValue) {
                // Any key mapped to a non-nvarValue falls through to the invalid-key code below.
                return ((nvarValue)it).hasIntValue();
            }
        }
        // Invalid key error
        m_errorNumber = (short)ERR_INVALIDKEY;
        return false;
    }


    // ----------------------------------
    // ItemHasString
    // Checks if an item has a string
    // ----------------------------------
    public boolean ItemHasString(String key)
    {
        ClearError();
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRLOADING);
            return false;
        }
        // Same rules as ItemHasValue, applied to the string part.
        if (m_map.containsKey(new nvarKey(m_bCaseInsensitive, key))) {
            Object it = m_map.get(new nvarKey(m_bCaseInsensitive, key));
            if(it instanceof nvarValue) {
                return ((nvarValue)it).hasStrValue();
            }
        }
        // Invalid key error
        m_errorNumber = (short)ERR_INVALIDKEY;
        return false;
    }

    // ******* Collecting Value Expressions ********

    // ----------------------------------
    // GetValue
    // Gets the value of the named variable
    // ----------------------------------
    public int GetValue(String key)
    {
        ClearError();
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRLOADING);
            return 0;
        }
        // A missing key returns 0 with ERR_INVALIDKEY, so only the error code tells it apart from
        // a stored 0.
        if (m_map.containsKey(new nvarKey(m_bCaseInsensitive, key))) {
            Object it = m_map.get(new nvarKey(m_bCaseInsensitive, key));
            if(it instanceof nvarValue) {
                // An entry whose int part was never set returns whatever nvarValue's getIntValue
                // gives for it.
                return (((nvarValue)it).getIntValue());
            }
        }
        // Invalid key error
        m_errorNumber = (short)ERR_INVALIDKEY;
        return 0;
    }


    // ----------------------------------
    // GetString
    // Gets the string value of the named variable
    // ----------------------------------
    public String GetString(String key)
    {
        ClearError();
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRLOADING);
            return "";
        }
        // Same lookup as GetValue; the missing-key result is "" with ERR_INVALIDKEY.
        if (m_map.containsKey(new nvarKey(m_bCaseInsensitive, key))) {
            Object it = m_map.get(new nvarKey(m_bCaseInsensitive, key));
            if(it instanceof nvarValue) {
                // A value with no string gives "" rather than null, the same text a missing key
                // gives.
                if(((nvarValue)it).getStrValue() == null) { return ""; }
                return (((nvarValue)it).getStrValue());
            }
        }
        // Invalid key error
        m_errorNumber = (short)ERR_INVALIDKEY;
        return "";
    }


    // ----------------------------------
    // GetFirstIndexAddress
    // Gets the first address of the first item in the map
    // ----------------------------------
    public int GetFirstIndexAddress()
    {
        ClearError();
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRLOADING);
            return 0;
        }
        // An empty map returns 0 with no error set.
        if(m_map.size() > 0)
        {
            // "First" means first in HashMap iteration order, not first created.
            Object[] vals = m_map.values().toArray();
            return vals[0].hashCode();
        }
        return 0;
    }


    // ----------------------------------
    // GetLastIndexAddress
    // Gets the first address of the last item in the map
    // ----------------------------------
    public int GetLastIndexAddress()
    {
        ClearError();
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRLOADING);
            return 0;
        }
        if(m_map.size() > 0)
        {
            Object[] vals = m_map.values().toArray();
            // "Last" is the final value in HashMap iteration order, the end that GetNextAddress
            // walks toward.
            return vals[vals.length-1].hashCode();
        }
        return 0;
    }


    // ----------------------------------
    // GetAddressOfKey
    // Gets an address of key  of an item in the map
    // ----------------------------------
    public int GetAddressOfKey(String key)
    {
        ClearError();
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRLOADING);
            return 0;
        }
        if (m_map.containsKey(new nvarKey(m_bCaseInsensitive, key))) {
            Object it = m_map.get(new nvarKey(m_bCaseInsensitive, key));
            if(it instanceof nvarValue) {
                // The address is the value object's hashCode, the number every address-based
                // method searches for.
                return it.hashCode();
            }
        }
        // Invalid key error
        m_errorNumber = (short)ERR_INVALIDKEY;
        return 0;
    }


    // ----------------------------------
    // GetValueFromAddress
    // Gets the value address  of an item in the map
    // ----------------------------------
    public int GetValueFromAddress(int addr)
    {
        ClearError();
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRLOADING);
            return 0;
        }

        Object[] vals = m_map.values().toArray();
        for (int i = 0; i < vals.length; i++) {
            // Linear scan whose cost grows with the table size; the first value in map order whose
            // hashCode equals addr is used.
            if (vals[i].hashCode() == addr && vals[i] instanceof nvarValue) {
                return ((nvarValue)vals[i]).getIntValue();
            }
        }

        // Invalid address
        m_errorNumber = (short)ERR_INVALIDADDRESS;
        return 0;
    }


    // ----------------------------------
    // GetStringFromAddress
    // Gets the string address  of an item in the map
    // ----------------------------------
    public String GetStringFromAddress(int addr)
    {
        ClearError();
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRLOADING);
            return "";
        }
        // Same scan as GetValueFromAddress; a match without a string gives "".
        Object[] vals = m_map.values().toArray();
        for (int i = 0; i < vals.length; i++) {
            if (vals[i].hashCode() == addr && vals[i] instanceof nvarValue) {
                if(((nvarValue)vals[i]).getStrValue() == null) { return ""; }
                return ((nvarValue)vals[i]).getStrValue();
            }
        }
        // Invalid address
        m_errorNumber = (short)ERR_INVALIDADDRESS;
        return "";
    }


    // ----------------------------------
    // GetKeyFromAddress
    // Gets the key address  of an item in the map
    // ----------------------------------
    public String GetKeyFromAddress(int addr)
    {
        ClearError();
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRLOADING);
            return "";
        }
        // The value search runs first, then the key is found separately, because the map is
        // indexed only by key.
        Object[] vals = m_map.values().toArray();
        Object[] keys = m_map.keySet().toArray();
        for (int i = 0; i < vals.length; i++) {
            if (vals[i].hashCode() == addr && vals[i] instanceof nvarValue) {
                for (int i2 = 0; i2 < keys.length; i2++) {
                    // The key is identified by finding the entry whose value is the same object,
                    // compared with ==.
                    if(m_map.get(keys[i2]) == vals[i]) {
                        return keys[i2].toString();
                    }
                }
            }
        }
        // Invalid address
        m_errorNumber = (short)ERR_INVALIDADDRESS;
        return "";
    }

    // ----------------------------------
    // GetLastKeyExistsAddress
    // Gets the value address  of an item in the map
    // ----------------------------------
    public int GetLastKeyExistsAddress()
    {
        ClearError();
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRLOADING);
            return 0;
        }

        if(m_itLastKeyFound != null) {
            // The key is looked up again, so a key deleted since the last search yields 0.
            Object it = m_map.get(m_itLastKeyFound);
            if(it != null && (it instanceof nvarValue)) {
                return it.hashCode();
            }
        }
        return 0;
    }


    // ----------------------------------
    // GetNStartsWithAddress
    // Searches for a key that starts with the specified value and count through them
    // to find the address of the value of the named item you are looking for
    // ----------------------------------
    public int GetNStartsWithAddress(String startText, int itemNum, boolean ignoreCase)
    {
        ClearError();
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRLOADING);
            return 0;
        }

        // found starts at -1 so the first match makes it 0, which makes itemNum zero-based. For
        // keys p1, q, p2 in map order and text "p", itemNum 1 returns the address of p2.
        int found = -1;

        // negative indexes are invalid
        if(itemNum >= 0) {
            // Keys are scanned in map iteration order, so the n-th match can change as entries are
            // added.
            Object[] keys = m_map.keySet().toArray();

            for(int i = 0 ; i < keys.length ; i++)
            {
                nvarKey mykey = (nvarKey)keys[i];
                if(startText.length() <= 0 || startText.length() > mykey.toString().length()) { continue; }
                String subStr = mykey.toString().substring(0, startText.length());

                if(ignoreCase) {
                    if(subStr.equalsIgnoreCase(startText)) {
                        found++;
                    }
                } else {
                    if(subStr.equals(startText)) {
                        found++;
                    }
                }
                // A key that does not match leaves found unchanged; found can only reach itemNum
                // on the matching key itself, which then returns.
                if(found == itemNum) {
                    Object it = m_map.get(mykey);
                    if(it != null && (it instanceof nvarValue)) {
                        return it.hashCode();
                    }
                }
            }
        }
        // Returns 0 for a negative itemNum, an empty text, or fewer than itemNum + 1 matches, and
        // the error code stays ERR_NOERROR.
        return 0;
    }


    // ----------------------------------
    // GetNEndsWithAddress
    // Searches for a key that Ends with the specified value and count through them
    // to find the address of the value of the named item you are looking for
    // ----------------------------------
    public int GetNEndsWithAddress(String endText, int itemNum, boolean ignoreCase)
    {
        ClearError();
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRLOADING);
            return 0;
        }

        // Same zero-based counting as GetNStartsWithAddress, matching on key endings.
        int found = -1;

        // negative indexes are invalid
        if(itemNum >= 0) {
            Object[] keys = m_map.keySet().toArray();

            for(int i = 0 ; i < keys.length ; i++)
            {
                nvarKey mykey = (nvarKey)keys[i];
                if(endText.length() <= 0 || endText.length() > mykey.toString().length()) { continue; }
                // For key "bossHP" and endText "HP", the substring from 4 is compared.
                String subStr = mykey.toString().substring(mykey.toString().length() - endText.length());

                if(ignoreCase) {
                    if(subStr.equalsIgnoreCase(endText)) {
                        found++;
                    }
                } else {
                    if(subStr.equals(endText)) {
                        found++;
                    }
                }

                if(found == itemNum) {
                    Object it = m_map.get(mykey);
                    if(it != null && (it instanceof nvarValue)) {
                        return it.hashCode();
                    }
                }
            }
        }
        return 0;
    }

    // ----------------------------------
    // GetNContainsAddress
    // Searches for a key that contains the specified value and count through them
    // to find the address of the value of the named item you are looking for
    // ----------------------------------
    public int GetNContainsAddress(String searchFor, int itemNum, boolean ignoreCase)
    {
        ClearError();
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRLOADING);
            return 0;
        }

        // Same zero-based counting, matching on text found anywhere in the key.
        int found = -1;

        // negative indexes are invalid
        if(itemNum >= 0) {
            Object[] keys = m_map.keySet().toArray();

            for(int i = 0 ; i < keys.length ; i++)
            {
                nvarKey mykey = (nvarKey)keys[i];
                if(searchFor.length() <= 0 || searchFor.length() > mykey.toString().length()) { continue; }
                String subStr = mykey.toString();

                if(ignoreCase) { subStr = subStr.toLowerCase(); searchFor = searchFor.toLowerCase(); }
                // With ignoreCase, searchFor was already lowercased at this point, matching the
                // lowercased key.
                if(subStr.indexOf(searchFor) >= 0) {
                    found++;
                } else
                {
                    // Non-matches skip the itemNum test entirely.
                    continue;
                }

                if(found == itemNum) {
                    Object it = m_map.get(mykey);
                    if(it != null && (it instanceof nvarValue)) {
                        return it.hashCode();
                    }
                }
            }
        }
        return 0;
    }


    // ----------------------------------
    // GetPreviousAddress
    // Finds the addres of the item before the specified item
    // ----------------------------------
    public int GetPreviousAddress(int addr)
    {
        ClearError();
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRLOADING);
            return 0;
        }
        // Lookup the variable via the address passed
        Object[] vals = m_map.values().toArray();
        Object[] keys = m_map.keySet().toArray();
        for (int i = 0; i < vals.length; i++) {
            // Neighbours come from m_map's iteration order. For values A, B, C the address of B
            // gives A's address, while A has no predecessor and ends in ERR_INVALIDADDRESS.
            if (vals[i].hashCode() == addr && i > 0 && vals[i-1] instanceof nvarValue) {
                for (int i2 = 0; i2 < keys.length; i2++) {
                    // The inner scan confirms that vals[i-1] is mapped under some key before its
                    // address is returned.
                    if(m_map.get(keys[i2]) == vals[i-1]) {
                        return vals[i-1].hashCode();
                    }
                }
            }
        }

        // Invalid address
        m_errorNumber = (short)ERR_INVALIDADDRESS;
        return 0;
    }


    // ----------------------------------
    // GetNextAddress
    // Finds the addres of the next item after the specified item
    // ----------------------------------
    public int GetNextAddress(int addr)
    {
        ClearError();
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRLOADING);
            return 0;
        }
        // Lookup the variable via the address passed
        Object[] vals = m_map.values().toArray();
        Object[] keys = m_map.keySet().toArray();
        for (int i = 0; i < vals.length; i++) {
            // Mirrors GetPreviousAddress: for A, B, C the address of B gives C's address, and C
            // itself ends in ERR_INVALIDADDRESS.
            if (vals[i].hashCode() == addr && i < vals.length-1 && vals[i+1] instanceof nvarValue) {
                for (int i2 = 0; i2 < keys.length; i2++) {
                    if(m_map.get(keys[i2]) == vals[i+1]) {
                        return vals[i+1].hashCode();
                    }
                }
            }
        }

        // Invalid address
        m_errorNumber = (short)ERR_INVALIDADDRESS;
        return 0;
    }


    // ----------------------------------
    // GetLastKeyExistsValue
    // Gets the value of the last key found
    // ----------------------------------
    public int GetLastKeyExistsValue()
    {
        // Skips ClearError, so after a successful call m_errorNumber still holds the code left by
        // the previous call.
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRLOADING);
            return 0;
        }

        if(m_itLastKeyFound != null) {
            Object it = m_map.get(m_itLastKeyFound);
            if(it != null && (it instanceof nvarValue)) {
                return ((nvarValue)it).getIntValue();
            }
        }
        return 0;
    }


    // ----------------------------------
    // GetLastKeyExistsString
    // Gets the string value of the last key found
    // ----------------------------------
    public String GetLastKeyExistsString()
    {
        // Same rules as GetLastKeyExistsValue; a value with no string gives "".
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRLOADING);
            return "";
        }

        if(m_itLastKeyFound != null) {
            Object it = m_map.get(m_itLastKeyFound);
            if(it != null && (it instanceof nvarValue)) {
                if(((nvarValue)it).getStrValue() == null) { return ""; }
                return ((nvarValue)it).getStrValue();
            }
        }
        return "";
    }


    // ----------------------------------
    // GetDumpValue
    // Gets the value of the dump iterator
    // ----------------------------------
    public int GetDumpValue()
    {
        // Outside a DumpArray loop the result is 0.
        if(!m_bIsDumping) { return 0; }
        return m_dumpIter.getIntValue();
    }


    // ----------------------------------
    // GetDumpString
    // Gets the string value of the dump iterator
    // ----------------------------------
    public String GetDumpString()
    {
        // Outside a DumpArray loop, or for an element without a string, the result is "".
        if(!m_bIsDumping) { return ""; }
        if(m_dumpIter.getStrValue() == null) { return ""; }
        return m_dumpIter.getStrValue();
    }


    // ----------------------------------
    // GetDumpKey
    // Gets the key value of the dump iterator
    // ----------------------------------
    public String GetDumpKey()
    {
        if(!m_bIsDumping) { return ""; }
        // The key is found by searching for the entry whose value is the dump element itself,
        // compared with ==.
        Object[] keys = m_map.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            // Every key is scanned until that identity match, so each call costs time in
            // proportion to the table size.
            if(m_map.get(keys[i]) == m_dumpIter) {
                return keys[i].toString();
            }
        }
        return "";
    }


    // ----------------------------------
    // GetIndexValue
    // Gets the value of an index
    // ----------------------------------
    public int GetIndexValue(int index)
    {
        // Has no busy check. The index is a position in HashMap iteration order, and out-of-range
        // indexes, negative ones included, give 0.
        Object[] vals = m_map.values().toArray();
        if(index >= 0 && index < vals.length) {
            return ((nvarValue)vals[index]).getIntValue();
        }
        return 0;
    }


    // ----------------------------------
    // GetIndexString
    // Gets the string value of an index
    // ----------------------------------
    public String GetIndexString(int index)
    {
        // Same indexing as GetIndexValue; out of range or no string gives "".
        Object[] vals = m_map.values().toArray();
        if(index >= 0 && index < vals.length) {
            if(((nvarValue)vals[index]).getStrValue() == null) { return ""; }
            return ((nvarValue)vals[index]).getStrValue();
        }
        return "";
    }


    // ----------------------------------
    // GetIndexKey
    // Gets the key of an index
    // ----------------------------------
    public String GetIndexKey(int index)
    {
        // Uses the key snapshot, whose order matches the value snapshot used by GetIndexValue and
        // GetIndexString.
        Object[] keys = m_map.keySet().toArray();
        if(index >= 0 && index < keys.length) {
            return keys[index].toString();
        }
        return "";
    }


    // ******* File Operations ********

    // ----------------------------------
    // SaveToIniFile
    // Saves to ini file.
    // ----------------------------------
    public void SaveToIniFile(String filename, String sectionName,
                              boolean bCreationOrder, boolean bThread, String intSuffix, String sectionFilter, CRunnvar callingObj)
    {
        ClearError();
        // Only a load in progress refuses a save. GetError tests loading first, so the code set
        // here is ERR_LOADING.
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING);
            return;
        }
        if(bThread) {
            // The threaded path hands the settings to an nvarThread with the SaveINI selector and
            // returns at once; no done condition is generated in this method.
            nvarThread nThread = new nvarThread(nvarThread.SaveINI, callingObj, this, bCreationOrder, filename, sectionName, sectionFilter, intSuffix);
            (new Thread(nThread)).start();
        } else {
            // The direct path generates the done-saving condition only on success; a failure
            // leaves its code in m_errorNumber without an event.
            if(SaveToIniFileFunc(filename, sectionName, bCreationOrder, intSuffix, sectionFilter)) {

                // Make the event occur
                callingObj.ho.generateEvent(nvarCnds.CND_DONESAVEING, callingObj.ho.getEventParam());
            }
        }
    }


    /**
     * DataInputStream reads big-endian, so the bytes 02 00 00 00 arrive as 33554432, and
     * reverseBytes turns that value into 2.
     */
    private static int readAnInt(DataInputStream input) throws IOException
    {
        // Integers are stored in little-endian byte order
        return Integer.reverseBytes(input.readInt());
    }

    private static void writeAnInt(DataOutputStream output, int val) throws IOException
    {
        // Inverse of readAnInt: 2 is written as the bytes 02 00 00 00.
        output.writeInt(Integer.reverseBytes(val));
    }


    // ----------------------------------
    // SaveToArrayFile
    // ----------------------------------
    public void SaveToArrayFile(String filename, boolean bCreationOrder, boolean bThread, CRunnvar callingObj)
    {
        ClearError();
        // Saving refuses only while loading; a running dump does not stop it.
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING);
            return;
        }
        if(bThread) {
            // The ini-only settings are passed as null for the array format.
            nvarThread nThread = new nvarThread(nvarThread.SaveArray, callingObj, this, bCreationOrder, filename, null, null, null);
            (new Thread(nThread)).start();
        } else {
            // The done-saving condition is generated only when SaveToArrayFileFunc returned true.
            if(SaveToArrayFileFunc(filename, bCreationOrder)) {

                // Make the event occur
                callingObj.ho.generateEvent(nvarCnds.CND_DONESAVEING, callingObj.ho.getEventParam());

            }
        }
    }


    // ----------------------------------
    // SaveToEncryptedArrayFile
    // ----------------------------------
    public void SaveToEncryptedArrayFile(String filename, boolean bCreationOrder, boolean bThread, String password, CRunnvar callingObj)
    {
        ClearError();
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING);
            return;
        }
        if(bThread) {
            // The encrypted save uses the nvarThread constructor that takes the password.
            nvarThread nThread = new nvarThread(nvarThread.SaveEnc, callingObj, this, bCreationOrder, filename, password);
            (new Thread(nThread)).start();
        } else {
            // On failure m_errorNumber holds ERR_SAVING and no event is generated.
            if(SaveToEncryptedArrayFileFunc(filename, bCreationOrder, password)) {

                // Make the event occur
                callingObj.ho.generateEvent(nvarCnds.CND_DONESAVEING, callingObj.ho.getEventParam());
            }
        }
    }


    // ----------------------------------
    // LoadFromArrayFile
    // ----------------------------------
    public void LoadFromArrayFile(String filename, boolean bThread, CRunnvar callingObj)
    {
        ClearError();
        // Every busy state blocks loading, because the load empties m_map and refills it.
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING);
            return;
        }
        if(bThread) {
            // The threaded load passes false for creation order, which loading does not use.
            nvarThread nThread = new nvarThread(nvarThread.LoadArray, callingObj, this, false, filename, null, null, null);
            (new Thread(nThread)).start();
        } else {

            // Read the array from file
            if(LoadFromArrayFileFunc(filename, callingObj)) {

                // Make the event occur
                callingObj.ho.generateEvent(nvarCnds.CND_DONELOADING, callingObj.ho.getEventParam());
            }
        }
    }


    // ----------------------------------
    // LoadFromEncryptedArrayFile
    // ----------------------------------
    public void LoadFromEncryptedArrayFile(String filename, String password, boolean bThread, CRunnvar callingObj)
    {
        ClearError();
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING);
            return;
        }
        if(bThread) {
            // The threaded encrypted load receives the password through nvarThread's constructor.
            nvarThread nThread = new nvarThread(nvarThread.LoadEnc, callingObj, this, false, filename, password);
            (new Thread(nThread)).start();
        } else {

            // Read the array from file
            if(LoadFromEncryptedArrayFileFunc(filename, password, callingObj)) {

                // Make the event occur
                callingObj.ho.generateEvent(nvarCnds.CND_DONELOADING, callingObj.ho.getEventParam());
            }
        }
    }


    // ----------------------------------
    // LoadFromArrayFileFunc
    // ----------------------------------
    public boolean LoadFromArrayFileFunc(String filename, CRunnvar callingObj)
    {
        ClearError();
        CFile InputFile = null;
        try {
            // The file is opened through the calling object's openHFile, and its ints are read
            // with CFile's readAInt.
            InputFile = callingObj.ho.openHFile(filename);
            if (InputFile != null) {

                // Read file header
                int version = InputFile.readAInt();
                int length = InputFile.readAInt();
                int unpadding  = InputFile.readAInt();
                // The header is five ints, 20 bytes in all: version, entry count, then three ints
                // that the savers write as 0. The third is read as unpadding, and the last two are
                // skipped as 8 bytes.
                InputFile.skipBytes(8);

                boolean bValidFile = true;

                // Prevent use of old .nvar file format
                if(version < 2) {
                    // The savers write version 2, so a lower version makes the file unloadable and
                    // ends in ERR_LOADING.
                    bValidFile = false;
                }

                // Test if there is no padding information
                if(unpadding != 0) {
                    // A non-zero first padding int also rejects the file; only the 0 the savers
                    // write passes.
                    bValidFile = false;
                }

                // File has a valid header
                if(bValidFile) {

                    // Read all the information from the file
                    ClearArray(false);
                    double step;

                    // A count of 0 makes the step 100.0 / 0, which is Infinity in double
                    // arithmetic and throws nothing; the loop then runs zero times and progress
                    // ends at 100.
                    step = 100.0 / length;
                    m_fileProgress = 0;
                    for(int i = 0 ; i < length ; i++) {

                        // Each record is keyLength, key bytes, int value, strLength, string bytes,
                        // then one flag byte. Key "hp" with int 5 and no string takes 4 + 2 + 4 +
                        // 4 + 1 = 15 bytes.
                        int keyLength = InputFile.readAInt();
                        byte[] key = new byte[keyLength];
                        InputFile.read(key);

                        // The int field is present in every record, even when the flag says the
                        // entry has no int.
                        int numVal = InputFile.readAInt();

                        int strLength = InputFile.readAInt();
                        byte[] str = new byte[strLength];
                        InputFile.read(str);

                        byte flag = InputFile.readByte();

                        // Flag 3 sets both parts, 1 only the int and 2 only the string. Flag 0, or
                        // any other value, reads the record but adds nothing.
                        if(flag == 3) {
                            // new String(bytes) decodes with the platform default charset,
                            // matching the getBytes() used when saving.
                            AddModifyValue(new String(key), numVal);
                            AddModifyString(new String(key), new String(str));

                        } else if(flag == 1) {
                            AddModifyValue(new String(key), numVal);
                        } else if(flag == 2) {
                            AddModifyString(new String(key), new String(str));
                        }
                        // Progress advances once per record, reaching about 100 after the last
                        // one.
                        m_fileProgress += step;
                    }
                    // Progress is fixed at exactly 100 to absorb rounding in the summed steps.
                    m_fileProgress = 100.0;
                } else { m_errorNumber = (short)ERR_LOADING; }
                // File not found
            } else { m_errorNumber = (short)ERR_FILENOTFOUND;
            }
            // Loading data Error
        } catch (Exception ex) { m_errorNumber = (short)ERR_LOADING; }

        try {
            // The file is closed on every path; a failure while closing is ignored.
            if(InputFile != null) { callingObj.ho.closeHFile(InputFile); }
        }
        catch (Exception ex) { }

        // Success is judged after the close, so a swallowed close failure does not fail the load.
        if(m_errorNumber == ERR_NOERROR) { return true; }
        return false;
    }


    // ----------------------------------
    // LoadFromEncryptedArrayFileFunc
    // ----------------------------------
    public boolean LoadFromEncryptedArrayFileFunc(String filename, String password, CRunnvar callingObj)
    {
        ClearError();

        Cipher cipher;
        FileInputStream input = null;
        CipherInputStream cInput = null;
        DataInputStream inStr = null;
        try { // Generate a secret key and cipher
            // The key and cipher are set up before the file is opened. A null password or an
            // unavailable algorithm throws here and ends in ERR_LOADING with the table untouched.
            KeyGenerator kGen = KeyGenerator.getInstance("Blowfish");
            // A generator seeded with the password before its first use makes the same key for the same password
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            random.setSeed(password.getBytes());
            kGen.init(random);
            SecretKey key = kGen.generateKey();
            // The transformation must be the same string the saver uses, or the bytes cannot be
            // decrypted.
            cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            // The key is rebuilt from the password alone, so a different password builds a
            // different key for the same file.
            cipher.init(Cipher.DECRYPT_MODE, key);
        } catch (Exception ex) {
            m_errorNumber = (short)ERR_LOADING;
            return false;
        }
        try { // Open the file for decryption
            // When getFile maps the name to no path and returns null, the name itself is opened.
            String path = callingObj.ho.getFile(filename);
            if (path == null) { path = filename; }
            input = new FileInputStream(path);
            cInput = new CipherInputStream(input, cipher);
            inStr = new DataInputStream(cInput);

            // Read file header
            int version = readAnInt(inStr);
            int length = readAnInt(inStr);
            int unpadding  = readAnInt(inStr);
            // Reads the same 20-byte header as the plain format, taken from the decrypted stream
            // in readAnInt's little-endian order.
            inStr.skipBytes(8);

            boolean bValidFile = true;

            // Prevent use of old .nvar file format
            if(version < 2) {
                bValidFile = false;
            }

            // Test if there is no padding information
            if(unpadding != 0) {
                bValidFile = false;
            }

            // File has a valid header
            if(bValidFile) {

                // Read all the information from the file
                ClearArray(false);
                double step;

                step = 100.0 / length;
                m_fileProgress = 0;
                for(int i = 0 ; i < length ; i++) {

                    int keyLength = readAnInt(inStr);
                    byte[] key = new byte[keyLength];
                    // readFully either fills the whole array or throws EOFException, so a
                    // truncated file ends in ERR_LOADING.
                    inStr.readFully(key);

                    int numVal = readAnInt(inStr);

                    int strLength = readAnInt(inStr);
                    byte[] str = new byte[strLength];
                    inStr.readFully(str);

                    // The flag byte follows the same 0 to 3 scheme as the plain loader.
                    byte flag = inStr.readByte();

                    if(flag == 3) {
                        AddModifyValue(new String(key), numVal);
                        AddModifyString(new String(key), new String(str));

                    } else if(flag == 1) {
                        AddModifyValue(new String(key), numVal);
                    } else if(flag == 2) {
                        AddModifyString(new String(key), new String(str));
                    }
                    m_fileProgress += step;
                }
                m_fileProgress = 100.0;
            } else { m_errorNumber = (short)ERR_FILENOTFOUND; }

            // Loading data Error
        } catch (Exception ex) { m_errorNumber = (short)ERR_LOADING; }

        // Cleanup
        try {
            if (input != null) { input.close(); }
            if (cInput != null) { cInput.close(); }
            if (inStr != null) { inStr.close(); }
        } catch (Exception ex) {
        }

        // As in the plain loader, the result depends only on m_errorNumber, not on the cleanup.
        if(m_errorNumber == ERR_NOERROR) { return true; }
        return false;
    }


    // ----------------------------------
    // SaveToArrayFileFunc
    // ----------------------------------
    public boolean SaveToArrayFileFunc(String filename, boolean bCreationOrder)
    {
        File OutputFile = null;
        FileOutputStream os = null;
        BufferedOutputStream bos = null;
        DataOutputStream outStr = null;
        ClearError();

        double step;

        // An empty map gives 100.0 / 0, which is Infinity; no record is written, only the 20-byte
        // header.
        step = 100.0 / m_map.size();
        m_fileProgress = 0;
        try {
            //If the file does not exist create the file
            OutputFile = new File(filename);
            // FileOutputStream creates the file or truncates an existing one before the first byte
            // is written.
            os = new FileOutputStream(OutputFile);
            bos = new BufferedOutputStream(os);
            outStr = new DataOutputStream(bos);

            // Write header first
            writeAnInt(outStr, 2);      // 2 = .nvar 2.0
            // The count is m_map.size(), the number of records the loader will read.
            writeAnInt(outStr, m_map.size()); // lenght of array
            // The three zero ints fill the header to 20 bytes; the loader requires the first of
            // them to be 0.
            writeAnInt(outStr, 0);      // padding NA
            writeAnInt(outStr, 0);      // padding NA
            writeAnInt(outStr, 0);      // padding NA

            // Creation order replays m_creationOrder. Otherwise keys are sorted with Arrays.sort
            // in nvarKey's natural ordering, so the file order does not depend on hashing.
            if(bCreationOrder)
            {
                for(int i = 0 ; i < m_creationOrder.size() ; i++)
                {
                    nvarKey key = (nvarKey)m_creationOrder.get(i);
                    // Byte lengths come from getBytes() in the default charset rather than from
                    // String.length(), so a key with multi-byte characters gets its true byte
                    // count.
                    nvarValue val = (nvarValue)m_map.get(key);

                    // Write key size
                    writeAnInt(outStr, key.toString().getBytes().length);

                    // Write key
                    outStr.write(key.toString().getBytes());

                    // Write num value
                    writeAnInt(outStr, val.getIntValue());

                    // Is String value null
                    if(val.hasStrValue()) {

                        // Write String size
                        writeAnInt(outStr, val.getStrValue().getBytes().length);

                        // Write String
                        outStr.write(val.getStrValue().getBytes());

                        // Do not write to file
                    } else {
                        // Write String size is 0
                        writeAnInt(outStr, 0);
                    }

                    // Write write variable flags
                    if(val.hasStrValue() && val.hasIntValue()) {

                        // Flag codes match the loader's branches: 3 is both parts, 2 is string
                        // only, and 1 is int only.
                        outStr.writeByte(3);

                    } else if(val.hasStrValue()) {

                        outStr.writeByte(2);

                    } else if(val.hasIntValue()) {

                        outStr.writeByte(1);

                    } else {

                        // An entry with neither part is still written in full, but the loader adds
                        // nothing for flag 0.
                        outStr.writeByte(0);
                    }
                    // Progress uses the same per-record step as the loaders.
                    m_fileProgress += step;
                }

                // Sort order
            } else {
                // Sorting a snapshot leaves m_map and m_creationOrder unchanged.
                Object[] keys = m_map.keySet().toArray();

                // Sort keys
                Arrays.sort(keys);

                for(int i=0; i < keys.length ; i++) {

                    nvarKey key = (nvarKey)keys[i];
                    nvarValue val = (nvarValue)m_map.get(key);

                    // Write key size
                    writeAnInt(outStr, key.toString().getBytes().length);

                    // Write key
                    outStr.write(key.toString().getBytes());

                    // Write num value
                    writeAnInt(outStr, val.getIntValue());

                    // Is String value null
                    if(val.hasStrValue()) {

                        // Write String size
                        writeAnInt(outStr, val.getStrValue().getBytes().length);

                        // Write String
                        outStr.write(val.getStrValue().getBytes());

                        // Do not write to file
                    } else {
                        // Write String size is 0
                        writeAnInt(outStr, 0);
                    }

                    // Write write variable flags
                    if(val.hasStrValue() && val.hasIntValue()) {

                        outStr.writeByte(3);

                    } else if(val.hasStrValue()) {

                        outStr.writeByte(2);

                    } else if(val.hasIntValue()) {

                        outStr.writeByte(1);

                    } else {

                        outStr.writeByte(0);
                    }
                    m_fileProgress += step;
                }
            }
            // The flush pushes the buffered bytes down to os before the close calls, which close
            // os ahead of bos and outStr.
            outStr.flush();
            m_fileProgress = 100.0;
        } catch (Exception ex) { m_errorNumber = (short)ERR_SAVING; }
        try {
            if (os != null) { os.close(); }
            if (bos != null) { bos.close(); }
            if (outStr != null) { outStr.close(); }
        } catch (Exception ex) {
        }

        // A failure anywhere in the try leaves ERR_SAVING, and the method returns false.
        if(m_errorNumber == ERR_NOERROR) { return true; }
        return false;
    }


    // ----------------------------------
    // SaveToEncryptedArrayFileFunc
    // ----------------------------------
    public boolean SaveToEncryptedArrayFileFunc(String filename, boolean bCreationOrder, String password)
    {
        Cipher cipher;
        // The cipher is set up before ClearError and before the file is opened, so a failure here
        // returns false with ERR_SAVING and leaves any existing file untouched.
        try { // Generate a secret key and cipher
            KeyGenerator kGen = KeyGenerator.getInstance("Blowfish");
            // A generator seeded with the password before its first use makes the same key for the same password
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            random.setSeed(password.getBytes());
            kGen.init(random);
            SecretKey key = kGen.generateKey();
            // ECB with PKCS5 padding pads the whole stream to full Blowfish blocks.
            cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (Exception ex) {
            m_errorNumber = (short)ERR_SAVING;
            return false;
        }

        File OutputFile = null;
        FileOutputStream os = null;
        CipherOutputStream cOutput = null;
        DataOutputStream outStr = null;
        ClearError();

        double step;

        step = 100.0 / m_map.size();
        m_fileProgress = 0;
        try {
            //If the file does not exist create the file
            OutputFile = new File(filename);
            os = new FileOutputStream(OutputFile);
            // Every byte written through outStr passes through the cipher before it reaches os.
            cOutput = new CipherOutputStream(os, cipher);
            outStr = new DataOutputStream(cOutput);

            // Write header first
            writeAnInt(outStr, 2);      // 2 = .nvar 2.0
            writeAnInt(outStr, m_map.size()); // lenght of array
            writeAnInt(outStr, 0);      // padding NA
            writeAnInt(outStr, 0);      // padding NA
            writeAnInt(outStr, 0);      // padding NA

            if(bCreationOrder)
            {
                for(int i = 0 ; i < m_creationOrder.size() ; i++)
                {
                    nvarKey key = (nvarKey)m_creationOrder.get(i);
                    nvarValue val = (nvarValue)m_map.get(key);

                    // Write key size
                    writeAnInt(outStr, key.toString().getBytes().length);

                    // Write key
                    outStr.write(key.toString().getBytes());

                    // Write num value
                    writeAnInt(outStr, val.getIntValue());

                    // Is String value null
                    if(val.hasStrValue()) {

                        // Write String size
                        writeAnInt(outStr, val.getStrValue().getBytes().length);

                        // Write String
                        outStr.write(val.getStrValue().getBytes());

                        // Do not write to file
                    } else {
                        // Write String size is 0
                        writeAnInt(outStr, 0);
                    }

                    // Write write variable flags
                    if(val.hasStrValue() && val.hasIntValue()) {

                        outStr.writeByte(3);

                    } else if(val.hasStrValue()) {

                        outStr.writeByte(2);

                    } else if(val.hasIntValue()) {

                        outStr.writeByte(1);

                    } else {

                        outStr.writeByte(0);
                    }
                    m_fileProgress += step;
                }

                // Sort order
            } else {
                Object[] keys = m_map.keySet().toArray();

                // Sort keys
                Arrays.sort(keys);

                for(int i=0; i < keys.length ; i++) {

                    nvarKey key = (nvarKey)keys[i];
                    nvarValue val = (nvarValue)m_map.get(key);

                    // Write key size
                    writeAnInt(outStr, key.toString().getBytes().length);

                    // Write key
                    outStr.write(key.toString().getBytes());

                    // Write num value
                    writeAnInt(outStr, val.getIntValue());

                    // Is String value null
                    if(val.hasStrValue()) {

                        // Write String size
                        writeAnInt(outStr, val.getStrValue().getBytes().length);

                        // Write String
                        outStr.write(val.getStrValue().getBytes());

                        // Do not write to file
                    } else {
                        // Write String size is 0
                        writeAnInt(outStr, 0);
                    }

                    // Write write variable flags
                    if(val.hasStrValue() && val.hasIntValue()) {

                        outStr.writeByte(3);

                    } else if(val.hasStrValue()) {

                        outStr.writeByte(2);

                    } else if(val.hasIntValue()) {

                        outStr.writeByte(1);

                    } else {

                        outStr.writeByte(0);
                    }
                    m_fileProgress += step;
                }
            }
            outStr.flush();
            m_fileProgress = 100.0;
        } catch (Exception ex) { m_errorNumber = (short)ERR_SAVING; }
        try {
            // Close the outermost stream first so the cipher can write its final block
            if (outStr != null) { outStr.close(); }
            if (cOutput != null) { cOutput.close(); }
            if (os != null) { os.close(); }
        } catch (Exception ex) {
        }

        // The close order above decides whether the final block reaches the file before this
        // result is computed.
        if(m_errorNumber == ERR_NOERROR) { return true; }
        return false;
    }


    // ----------------------------------
    // SaveToIniFileFunc
    // ----------------------------------
    public boolean SaveToIniFileFunc(String filename, String sectionName,
                                     boolean bCreationOrder, String intSuffix, String sectionFilter)
    {
        double step;
        // An empty map gives Infinity here, as in the array saver; no key is written.
        step = 100.0 / m_map.size();
        m_fileProgress = 0;

        ClearError();

        // Every entry is written through this nvarINI object, and saveIni is called once after all
        // writes.
        nvarINI myIni = new nvarINI(filename);

        // Suffix appended to the keys of int values
        if(intSuffix.length() == 0) { intSuffix = "#"; }

        // Creation order walks m_creationOrder; the else branch uses sorted keys.
        if(bCreationOrder)
        {
            for(int i = 0 ; i < m_creationOrder.size() ; i++)
            {
                Object it = m_map.get(m_creationOrder.get(i));
                // Each key goes to sectionName unless its name contains sectionFilter, in which
                // case the section is named after the filter; with filter "P1", key "P1_score"
                // lands in section "P1".
                String mySection = sectionName;

                // if Key name contains substring, relocate the key to its own section
                if(sectionFilter != null && sectionFilter.length() > 0 &&
                        m_creationOrder.get(i).toString().indexOf(sectionFilter) >= 0)
                {
                    mySection = sectionFilter;
                }

                // Entries that are not nvarValue objects are skipped but still advance the
                // progress.
                if(it != null && (it instanceof nvarValue)) {

                    nvarValue newNvval = (nvarValue)it;

                    // Store the integer value
                    if(newNvval.hasIntValue()) {
                        // Ints are stored under the key plus intSuffix so they can sit beside the
                        // string under the bare key. With the default suffix, key "score" with 10
                        // and "high" gives entries "score#" = "10" and "score" = "high".
                        myIni.writePrivateProfileString( mySection,
                                m_creationOrder.get(i).toString() +
                                intSuffix,
                                Integer.toString(newNvval.getIntValue()), filename );
                    }

                    // Store the string value
                    if(newNvval.hasStrValue()) {
                        // The string part is written under the plain key name.
                        myIni.writePrivateProfileString( mySection,
                                m_creationOrder.get(i).toString(),
                                newNvval.getStrValue(), filename );
                    }
                }
                m_fileProgress += step;
            }

            // Sort order
        } else {
            // Sorted order follows nvarKey's natural ordering, as in the array saver.
            Object[] keys = m_map.keySet().toArray();

            // Sort keys
            Arrays.sort(keys);

            // Write Nvar to ini file
            for(int i=0; i < keys.length ; i++) {

                Object it = m_map.get(keys[i]);
                String mySection = sectionName;

                // if Key name contains substring, relocate the key to its own section
                if(sectionFilter != null && sectionFilter.length() > 0 &&
                        keys[i].toString().indexOf(sectionFilter) >= 0)
                {
                    mySection = sectionFilter;
                }
                if(it != null && (it instanceof nvarValue)) {

                    nvarValue newNvval = (nvarValue)it;

                    // Store the integer value
                    if(newNvval.hasIntValue()) {
                        myIni.writePrivateProfileString( mySection,
                                keys[i].toString() +
                                intSuffix,
                                Integer.toString(newNvval.getIntValue()), filename );
                    }

                    // Store the string value
                    if(newNvval.hasStrValue()) {
                        myIni.writePrivateProfileString( mySection,
                                keys[i].toString(),
                                newNvval.getStrValue(), filename );
                    }
                }
                m_fileProgress += step;
            }
        }

        // Save the Ini file to disk
        if(myIni.error == null) {
            // myIni.error is checked only after every write, so one failing write still lets the
            // loop finish. Progress reaches 100 only on success.
            myIni.saveIni();
            m_fileProgress = 100.0;
            return true;
        } else {
            // On failure no saveIni call is made, and the method returns false.
            m_errorNumber = (short)ERR_SAVING;
        }

        return false;
    }

    // ----------------------------------
    // LoadFromIniFile
    // ----------------------------------
    public void LoadFromIniFile(String filename, String sectionName,
                                boolean bThread, String intSuffix, String sectionFilter, CRunnvar callingObj)
    {
        ClearError();
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING);
            return;
        }
        if(bThread) {
            // The threaded load passes intSuffix to the nvarThread.
            nvarThread nThread = new nvarThread(nvarThread.LoadINI, callingObj, this, false, filename, null, null, intSuffix);
            (new Thread(nThread)).start();
        } else {
            // The done-loading condition follows only a successful load.
            if(LoadFromIniFileFunc(filename, sectionName, intSuffix, sectionFilter)) {

                // Make the event occur
                callingObj.ho.generateEvent(nvarCnds.CND_DONELOADING, callingObj.ho.getEventParam());
            }
        }
    }


    // ----------------------------------
    // LoadFromIniFileFunc
    // ----------------------------------
    public boolean LoadFromIniFileFunc(String filename, String sectionName, String intSuffix,
                                       String sectionFilter)
    {
        double step;

        // Get all the keys and sections from the file at one time
        nvarINI myIni = new nvarINI(filename);
        m_fileProgress = 0;
        // All key names and section names are fetched up front; the loop then asks for each key in
        // each section.
        ArrayList keyNames = myIni.getKeys(filename);
        ArrayList sectionNames = myIni.getSections(filename);
        ClearError();
        // The table is cleared before the empty check, so a file with no keys leaves the table
        // empty and reports ERR_LOADING.
        ClearArray(false);

        // An empty key list is the only case in which this loader reports an error.
        if(keyNames.size() == 0) {
            m_errorNumber = (short)ERR_LOADING;
            return false;
        }

        // The step is based on the number of key names, so progress reaches about 100 only if
        // every key is found in some section.
        step = 100.0 / keyNames.size();

        // Suffix that marks the keys of int values
        if(intSuffix.length() == 0) { intSuffix = "#"; }

        // Write Keys and Values from ini file
        for(int i=0; i < keyNames.size() ; i++) {

            // get keys from all sections
            for(int s = 0 ; s < sectionNames.size() ; s++) {

                // get property from file
                String readVal = myIni.getPrivateProfileString( (String)sectionNames.get(s),
                        (String) keyNames.get(i), null, filename );

                if(readVal != null) {
                    String keyName = (String) keyNames.get(i);
                    // The found key is removed from keyNames and i is stepped back, so after the
                    // loop's i++ the next name, now shifted into slot i, is not skipped.
                    keyNames.remove(i);
                    i--;

                    // A key ending in the suffix is an int: "score#" with "10" becomes int 10
                    // under "score", while "lives" with "3" stays a string.
                    int test = keyName.length() - intSuffix.length();
                    if(test >= 0 &&
                            keyName.substring( keyName.length() - intSuffix.length() ).equals(intSuffix)) {
                        // A value that is not a valid int is dropped silently, and no entry is
                        // made for that key.
                        try {
                            AddModifyValue(keyName.substring(0, keyName.length() - intSuffix.length()),
                                    Integer.parseInt(readVal));
                        } catch (Exception ex) {
                        }

                    } else {
                        AddModifyString(keyName, readVal);
                    }
                    // A key found in no section keeps its place in keyNames, is not loaded and
                    // adds no progress.
                    m_fileProgress += step;

                    // The key was consumed; move on to the next one
                    break;
                }
            }
        }
        m_fileProgress = 100.0;
        // Returns true whenever at least one key name existed, even if no value could be read.
        return true;
    }


    // ----------------------------------
    // SaveToCSVFile
    // ----------------------------------
    public void SaveToCSVFile(String filename, boolean bCreationOrder, boolean bThread, CRunnvar callingObj)
    {
        ClearError();
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING);
            return;
        }
        if(bThread) {
            nvarThread nThread = new nvarThread(nvarThread.SaveCSV, callingObj, this, bCreationOrder, filename, null, null, null);
            (new Thread(nThread)).start();
        } else {
            // The done-saving condition follows only a successful CSV save.
            if(SaveToCSVFileFunc(filename, bCreationOrder)) {

                // Make the event occur
                callingObj.ho.generateEvent(nvarCnds.CND_DONESAVEING, callingObj.ho.getEventParam());
            }
        }
    }


    // ----------------------------------
    // SaveToCSVFileFunc
    // ----------------------------------
    public boolean SaveToCSVFileFunc(String filename, boolean bCreationOrder)
    {
        File OutputFile = null;
        FileOutputStream os = null;
        BufferedOutputStream bos = null;
        DataOutputStream outStr = null;
        ClearError();

        double step;

        // An empty map gives Infinity; the file is created but left empty.
        step = 100.0 / m_map.size();
        m_fileProgress = 0;

        try {
            //If the file does not exist create the file
            OutputFile = new File(filename);
            os = new FileOutputStream(OutputFile);
            bos = new BufferedOutputStream(os);
            outStr = new DataOutputStream(bos);

            // Creation order replays m_creationOrder; the else branch writes sorted keys.
            if(bCreationOrder)
            {
                for(int i = 0 ; i < m_creationOrder.size() ; i++) {
                    nvarKey key = (nvarKey)m_creationOrder.get(i);

                    // write key to file
                    outStr.write((key.toString() + ",").getBytes());

                    nvarValue val = (nvarValue)m_map.get(key);

                    // Each line is key, int, string, as in "hp,5,full". A missing int leaves the
                    // middle field empty ("name,,Bob"), and a missing string leaves nothing after
                    // the second comma.
                    if(val.hasIntValue()) {
                        outStr.write((val.getIntValue()+",").getBytes());
                    } else {
                        outStr.write((",").getBytes());
                    }
                    // The string is written unquoted, so the loader takes everything after the
                    // second comma as the string.
                    if(val.hasStrValue()) {
                        outStr.write(val.getStrValue().getBytes());
                    }
                    // The line separator comes from the system property, and the loader treats any
                    // control byte as a line end, so both CR LF and LF files load.
                    outStr.write(System.getProperty("line.separator").getBytes());
                    m_fileProgress += step;
                }

            } else {
                // Sorted order follows nvarKey's natural ordering.
                Object[] keys = m_map.keySet().toArray();

                // Sort keys
                Arrays.sort(keys);

                // loop through array and save
                for(int i=0; i < keys.length ; i++) {
                    nvarKey key = (nvarKey)keys[i];

                    // write key to file
                    outStr.write((key.toString() + ",").getBytes());

                    nvarValue val = (nvarValue)m_map.get(key);

                    if(val.hasIntValue()) {
                        outStr.write((val.getIntValue()+",").getBytes());
                    } else {
                        outStr.write((",").getBytes());
                    }
                    if(val.hasStrValue()) {
                        outStr.write(val.getStrValue().getBytes());
                    }
                    outStr.write(System.getProperty("line.separator").getBytes());
                    m_fileProgress += step;
                }
            }
            outStr.flush();
            m_fileProgress = 100.0;
        } catch (Exception ex) { m_errorNumber = (short)ERR_SAVING; }
        try {
            // outStr.flush above has already pushed the buffered bytes to os before these closes.
            if (os != null) { os.close(); }
            if (bos != null) { bos.close(); }
            if (outStr != null) { outStr.close(); }
        } catch (Exception ex) {
        }

        if(m_errorNumber == ERR_NOERROR) { return true; }
        return false;
    }


    // ----------------------------------
    // LoadFromCSVFile
    // ----------------------------------
    public void LoadFromCSVFile(String filename, boolean bThread, CRunnvar callingObj)
    {
        ClearError();
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING);
            return;
        }
        if(bThread) {
            nvarThread nThread = new nvarThread(nvarThread.LoadCSV, callingObj, this, false, filename, null, null, null);
            (new Thread(nThread)).start();
        } else {

            // Read the array from file
            if(LoadFromCSVFileFunc(filename, callingObj)) {

                // Make the event occur
                callingObj.ho.generateEvent(nvarCnds.CND_DONELOADING, callingObj.ho.getEventParam());
            }
        }
    }


    // ----------------------------------
    // LoadFromCSVFileFunc
    // ----------------------------------
    public boolean LoadFromCSVFileFunc(String filename, CRunnvar callingObj)
    {
        ClearError();
        CFile InputFile = null;
        try {
            // Opened through the calling object like the binary loader; a null result means
            // ERR_FILENOTFOUND.
            InputFile = callingObj.ho.openHFile(filename);
            if (InputFile != null) {

                // The whole file is split into lines before the table is cleared.
                ArrayList lines = new ArrayList();
                byte bit;
                String currentLine = "";

                // Load the file into an arraylist
                try {
                    // Bytes are signed, so values 0x80 to 0xFF arrive negative and count as text;
                    // only 0 to 31 end a line. A CR LF pair yields a single break because empty
                    // lines are dropped.
                    for (;;) {

                        // If the file is at the end readbit will throw an error
                        bit = InputFile.readAByte();

                        // control characters end the current line
                        if (bit >= 0 && bit < 32) {
                            // Example: byte -61 (0xC3) is stored as char 195 by bit & 0xFF, and
                            // ISO-8859-1 turns that char back into the single byte 0xC3 before
                            // default-charset decoding.
                            if(currentLine.length() > 0) {
                                // Each char holds one byte of the line, decoded here as it was encoded
                                lines.add(new String(currentLine.getBytes(StandardCharsets.ISO_8859_1)));
                                currentLine = "";
                            }
                        } else {

                            // add character to line
                            currentLine += (char)(bit & 0xFF);
                        }
                    }
                } catch (Exception ex) {
                    // The end of the file is reached; the last line may have no line end
                    if(currentLine.length() > 0) {
                        lines.add(new String(currentLine.getBytes(StandardCharsets.ISO_8859_1)));
                    }

                    // Read array
                    int length = lines.size();
                    // Parsing runs inside the catch, so any exception from readAByte, not only end
                    // of file, ends the reading and loads the lines gathered so far.
                    ClearArray(false);
                    double step;

                    int keyPos, valuePos;
                    // An empty file gives Infinity here; the loop is skipped and progress ends at
                    // 100.
                    step = 100.0 / length;
                    m_fileProgress = 0;
                    for(int i = 0 ; i < length ; i++) {

                        String line = (String)lines.get(i);

                        // keyPos >= 1 requires a non-empty key before the first comma; a line with
                        // fewer than two commas is skipped.
                        keyPos = line.indexOf(",");

                        if(keyPos >= 1) {
                            valuePos = line.indexOf(",", keyPos+1);

                            // valuePos >= 2 always holds once the second comma is found, because
                            // it lies after keyPos.
                            if(valuePos >= 2) {
                                // An empty number field means the variable has no int value
                                String numText = line.substring(keyPos+1, valuePos);
                                // For "name,,Bob" the field between the commas is empty, so only
                                // the string "Bob" is stored.
                                if(numText.length() > 0) {
                                    // parseInt throws NumberFormatException for text such as
                                    // "abc". That exception escapes this catch to the outer one,
                                    // which sets ERR_LOADING; lines loaded before it remain.
                                    AddModifyValue(line.substring(0, keyPos),
                                            Integer.parseInt(numText));
                                }
                                // The string is always added, so every loaded variable has a
                                // string part, empty for "hp,5,". Commas after the second one stay
                                // inside the string.
                                AddModifyString(line.substring(0, keyPos),
                                        line.substring(valuePos+1));
                            }
                        }
                        // Progress counts every line, including skipped ones.
                        m_fileProgress += step;
                    }
                    m_fileProgress = 100.0;
                }

                // File not found
            } else { m_errorNumber = (short)ERR_FILENOTFOUND;
            }
            // Loading data Error
        } catch (Exception ex) { m_errorNumber = (short)ERR_LOADING; }

        try {
            if(InputFile != null) { callingObj.ho.closeHFile(InputFile); }
        }
        catch (Exception ex) { }

        if(m_errorNumber == ERR_NOERROR) { return true; }
        return false;
    }


    // ----------------------------------
    // SaveToXMLFile
    // ----------------------------------
    public void SaveToXMLFile(String filename, boolean creationOrder, boolean thread, CRunnvar callingObj)
    {
        ClearError();
        if (IsError(TEST_ERRLOADING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING);
            return;
        }
        if(thread) {
            nvarThread nThread = new nvarThread(nvarThread.SaveXML, callingObj, this, creationOrder, filename, null, null, null);
            (new Thread(nThread)).start();
        } else {
            if(SaveToXMLFileFunc(filename, creationOrder)) {

                // Make the event occur
                callingObj.ho.generateEvent(nvarCnds.CND_DONESAVEING, callingObj.ho.getEventParam());
            }
        }
    }


    // ----------------------------------
    // SaveToXMLFileFunc
    // ----------------------------------
    public boolean SaveToXMLFileFunc(String filename, boolean bCreationOrder)
    {
        File OutputFile = null;
        FileOutputStream os = null;
        BufferedOutputStream bos = null;
        DataOutputStream outStr = null;
        ClearError();

        double step;

        // An empty map gives Infinity, and the file holds only the root tags.
        step = 100.0 / m_map.size();
        m_fileProgress = 0;

        try {
            //If the file does not exist create the file
            OutputFile = new File(filename);
            os = new FileOutputStream(OutputFile);
            bos = new BufferedOutputStream(os);
            outStr = new DataOutputStream(bos);

            // The root element wraps one element per variable, named after its key.
            outStr.write(("<NamedVariableArray>").getBytes());
            outStr.write(System.getProperty("line.separator").getBytes());
            if(bCreationOrder)
            {
                for(int i = 0 ; i < m_creationOrder.size() ; i++) {
                    nvarKey key = (nvarKey)m_creationOrder.get(i);

                    // write element start to be set value
                    outStr.write(("\t<" + key.toString() + ">").getBytes());
                    outStr.write(System.getProperty("line.separator").getBytes());

                    // Both val and str are always written. String concatenation turns a missing
                    // string into the text "null", which the loader skips.
                    nvarValue val = (nvarValue)m_map.get(key);

                    // write integer value
                    outStr.write(("\t\t<val>" + val.getIntValue() + "</val>").getBytes());
                    outStr.write(System.getProperty("line.separator").getBytes());

                    // write string value
                    outStr.write(("\t\t<str>" + val.getStrValue() + "</str>").getBytes());
                    // Each variable takes four lines: open tag, val, str and close tag.
                    outStr.write(System.getProperty("line.separator").getBytes());

                    // write cloosing element tag</value>
                    outStr.write(("\t</" + key.toString() + ">").getBytes());
                    outStr.write(System.getProperty("line.separator").getBytes());
                    m_fileProgress += step;
                }

            } else {
                // Sorted order follows nvarKey's natural ordering.
                Object[] keys = m_map.keySet().toArray();

                // Sort keys
                Arrays.sort(keys);

                // loop through array and save
                for(int i=0; i < keys.length ; i++) {
                    nvarKey key = (nvarKey)keys[i];

                    // write element start to be set value
                    outStr.write(("\t<" + key.toString() + ">").getBytes());
                    outStr.write(System.getProperty("line.separator").getBytes());

                    nvarValue val = (nvarValue)m_map.get(key);

                    // write integer value
                    outStr.write(("\t\t<val>" + val.getIntValue() + "</val>").getBytes());
                    outStr.write(System.getProperty("line.separator").getBytes());

                    // write string value
                    outStr.write(("\t\t<str>" + val.getStrValue() + "</str>").getBytes());
                    outStr.write(System.getProperty("line.separator").getBytes());

                    // write cloosing element tag</value>
                    outStr.write(("\t</" + key.toString() + ">").getBytes());
                    outStr.write(System.getProperty("line.separator").getBytes());
                    m_fileProgress += step;
                }
            }
            // The closing root tag has no line separator after it.
            outStr.write(("</NamedVariableArray>").getBytes());
            outStr.flush();
            m_fileProgress = 100.0;
        } catch (Exception ex) { m_errorNumber = (short)ERR_SAVING; }
        try {
            if (os != null) { os.close(); }
            if (bos != null) { bos.close(); }
            if (outStr != null) { outStr.close(); }
        } catch (Exception ex) {
        }

        if(m_errorNumber == ERR_NOERROR) { return true; }
        return false;
    }


    // ----------------------------------
    // LoadFromXMLFile
    // ----------------------------------
    public void LoadFromXMLFile(String filename, boolean bThread, CRunnvar callingObj)
    {
        ClearError();
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING);
            return;
        }
        if(bThread) {
            nvarThread nThread = new nvarThread(nvarThread.LoadXML, callingObj, this, false, filename, null, null, null);
            (new Thread(nThread)).start();
        } else {

            // Read the array from file
            if(LoadFromXMLFileFunc(filename, callingObj)) {

                // Make the event occur
                callingObj.ho.generateEvent(nvarCnds.CND_DONELOADING, callingObj.ho.getEventParam());
            }
        }
    }


    // ----------------------------------
    // LoadFromXMLFileFunc
    // ----------------------------------
    public boolean LoadFromXMLFileFunc(String filename, CRunnvar callingObj)
    {
        ClearError();
        CFile InputFile = null;

        // Open up the file
        try {
            // A null file from openHFile leads to ERR_FILENOTFOUND.
            InputFile = callingObj.ho.openHFile(filename);
            if (InputFile != null) {

                ArrayList lines = new ArrayList();
                byte bit;
                String currentLine = "";

                // Load the file into an arraylist
                try {
                    // Uses the same byte-to-line reader as the CSV loader, with the same sign
                    // handling and ISO-8859-1 round trip.
                    for (;;) {

                        // If the file is at the end readbit will throw an error
                        bit = InputFile.readAByte();

                        // control characters end the current line
                        if (bit >= 0 && bit < 32) {
                            if(currentLine.length() > 0) {
                                // Each char holds one byte of the line, decoded here as it was encoded
                                lines.add(new String(currentLine.getBytes(StandardCharsets.ISO_8859_1)));
                                currentLine = "";
                            }
                        } else {

                            // add character to line
                            currentLine += (char)(bit & 0xFF);
                        }
                    }
                } catch (Exception ex) {
                    // The end of the file is reached

                    // predict the step size by counting the lines in the file (only works for XMLs saved by Nvar)
                    int length = 0;
                    int tagStart, tagEnd;
                    // The first pass only counts element-opening lines such as "\t<score>" to
                    // compute the step. Lines containing '/', such as "\t\t<val>5</val>", and the
                    // root tag are left out.
                    for(int i = 0 ; i < lines.size() ; i++) {

                        String line = (String)lines.get(i);

                        // Only the first '<' and the '>' after it are used to find the tag.
                        tagStart = line.indexOf("<");
                        tagEnd = line.indexOf(">", tagStart+1);

                        // Look for Element tags
                        if( tagStart < 0 || tagEnd < 0 || tagEnd != (line.length()-1) ||
                                line.indexOf("/") >= 0 || line.indexOf("NamedVariableArray") >= 0 ) { continue; }

                        // good tag
                        length++;
                    }

                    // clear the map and creation order arraylist
                    ClearArray(false);
                    double step;
                    int valueEnd;
                    // With no element lines the step is Infinity, and progress is still set to 100
                    // at the end.
                    step = 100.0 / length;
                    m_fileProgress = 0;
                    // currentElement carries the latest opening tag name down to the val and str
                    // lines that follow it.
                    String currentElement = null;

                    for(int i = 0 ; i < lines.size() ; i++) {

                        String line = (String)lines.get(i);

                        tagStart = line.indexOf("<");
                        tagEnd = line.indexOf(">", tagStart+1);
                        // For "\t\t<val>5</val>": tagStart is 2, tagEnd is 6 and valueEnd is 8, so
                        // the tag name is "val" and the value is substring(7, 8) = "5". A value
                        // that is not a number throws out to the outer catch as ERR_LOADING.
                        valueEnd = line.indexOf("<", tagEnd+1);

                        // Look for Element tags
                        if( tagStart < 0 || tagEnd < 0 || line.indexOf("<", tagEnd+1) >= 0 ||
                                line.indexOf("/") >= 0 || line.indexOf("NamedVariableArray") >= 0 ) { }
                        else { currentElement = line.substring(tagStart+1, tagEnd); }

                        // Must have Element Currently set to start editing it's value
                        if(currentElement == null || tagEnd < 0) { continue; }

                        // Look for integer element
                        if(valueEnd >= 0 && line.substring(tagStart+1,tagEnd).equals("val")) {

                            // Parse the Integer saved inbetween the current element
                            AddModifyValue(currentElement, Integer.parseInt(line.substring(tagEnd+1,valueEnd)));

                            // Look for string element
                        } else if(valueEnd >= 0 && line.substring(tagStart+1,tagEnd).equals("str")) {

                            // File may record null but in this environment it should be treated as a blank string
                            if(!line.substring(tagEnd+1,valueEnd).equals("null")) {
                                AddModifyString(currentElement, line.substring(tagEnd+1,valueEnd));
                            }
                            // Progress advances once per str line, which is once per element,
                            // matching the count from the first pass.
                            m_fileProgress += step;
                        }
                    }
                    m_fileProgress = 100.0;
                }

                // File not found
            } else { m_errorNumber = (short)ERR_FILENOTFOUND;
            }
            // Loading data Error
        } catch (Exception ex) { m_errorNumber = (short)ERR_LOADING; }

        // Close the file
        try {
            if(InputFile != null) { callingObj.ho.closeHFile(InputFile); }
        }
        catch (Exception ex) { }

        if(m_errorNumber == ERR_NOERROR) { return true; }
        return false;
    }


    /**
     * Tests only the states named in flags, in the order loading, saving, dumping.
     */
    private boolean IsError(int flags)
    {
        // Loading is tested first, matching GetError's order, so the code a caller stores agrees
        // with the test that failed.
        if ((flags & TEST_ERRLOADING) != 0 && m_bIsLoading) {
            return true;
        }
        if ((flags & TEST_ERRSAVING) != 0 && m_bIsSaving) {
            return true;
        }
        if ((flags & TEST_ERRDUMPING) != 0 && m_bIsDumping) {
            return true;
        }
        return false;
    }


    private int GetError(int flags)
    {
        // Example: flags 7 with both loading and dumping active returns ERR_LOADING, the first
        // test that holds.
        if ((flags & TEST_ERRLOADING) != 0 && m_bIsLoading) {
            return ERR_LOADING;
        }
        if ((flags & TEST_ERRSAVING) != 0 && m_bIsSaving) {
            return ERR_SAVING;
        }
        if ((flags & TEST_ERRDUMPING) != 0 && m_bIsDumping) {
            return ERR_DUMPING;
        }
        // ERR_NOERROR means no named state is active; the callers use GetError only after IsError
        // returned true.
        return ERR_NOERROR;
    }
    // ******* Merge Actions ********

    // ----------------------------------
    // MergeAll
    // Merges two arrays
    // ----------------------------------
    public void MergeAll(int sourceAddr, boolean bOverwrite, CRunnvar callingObj)
    {
        ClearError();
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING);
            return;
        }
        // Lookup the other named variable object via address
        CRunnvar otherObj = null;
        // The source array is found the same way as in ReplaceAll: an extension whose ext is a
        // CRunnvar, whose list entry's hashCode equals sourceAddr and which is not the caller.
        CObject[] objectList = callingObj.rh.rhObjectList;
        for(int i = 0 ; i < objectList.length ; i++) {
            if(!(objectList[i] instanceof CExtension)) { continue; }

            // Object is an Extension
            CExtension ext = (CExtension) objectList[i];
            if(ext.ext instanceof CRunnvar) {

                // The object at the source address, as long as it is not the calling object
                if(callingObj.getHashCodeAddress() != sourceAddr && objectList[i].hashCode() == sourceAddr)
                {
                    otherObj = (CRunnvar)ext.ext;
                    i = objectList.length;
                }
            }
        }
        // A missing or self address sets ERR_INVALIDADDRESS, and nothing is merged.
        if(otherObj == null) { m_errorNumber = (short)ERR_INVALIDADDRESS; return; }

        // keys is a snapshot of this table taken before merging, so the existence checks ignore
        // keys added by this same merge.
        Object[] keys = m_map.keySet().toArray();
        Object[] keys2 = otherObj.m_pVarMap.m_map.keySet().toArray();

        for(int i=0; i < keys2.length ; i++) {
            nvarKey mykey2 = (nvarKey)keys2[i];
            boolean bKeyExists = false;

            // With bOverwrite every source key is copied. Without it, a key already present here
            // is skipped, as tested with nvarKey.equals.
            if(!bOverwrite) {
                for(int i2=0; i2 < keys.length ; i2++) {
                    nvarKey mykey = (nvarKey)keys[i2];
                    // Setting i2 to keys.length ends the scan at the first equal key.
                    if(mykey2.equals(mykey))
                    {
                        bKeyExists = true;
                        i2 = keys.length;
                    }
                }
            }

            // The key doesn't exist
            if(!bKeyExists) {

                // New keys are appended to m_creationOrder in source iteration order, while
                // existing keys keep their position.
                AddModifyString(mykey2.toString(), ((nvarValue)otherObj.m_pVarMap.m_map.get(mykey2)).getStrValue());
                // The int is copied only when the source value has one.
                if(((nvarValue)otherObj.m_pVarMap.m_map.get(mykey2)).hasIntValue()) {
                    AddModifyValue(mykey2.toString(), ((nvarValue)otherObj.m_pVarMap.m_map.get(mykey2)).getIntValue());
                }
            }
        }
    }


    // ----------------------------------
    // MergeStartsWith
    // Merges two arrays
    // ----------------------------------
    public void MergeStartsWith(int sourceAddr, String subStr2, boolean ignoreCase,
                                boolean bOverwrite, CRunnvar callingObj)
    {
        ClearError();
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING);
            return;
        }
        // Lookup the other named variable object via address
        CRunnvar otherObj = null;
        CObject[] objectList = callingObj.rh.rhObjectList;
        for(int i = 0 ; i < objectList.length ; i++) {
            if(!(objectList[i] instanceof CExtension)) { continue; }

            // Object is an Extension
            CExtension ext = (CExtension) objectList[i];
            if(ext.ext instanceof CRunnvar) {

                // The object at the source address, as long as it is not the calling object
                if(callingObj.getHashCodeAddress() != sourceAddr && objectList[i].hashCode() == sourceAddr)
                {
                    otherObj = (CRunnvar)ext.ext;
                    i = objectList.length;
                }
            }
        }
        if(otherObj == null) { m_errorNumber = (short)ERR_INVALIDADDRESS; return; }

        // The snapshot of this table is taken before any copy, as in MergeAll.
        Object[] keys = m_map.keySet().toArray();
        Object[] keys2 = otherObj.m_pVarMap.m_map.keySet().toArray();

        for(int i=0; i < keys2.length ; i++) {
            nvarKey mykey2 = (nvarKey)keys2[i];
            // An empty subStr2, or a key shorter than it, skips that key; prefix "p" merges "p1"
            // and "pX" but not "q".
            if(subStr2.length() <= 0 || subStr2.length() > mykey2.toString().length()) { continue; }
            // The key's first subStr2.length() characters are compared with subStr2.
            String subStr3 = mykey2.toString().substring(0, subStr2.length());
            nvarValue source = (nvarValue)otherObj.m_pVarMap.m_map.get(mykey2);

            if(ignoreCase) {
                if(subStr3.equalsIgnoreCase(subStr2)) {

                    // The existence test runs only for keys that matched the prefix.
                    boolean bKeyExists = false;

                    if(!bOverwrite) {
                        for(int i2=0; i2 < keys.length ; i2++) {
                            nvarKey mykey = (nvarKey)keys[i2];
                            if(mykey2.equals(mykey))
                            {
                                bKeyExists = true;
                                i2 = keys.length;
                            }
                        }
                    }

                    // The key doesn't exist
                    if(!bKeyExists) {

                        // Same copy order as MergeAll: string first, then the int when present.
                        AddModifyString(mykey2.toString(), source.getStrValue());
                        if(source.hasIntValue()) {
                            AddModifyValue(mykey2.toString(), source.getIntValue());
                        }
                    }
                }
            } else {
                if(subStr3.equals(subStr2)) {

                    boolean bKeyExists = false;

                    if(!bOverwrite) {
                        for(int i2=0; i2 < keys.length ; i2++) {
                            nvarKey mykey = (nvarKey)keys[i2];
                            if(mykey2.equals(mykey))
                            {
                                bKeyExists = true;
                                i2 = keys.length;
                            }
                        }
                    }

                    // The key doesn't exist
                    if(!bKeyExists) {
                        AddModifyString(mykey2.toString(), source.getStrValue());
                        if(source.hasIntValue()) {
                            AddModifyValue(mykey2.toString(), source.getIntValue());
                        }
                    }
                }
            }
        }
    }


    // ----------------------------------
    // MergeEndsWith
    // Merges two arrays
    // ----------------------------------
    public void MergeEndsWith(int sourceAddr, String subStr2, boolean ignoreCase,
                              boolean bOverwrite, CRunnvar callingObj)
    {
        ClearError();
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING);
            return;
        }
        // Lookup the other named variable object via address
        CRunnvar otherObj = null;
        CObject[] objectList = callingObj.rh.rhObjectList;
        for(int i = 0 ; i < objectList.length ; i++) {
            if(!(objectList[i] instanceof CExtension)) { continue; }

            // Object is an Extension
            CExtension ext = (CExtension) objectList[i];
            if(ext.ext instanceof CRunnvar) {

                // The object at the source address, as long as it is not the calling object
                if(callingObj.getHashCodeAddress() != sourceAddr && objectList[i].hashCode() == sourceAddr)
                {
                    otherObj = (CRunnvar)ext.ext;
                    i = objectList.length;
                }
            }
        }
        if(otherObj == null) { m_errorNumber = (short)ERR_INVALIDADDRESS; return; }

        // The snapshot of this table is taken before any copy, as in MergeAll.
        Object[] keys = m_map.keySet().toArray();
        Object[] keys2 = otherObj.m_pVarMap.m_map.keySet().toArray();

        for(int i=0; i < keys2.length ; i++) {
            nvarKey mykey2 = (nvarKey)keys2[i];
            // An empty subStr2, or a key shorter than it, skips that key and keeps substring in
            // range.
            if(subStr2.length() <= 0 || subStr2.length() > mykey2.toString().length()) { continue; }
            // For key "bossHP" and subStr2 "HP" the tail starts at 6 - 2 = 4 and yields "HP".
            String subStr3 = mykey2.toString().substring(mykey2.toString().length() - subStr2.length());
            nvarValue source = (nvarValue)otherObj.m_pVarMap.m_map.get(mykey2);

            if(ignoreCase) {
                if(subStr3.equalsIgnoreCase(subStr2)) {

                    boolean bKeyExists = false;

                    if(!bOverwrite) {
                        for(int i2=0; i2 < keys.length ; i2++) {
                            nvarKey mykey = (nvarKey)keys[i2];
                            if(mykey2.equals(mykey))
                            {
                                bKeyExists = true;
                                i2 = keys.length;
                            }
                        }
                    }

                    // The key doesn't exist
                    if(!bKeyExists) {

                        AddModifyString(mykey2.toString(), source.getStrValue());
                        if(source.hasIntValue()) {
                            AddModifyValue(mykey2.toString(), source.getIntValue());
                        }
                    }
                }
            } else {
                if(subStr3.equals(subStr2)) {

                    boolean bKeyExists = false;

                    if(!bOverwrite) {
                        for(int i2=0; i2 < keys.length ; i2++) {
                            nvarKey mykey = (nvarKey)keys[i2];
                            if(mykey2.equals(mykey))
                            {
                                bKeyExists = true;
                                i2 = keys.length;
                            }
                        }
                    }

                    // The key doesn't exist
                    if(!bKeyExists) {
                        AddModifyString(mykey2.toString(), source.getStrValue());
                        if(source.hasIntValue()) {
                            AddModifyValue(mykey2.toString(), source.getIntValue());
                        }
                    }
                }
            }
        }
    }


    // ----------------------------------
    // MergeContains
    // Merges two arrays
    // ----------------------------------
    public void MergeContains(int sourceAddr, String subStr2, boolean ignoreCase,
                              boolean bOverwrite, CRunnvar callingObj)
    {
        ClearError();
        if (IsError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING)) {
            m_errorNumber = (short)GetError(TEST_ERRSAVING | TEST_ERRLOADING | TEST_ERRDUMPING);
            return;
        }
        // Lookup the other named variable object via address
        CRunnvar otherObj = null;
        CObject[] objectList = callingObj.rh.rhObjectList;
        for(int i = 0 ; i < objectList.length ; i++) {
            if(!(objectList[i] instanceof CExtension)) { continue; }

            // Object is an Extension
            CExtension ext = (CExtension) objectList[i];
            if(ext.ext instanceof CRunnvar) {

                // The object at the source address, as long as it is not the calling object
                if(callingObj.getHashCodeAddress() != sourceAddr && objectList[i].hashCode() == sourceAddr)
                {
                    otherObj = (CRunnvar)ext.ext;
                    i = objectList.length;
                }
            }
        }
        if(otherObj == null) { m_errorNumber = (short)ERR_INVALIDADDRESS; return; }

        // The snapshot of this table is taken before any copy, as in MergeAll.
        Object[] keys = m_map.keySet().toArray();
        Object[] keys2 = otherObj.m_pVarMap.m_map.keySet().toArray();

        for(int i=0; i < keys2.length ; i++) {
            nvarKey mykey2 = (nvarKey)keys2[i];
            // An empty subStr2, or a key shorter than it, skips that key.
            if(subStr2.length() <= 0 || subStr2.length() > mykey2.toString().length()) { continue; }
            String subStr3 = mykey2.toString();

            // With ignoreCase both strings are lowercased, and subStr2 stays lowercased for the
            // keys that follow.
            if(ignoreCase) { subStr3 = subStr3.toLowerCase(); subStr2 = subStr2.toLowerCase(); }

            nvarValue source = (nvarValue)otherObj.m_pVarMap.m_map.get(mykey2);

            // A match anywhere in the key counts: "hp" is found in "maxhp" at index 3.
            if(subStr3.indexOf(subStr2) >= 0) {

                boolean bKeyExists = false;

                if(!bOverwrite) {
                    for(int i2=0; i2 < keys.length ; i2++) {
                        nvarKey mykey = (nvarKey)keys[i2];
                        if(mykey2.equals(mykey))
                        {
                            bKeyExists = true;
                            i2 = keys.length;
                        }
                    }
                }

                // The key doesn't exist
                if(!bKeyExists) {

                    // Copied keys that are new are appended to m_creationOrder after all existing
                    // ones.
                    AddModifyString(mykey2.toString(), source.getStrValue());
                    if(source.hasIntValue()) {
                        AddModifyValue(mykey2.toString(), source.getIntValue());
                    }
                }
            }
        }
    }
}
