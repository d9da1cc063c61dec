// Stand-in for the engine's runtime (not the runtime itself): an action as the host calls it.
package Actions;

import Expressions.CValue;
import RunLoop.CRun;

public class CActExtension {
    private final CValue[] params;

    /** The action's parameters, numbered from 0, as the host evaluated them for this call. */
    public CActExtension(CValue... params) {
        this.params = params;
    }

    public String getParamExpString(CRun rh, int num) {
        return params[num].getString();
    }

    public int getParamExpression(CRun rh, int num) {
        return params[num].getInt();
    }

    public String getParamFilename(CRun rh, int num) {
        return params[num].getString();
    }
}
