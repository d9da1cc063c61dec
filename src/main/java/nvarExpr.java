/*
 * Evaluates the nvar object's expressions. get maps an expression number to a lookup on the owning
 * CRunnvar's variable map, reads any string or int parameters from the host object's expression
 * parameters, and wraps the result in a CValue. Most cases call a method on m_pVarMap; a few read
 * its fields directly, one asks the CRunnvar itself, and GetTotNVOs scans the frame's object list
 * instead. The constructor must get the CRunnvar whose map and host object the expressions use.
 */
import Expressions.CValue;

import Extensions.CRunExtension;

import Objects.CExtension;
import Objects.CObject;

import java.util.ArrayList;

/**
 * Holds no state besides thisObject, so every result reflects the map as it is when get runs.
 */
public class nvarExpr 
{
	//
	// All expression routines
	//

	public nvarExpr(CRunnvar rdPtr)
	{
		thisObject=rdPtr;
	}

	public CValue get(int expType)
	{

        switch(expType)
		{
            case EXP_GETVALUE:
				return new CValue(thisObject.m_pVarMap.GetValue(thisObject.ho.getExpParam().getString()));
			case EXP_GETSTRING:
				return new CValue(thisObject.m_pVarMap.GetString(thisObject.ho.getExpParam().getString()));
			case EXP_GETNSTARTSWITH:
				// Java evaluates arguments left to right, so the string parameter is fetched
				// before the int, and the nonzero test turns that int into the boolean flag the
				// map expects.
				return new CValue(thisObject.m_pVarMap.GetNStartsWith(thisObject.ho.getExpParam().getString(), thisObject.ho.getExpParam().getInt() != 0));
			case EXP_GETNENDSWITH:
				return new CValue(thisObject.m_pVarMap.GetNEndsWith(thisObject.ho.getExpParam().getString(), thisObject.ho.getExpParam().getInt() != 0));
			case EXP_GETNCONTAINS:
				return new CValue(thisObject.m_pVarMap.GetNContains(thisObject.ho.getExpParam().getString(), thisObject.ho.getExpParam().getInt() != 0));
			case EXP_GETFIRSTINDEX:
				// The first and last index addresses take no parameter; they come from the map
				// alone.
				return new CValue(thisObject.m_pVarMap.GetFirstIndexAddress());
			case EXP_GETLASTINDEX:
				return new CValue(thisObject.m_pVarMap.GetLastIndexAddress());
            case EXP_GETADDRESSFROM:
				return new CValue(thisObject.m_pVarMap.GetAddressOfKey(thisObject.ho.getExpParam().getString()));

			case EXP_GETVALUEADDRESS:
				return new CValue(thisObject.m_pVarMap.GetValueFromAddress(thisObject.ho.getExpParam().getInt()));
			case EXP_GETSTRINGADDRESS:
				return new CValue(thisObject.m_pVarMap.GetStringFromAddress(thisObject.ho.getExpParam().getInt()));
			case EXP_GETKEYADDRESS:
				return new CValue(thisObject.m_pVarMap.GetKeyFromAddress(thisObject.ho.getExpParam().getInt()));
			case EXP_GETLASTEXISTSADDRESS:
				return new CValue(thisObject.m_pVarMap.GetLastKeyExistsAddress());
			case EXP_GETNSTARTSADDRESS:
				// These address lookups fetch three parameters in order: the string, an int passed
				// through unchanged, then an int whose nonzero value becomes the boolean flag.
				return new CValue(thisObject.m_pVarMap.GetNStartsWithAddress(thisObject.ho.getExpParam().getString(), thisObject.ho.getExpParam().getInt(), thisObject.ho.getExpParam().getInt() != 0));
			case EXP_GETNENDSADDRESS:
				return new CValue(thisObject.m_pVarMap.GetNEndsWithAddress(thisObject.ho.getExpParam().getString(), thisObject.ho.getExpParam().getInt(), thisObject.ho.getExpParam().getInt() != 0));
			case EXP_GETNCONTAINSADDRESS:
				return new CValue(thisObject.m_pVarMap.GetNContainsAddress(thisObject.ho.getExpParam().getString(), thisObject.ho.getExpParam().getInt(), thisObject.ho.getExpParam().getInt() != 0));
			case EXP_GETPREVIOUSADDRESS:
				return new CValue(thisObject.m_pVarMap.GetPreviousAddress(thisObject.ho.getExpParam().getInt()));
            case EXP_GETNEXTADDRESS:
				return new CValue(thisObject.m_pVarMap.GetNextAddress(thisObject.ho.getExpParam().getInt()));

			case EXP_GETELEMENTS:
				// Reads the size of the map's m_map field directly, giving the number of stored
				// entries.
				return new CValue(thisObject.m_pVarMap.m_map.size());

			case EXP_GETFILEPROGRESS:
				// The cast narrows the file progress field to an int before it is wrapped.
				return new CValue((int)thisObject.m_pVarMap.m_fileProgress);
			case EXP_GETERRORNUMBER:
				return new CValue(thisObject.m_pVarMap.m_errorNumber);
			case EXP_GETERRORSTRING:
				return new CValue(thisObject.m_pVarMap.GetErrorString());

			case EXP_GETARRAYADDRESS:
				// Comes from the owning CRunnvar's getHashCodeAddress, not from the map.
				return new CValue(thisObject.getHashCodeAddress());

			case EXP_GETLASTEXISTSVALUE:
				return new CValue(thisObject.m_pVarMap.GetLastKeyExistsValue());
			case EXP_GETLASTEXISTSSTRING:
				return new CValue(thisObject.m_pVarMap.GetLastKeyExistsString());

			case EXP_GETDUMPVALUE:
				return new CValue(thisObject.m_pVarMap.GetDumpValue());
			case EXP_GETDUMPSTRING:
				return new CValue(thisObject.m_pVarMap.GetDumpString());
			case EXP_GETDUMPKEY:
				return new CValue(thisObject.m_pVarMap.GetDumpKey());

			case EXP_GETINDEXVALUE:
				return new CValue(thisObject.m_pVarMap.GetIndexValue(thisObject.ho.getExpParam().getInt()));
			case EXP_GETINDEXSTRING:
				return new CValue(thisObject.m_pVarMap.GetIndexString(thisObject.ho.getExpParam().getInt()));
			case EXP_GETINDEXKEY:
				return new CValue(thisObject.m_pVarMap.GetIndexKey(thisObject.ho.getExpParam().getInt()));
			case EXP_GETTOTNVOS:
				return GetTotNVOs();
			default:
				// An expression number with no case yields 0 instead of an error.
				return new CValue(0);
		}
	}
	
