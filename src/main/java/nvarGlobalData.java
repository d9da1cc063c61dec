/*
 * Keeps named variable maps in extension storage so they can be found again by name: dataList and
 * names are parallel lists, index n pairing a map with its name, and adds and removes touch both
 * to keep them aligned.
 */
import Extensions.CExtStorage;

import java.io.Serializable;
import java.util.ArrayList;

public class nvarGlobalData extends CExtStorage implements Serializable
{
    ArrayList   dataList = new ArrayList();
    ArrayList   names = new ArrayList();

    int FindObject(String name)
    {
        // Find an object
        int n;
        for (n=0; n<names.size(); n++)
        {
            // Case-sensitive match on the first hit; -1 means no name matched.
            if (names.get(n).equals(name))
                return n;
        }
        return -1;
    }

    void AddObject(CRunnvar rdPtr, String name)
    {
        // Add object
        dataList.add(rdPtr.m_pVarMap);
        names.add(name);
    }

    void RemoveObject(int n)
    {
        // Remove object
        dataList.remove(n);
        names.remove(n);
    }

    nvarNamedVariables GetObject(int n)
    {
        // Get object
        return (nvarNamedVariables)dataList.get(n);
    }
}
