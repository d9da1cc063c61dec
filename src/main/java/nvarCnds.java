/*
 * Evaluates numbered conditions for the runtime against the named-variable store held by the
 * extension object. get reads any parameters through CCndExtension using thisObject.rh. It returns
 * false for a num with no case. Most conditions read a store field or query method directly. The
 * three key-count conditions also record their result in thisObject.bLastKeyCond, which
 * CND_LASTKEYEXIST returns later.
 */
import Conditions.CCndExtension;

public class nvarCnds
{
	// Condition definitions

	static final int CND_KEYEXIST			= 0;
	static final int CND_NKEYSSTART			= 1;
	static final int CND_NKEYSEND			= 2;
	static final int CND_NKEYSCONTAIN		= 3;
	static final int CND_LASTKEYEXIST		= 4;
	static final int CND_MODIFIED			= 5;
	static final int CND_EMPTY				= 6;
	static final int CND_FILELOADING		= 7;
	static final int CND_FILESAVEING		= 8;
	static final int CND_DONELOADING		= 9;
	static final int CND_DONESAVEING		= 10;
	static final int CND_ERROROCCURED		= 11;
	static final int CND_ONDUMPLOOP			= 12;
	static final int CND_ITEMHASVALUE		= 13;
	static final int CND_ITEMHASSTRING		= 14;

	CRunnvar thisObject;

	public nvarCnds(CRunnvar extension)
	{
		this.thisObject=extension;
	}

	public boolean get(int num, CCndExtension cnd)
	{
		boolean ret=false;
		switch(num)
		{
		case CND_KEYEXIST:
			{
				ret = thisObject.m_pVarMap.KeyExists(cnd.getParamExpString(thisObject.rh, 0));
			} break;
		case CND_NKEYSSTART:
			{
				ret = NKeysStart(	cnd.getParamExpString(thisObject.rh, 0),
									cnd.getParamExpression(thisObject.rh, 1),
									cnd.getParamExpression(thisObject.rh, 2));
			} break;
		case CND_NKEYSEND:
			{
				ret = NKeysEnd(	cnd.getParamExpString(thisObject.rh, 0),
								cnd.getParamExpression(thisObject.rh, 1),
								cnd.getParamExpression(thisObject.rh, 2));
			} break;
		case CND_NKEYSCONTAIN:
			{
				ret = NKeysContain(	cnd.getParamExpString(thisObject.rh, 0),
									cnd.getParamExpression(thisObject.rh, 1),
									cnd.getParamExpression(thisObject.rh, 2));
			} break;
		case CND_LASTKEYEXIST:
			{
				// Nothing is recomputed here; the value is whatever a key-count helper below last
				// stored, so it depends on which condition ran earlier.
				ret = thisObject.bLastKeyCond;
			} break;
		case CND_MODIFIED:
			{
				ret = thisObject.m_pVarMap.m_bModified;
			} break;
		case CND_EMPTY:
			{
				// Tests the map field itself rather than calling a store method.
				ret = thisObject.m_pVarMap.m_map.isEmpty();
			} break;
		case CND_FILELOADING:
			{
				ret = thisObject.m_pVarMap.m_bIsLoading;
			} break;
		case CND_FILESAVEING:
			{
				ret = thisObject.m_pVarMap.m_bIsSaving;
			} break;
		case CND_DONELOADING:
			{
				// Returns true with no test, as CND_DONESAVEING and CND_ONDUMPLOOP also do.
				ret = true;
			} break;
		case CND_DONESAVEING:
			{
				ret = true;
			} break;
		case CND_ERROROCCURED:
			{
				ret = (thisObject.m_pVarMap.m_errorNumber != nvarNamedVariables.ERR_NOERROR);
			} break;
		case CND_ONDUMPLOOP:
			{
				ret = true;
			} break;
		case CND_ITEMHASVALUE:
			{
				ret = thisObject.m_pVarMap.ItemHasValue(cnd.getParamExpString(thisObject.rh, 0));
			} break;
		case CND_ITEMHASSTRING:
			{
				ret = thisObject.m_pVarMap.ItemHasString(cnd.getParamExpString(thisObject.rh, 0));
			} break;
		}
		return ret;
	}

	/**
	 * True only when GetNStartsWith returns exactly n. For example, a count of 3 with n 3 gives
	 * true, and with n 2 gives false. The flag argument becomes a boolean by a nonzero test.
	 */
	private boolean NKeysStart(String substr, int n, int flag)
	{
		thisObject.bLastKeyCond = (thisObject.m_pVarMap.GetNStartsWith(substr, flag!=0) == n);
		return thisObject.bLastKeyCond;
	}
	private boolean NKeysEnd(String substr, int n, int flag)
	{
		thisObject.bLastKeyCond = (thisObject.m_pVarMap.GetNEndsWith(substr, flag!=0) == n);
		return thisObject.bLastKeyCond;
	}
	private boolean NKeysContain(String substr, int n, int flag)
	{
		thisObject.bLastKeyCond = (thisObject.m_pVarMap.GetNContains(substr, flag!=0) == n);
		return thisObject.bLastKeyCond;
	}
}