	// Counts the distinct variable maps held by nvar objects in the frame
	private CValue GetTotNVOs()
	{
		// Gathers each map once, and the count returned is this list's size; contains compares
		// with equals, so several nvar objects sharing one map add a single entry.
		ArrayList<nvarNamedVariables> list = new ArrayList<nvarNamedVariables>();
		CObject[] objectList = thisObject.rh.rhObjectList;
		for (int i = 0; i < objectList.length; i++)
		{
			// Only extension objects can carry a CRunnvar, so all other entries of rhObjectList
			// are skipped.
			if (objectList[i] instanceof CExtension)
			{
				CExtension ext=(CExtension)objectList[i];
				if (ext.ext instanceof CRunnvar)
				{
					if (list.contains(((CRunnvar)ext.ext).m_pVarMap) == false)
						list.add(((CRunnvar)ext.ext).m_pVarMap);
				}
			}
		}
		return new CValue (list.size());
	}

	/**
	 * Owner whose m_pVarMap, ho and rh back every expression above.
	 */
	CRunnvar thisObject;

	/**
	 * Expression numbers dispatched by get. Their order differs from the switch: the plain
	 * N-starts, N-ends and N-contains forms are 17 to 19, while their address forms are 9 to 11.
	 */
	static final int EXP_GETVALUE=0;
	static final int EXP_GETSTRING=1;
	static final int EXP_GETFIRSTINDEX=2;
	static final int EXP_GETLASTINDEX=3;
	static final int EXP_GETADDRESSFROM=4;

	static final int EXP_GETVALUEADDRESS=5;
	static final int EXP_GETSTRINGADDRESS=6;
	static final int EXP_GETKEYADDRESS=7;
	static final int EXP_GETLASTEXISTSADDRESS=8;
	static final int EXP_GETNSTARTSADDRESS=9;
	static final int EXP_GETNENDSADDRESS=10;
	static final int EXP_GETNCONTAINSADDRESS=11;
	static final int EXP_GETPREVIOUSADDRESS=12;
	static final int EXP_GETNEXTADDRESS=13;

	static final int EXP_GETFILEPROGRESS=14;
	static final int EXP_GETERRORNUMBER=15;
	static final int EXP_GETERRORSTRING=16;

	static final int EXP_GETNSTARTSWITH=17;
	static final int EXP_GETNENDSWITH=18;
	static final int EXP_GETNCONTAINS=19;

	static final int EXP_GETELEMENTS=20;

	static final int EXP_GETARRAYADDRESS=21;
	static final int EXP_GETLASTEXISTSVALUE=22;
	static final int EXP_GETLASTEXISTSSTRING=23;

	static final int EXP_GETDUMPVALUE=24;
	static final int EXP_GETDUMPSTRING=25;
	static final int EXP_GETDUMPKEY=26;

	static final int EXP_GETINDEXVALUE=27;
	static final int EXP_GETINDEXSTRING=28;
	static final int EXP_GETINDEXKEY=29;
	static final int EXP_GETTOTNVOS=30;
}
