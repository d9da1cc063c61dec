// Stand-in for the engine's runtime (not the runtime itself): a condition as the host calls it.
package Conditions;

import Expressions.CValue;
import RunLoop.CRun;

public class CCndExtension {
    private final CValue[] params;

    /** The condition's parameters, numbered from 0, as the host evaluated them for this call. */
    public CCndExtension(CValue... params) {
        this.params = params;
    }

    public String getParamExpString(CRun rh, int num) {
        return params[num].getString();
    }

    public int getParamExpression(CRun rh, int num) {
        return params[num].getInt();
    }
}
