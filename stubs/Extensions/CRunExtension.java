// Stand-in for the engine's runtime (not the runtime itself): the base of an extension's run-time object.
package Extensions;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import Objects.CExtension;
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

public class CRunExtension {
    /** The object that holds this extension. */
    public CExtension ho;
    /** The frame the object is in. */
    public CRun rh;

    public int getNumberOfConditions() { return 0; }
    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version) { return true; }
    public void destroyRunObject(boolean bFast) { }
    public int handleRunObject() { return 0; }
    public void displayRunObject(Graphics2D g) { }
    public void pauseRunObject() { }
    public void continueRunObject() { }
    public boolean saveRunObject(DataOutputStream output) { return true; }
    public boolean loadRunObject(DataInputStream input) { return true; }
    public void saveBackground(BufferedImage image) { }
    public void restoreBackground(Graphics2D g) { }
    public void killBackground() { }
    public CFontInfo getRunObjectFont() { return null; }
    public void setRunObjectFont(CFontInfo fi, CRect rc) { }
    public int getRunObjectTextColor() { return 0; }
    public void setRunObjectTextColor(int rgb) { }
    public CMask getRunObjectCollisionMask(int flags) { return null; }
    public BufferedImage getRunObjectSurface() { return null; }
    public void getZoneInfos() { }
    public boolean condition(int num, CCndExtension cnd) { return false; }
    public void action(int num, CActExtension act) { }
    public CValue expression(int num) { return new CValue(0); }
}
