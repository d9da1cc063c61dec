/*
 * Keeps a set of named variables for one runtime object, either private to it or shared through
 * run-header storage keyed by the object's identifier and a name built from its case mode and
 * object-list name. createRunObject reads two flags and picks or creates the set, and the
 * nvarActs, nvarCnds and nvarExpr helpers, each given this instance, handle actions, conditions
 * and expressions. Queued events are drained under threadsLock and fired on each handleRunObject
 * call. Saving writes version 1, the shared storage if present, then the object's own set.
 */
import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import Extensions.CExtStorage;
import Extensions.CRunExtension;

import Objects.CExtension;
import Objects.CObject;

import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;

import Services.CBinaryFile;
import Services.CFontInfo;
import Services.CRect;

import Sprites.CMask;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class CRunnvar extends CRunExtension {
    boolean bLastKeyCond;
    boolean bGlobal;
    boolean m_bCaseIns;
    /**
     * Set read and written by this object; for a global object it is the entry held in the shared
     * nvarGlobalData.
     */
    nvarNamedVariables m_pVarMap;
    /**
     * Index of this object's set in the shared storage; it stays at its default 0 when this object
     * creates the storage.
     */
    int GlobalID;

    /**
     * Holds nvarEvent entries guarded by threadsLock and emptied by handleRunObject.
     */
    ArrayList events = new ArrayList();
    final Object threadsLock = new Object();

    nvarActs actions = new nvarActs(this);
    nvarCnds conditions = new nvarCnds(this);
    nvarExpr expressions = new nvarExpr(this);

    public int getNumberOfConditions() {
        return 15;
    }

    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version) {
        int dwFlags;
        int dwFlags2;

        // Skips the first 8 bytes of the object's data; only the two ints after them are read.
        file.skipBytes(8);
        dwFlags = file.readInt();
        dwFlags2 = file.readInt();

        // Any nonzero value turns a flag on.
        bGlobal     = dwFlags != 0;
        m_bCaseIns  = dwFlags2 != 0;

        CRun rhPtr = ho.hoAdRunHeader;
        if ( bGlobal )
        {

            String name;

            nvarGlobalData pData;
            // The prefix keeps case-sensitive and case-insensitive sets apart: a case-insensitive
            // object whose list name is "Vars" gets the key "SVars", a case-sensitive one gets
            // "IVars".
            if ( m_bCaseIns )
                name = "S";
            else
                name = "I";
            name = name + ho.hoOiList.oilName;

            //
            // Does data exist already (another variable ext has created it?)
            //
            CExtStorage pStorage = rhPtr.getStorage(ho.hoIdentifier);

            // No storage yet, so this is the first global object with this identifier.
            if (pStorage==null)
            {

                //
                // Doesnt exist, so lets create
                //
                pData                   = new nvarGlobalData();
                m_pVarMap               = new nvarNamedVariables(m_bCaseIns);
                pData.AddObject(this, name);
                rhPtr.addStorage(pData, ho.hoIdentifier);
            }
            else
            {
                pData = (nvarGlobalData)pStorage;
                // A negative result means no set has this name yet.
                GlobalID                = pData.FindObject(name);
                if ( GlobalID>=0 )
                    m_pVarMap = pData.GetObject(GlobalID);
                else
                {
                    m_pVarMap               = new nvarNamedVariables(m_bCaseIns);
                    // Taken before AddObject, so it equals the number of names stored before the
                    // new one is added.
                    GlobalID                = pData.names.size();
                    pData.AddObject(this, name);
                    rhPtr.addStorage(pData, ho.hoIdentifier);
                }
            }
        }
        else
            m_pVarMap               = new nvarNamedVariables(m_bCaseIns);

	    return true;
    }

    public int getHashCodeAddress()
    {
        // Trouve le 'this' de l'extension
        CObject[] pHoPtr = rh.rhObjectList;
        // Null slots fail the instanceof test and are skipped.
        for (int i = 0; i < pHoPtr.length; i++) {
            if (pHoPtr[i] instanceof CExtension) {
                CExtension ext = (CExtension) pHoPtr[i];
                // Returns the hash of the CExtension wrapping this instance, or 0 when none is in
                // the list.
                if (ext.ext == this)
                    return pHoPtr[i].hashCode();
            }
        }
        return 0;
    }

    public void destroyRunObject(boolean bFast) {

        // Private sets need no cleanup; for a global object the shared storage is left in place.
        if ( bGlobal )
        {
            CRun rhPtr = ho.hoAdRunHeader;
            CExtStorage pStorage = rhPtr.getStorage(ho.hoIdentifier);
            if (pStorage==null)
                return;
            nvarGlobalData pData = (nvarGlobalData)pStorage;
            // The set stays in storage, shared by name with the object's other sharers and later objects
            if ( GlobalID>=0 )
            {
                rhPtr.addStorage(pData, ho.hoIdentifier);
            }
        }
    }

    public int handleRunObject() {
        nvarEvent[] oldEvent;
        // Copies and clears the queue under the lock, so events added by other threads while these
        // fire wait for the next call, and generateEvent runs outside the lock.
        synchronized (threadsLock) {
            oldEvent = new nvarEvent[events.size()];
            for (int i = 0; i < oldEvent.length; i++) {
                oldEvent[i] = (nvarEvent) events.get(i);
            }
            events.clear();
        }

        for (int i = 0; i < oldEvent.length; i++) {
            // Fires each queued condition in the order it was added.
            ho.generateEvent(oldEvent[i].conditionCode, ho.getEventParam());
        }


        return 0;
    }

    public void displayRunObject(Graphics2D g) {

    }

    public void pauseRunObject() {
    }

    public void continueRunObject() {
    }

    public boolean saveRunObject(DataOutputStream output) {


        // Sauvegarde des données
        CRun rhPtr = ho.hoAdRunHeader;

        try {
            // Layout: version int, a flag saying whether shared storage follows, the storage
            // object if so, then this object's own set.
            output.writeInt(1);
            CExtStorage pStorage = rhPtr.getStorage(ho.hoIdentifier);
            if (pStorage != null) {
                output.writeBoolean(true);
                // Each object is written through its own ObjectOutputStream, and loadRunObject
                // reads each back with a matching ObjectInputStream.
                ObjectOutputStream os = new ObjectOutputStream(output);
                os.writeObject(pStorage);
                os.close();
            } else
                output.writeBoolean(false);

            ObjectOutputStream os = new ObjectOutputStream(output);
            os.writeObject(m_pVarMap);
            os.close();

        } catch (IOException e) {
            return false;
        }

        return true;
    }

    public boolean loadRunObject(DataInputStream input) {

        // Lecture des données
        CRun rhPtr = ho.hoAdRunHeader;

        try {
            int version;
            version = input.readInt();
            // Only version 1 data is accepted; anything else fails the load.
            if (version != 1) {
                return false;
            } else {

                if (input.readBoolean()) {
                    CExtStorage pStorage = rhPtr.getStorage(ho.hoIdentifier);
                    ObjectInputStream is = new ObjectInputStream(input);
                    nvarGlobalData pSysData = (nvarGlobalData) is.readObject();
                    // Any storage present is dropped so that the restored one replaces it.
                    if (pStorage != null) {
                        rhPtr.delStorage(ho.hoIdentifier);
                    }
                    rhPtr.addStorage(pSysData, ho.hoIdentifier);
                    is.close();
                }


                ObjectInputStream is = new ObjectInputStream(input);
                // The private set is always read to keep the stream in step, even when a global
                // object then discards it.
                m_pVarMap = (nvarNamedVariables) is.readObject();
                is.close();
                // A global object uses its own set in the restored storage, which it shares by name
                if (bGlobal)
                    m_pVarMap = ((nvarGlobalData) rhPtr.getStorage(ho.hoIdentifier)).GetObject(GlobalID);
            }
        } catch (IOException e) {
            return false;
        } catch (ClassNotFoundException ex) {
            return false;
        }
        return true;
    }

    public void saveBackground(BufferedImage image) {

    }

    public void restoreBackground(Graphics2D graphicContext) {

    }

    public void killBackground() {

    }

    public CFontInfo getRunObjectFont() {
        return null;
    }

    public void setRunObjectFont(CFontInfo fi, CRect rc) {
    }

    public int getRunObjectTextColor() {
        return 0;
    }

    public void setRunObjectTextColor(int rgb) {
    }

    public CMask getRunObjectCollisionMask(int flags) {
        return null;
    }

    public BufferedImage getRunObjectSurface() {
        return null;
    }

    public void getZoneInfos() {
    }

    public boolean condition(int num, CCndExtension cnd) {
        // Each call passes the number straight to its helper, which picks the behaviour from it.
        return conditions.get(num, cnd);
    }

    public void action(int num, CActExtension act) {
        actions.action(num, act);
    }

    public CValue expression(int num) {
        return expressions.get(num);
    }


}
