/*
 * Turns numbered action calls from the runtime into operations on the named-variable store held by
 * the extension object. action reads each parameter through CActExtension, evaluating it against
 * thisObject.rh, then calls a private helper that forwards to thisObject.m_pVarMap. The error and
 * modified-flag actions act on m_pVarMap directly instead. Integer switch parameters become
 * booleans by a nonzero test before reaching the store. Copy, dump, merge and every file helper
 * also pass thisObject to the store, and the only state kept here is the extension reference set
 * by the constructor.
 */
import Actions.CActExtension;

public class nvarActs
{
	// Action codes

	static final int ACT_SETVALUE			= 0;
	/**
	 * Each code is a num value that action switches on; a num with no matching case does nothing.
	 */
	static final int ACT_ADDVALUE			= 1;
	static final int ACT_SUBVALUE			= 2;
	static final int ACT_MULVALUE			= 3;
	static final int ACT_DIVVALUE			= 4;
	static final int ACT_MODVALUE			= 5;
	static final int ACT_OPVALUE			= 6;
	static final int ACT_SETVALATADDRESS	= 7;
	static final int ACT_SETSTRING			= 8;
	static final int ACT_SETSTRATADDRESS	= 9;
	static final int ACT_DELVALUE			= 10;
	static final int ACT_CLEARARRAY			= 11;
	static final int ACT_CROPSTARTS			= 12;
	static final int ACT_CROPENDS			= 13;
	static final int ACT_CROPCONTAINS		= 14;
	static final int ACT_COPYALL			= 15;
	static final int ACT_COPYSTARTS			= 16;
	static final int ACT_COPYENDS			= 17;
	static final int ACT_COPYCONTAINS		= 18;
	static final int ACT_CLEARERROR			= 19;
	static final int ACT_DUMPARRAY			= 20;
	static final int ACT_SAVEINIFILEDELI	= 21;
	static final int ACT_LOADINIFILEDELI	= 22;
	static final int ACT_SETMODIFIEDON		= 23;
	static final int ACT_SETMODIFIEDOFF		= 24;
	static final int ACT_SAVEARRAYFILE		= 25;
	static final int ACT_LOADARRAYFILE		= 26;
	static final int ACT_SAVEARRAYFILEENC	= 27;
	static final int ACT_LOADARRAYFILEENC	= 28;
	static final int ACT_SAVEINIFILE		= 29;
	static final int ACT_LOADINIFILE		= 30;
	static final int ACT_SAVECSVFILE		= 31;
	static final int ACT_LOADCSVFILE		= 32;
	static final int ACT_SAVEXMLFILE		= 33;
	static final int ACT_LOADXMLFILE		= 34;
	static final int ACT_MERGEALL	 		= 35;
	static final int ACT_MERGESTARTS 		= 36;
	static final int ACT_MERGEENDS	 		= 37;
	static final int ACT_MERGECONTAINS		= 38;

	/**
	 * Owning extension: its rh evaluates every parameter and its m_pVarMap receives every
	 * operation. It is set only by the constructor and is not reassigned anywhere in this class.
	 */
	CRunnvar thisObject;

	public nvarActs(CRunnvar extension)
	{
		this.thisObject=extension;
	}

	/**
	 * Parameters are read by index starting at 0, in the order each helper takes them. Actions
	 * such as ACT_CLEARARRAY and the modified-flag actions read no parameters at all.
	 */
	public void action(int num, CActExtension act)
	{
		switch(num)
		{
		case ACT_SETVALUE:
			{
				SetValue(	act.getParamExpString(thisObject.rh, 0),
							act.getParamExpression(thisObject.rh, 1));
			} break;
		case ACT_ADDVALUE:
			{
				AddValue(	act.getParamExpString(thisObject.rh, 0),
							act.getParamExpression(thisObject.rh, 1));
			} break;
		case ACT_SUBVALUE:
			{
				SubValue(	act.getParamExpString(thisObject.rh, 0),
							act.getParamExpression(thisObject.rh, 1));
			} break;
		case ACT_MULVALUE:
			{
				MulValue(	act.getParamExpString(thisObject.rh, 0),
							act.getParamExpression(thisObject.rh, 1));
			} break;
		case ACT_DIVVALUE:
			{
				DivValue(	act.getParamExpString(thisObject.rh, 0),
							act.getParamExpression(thisObject.rh, 1));
			} break;
		case ACT_MODVALUE:
			{
				ModValue(	act.getParamExpString(thisObject.rh, 0),
							act.getParamExpression(thisObject.rh, 1));
			} break;
		case ACT_OPVALUE:
			{
				OpValue(	act.getParamExpString(thisObject.rh, 0),
							act.getParamExpString(thisObject.rh, 1),
							act.getParamExpression(thisObject.rh, 2));
			} break;
		case ACT_SETVALATADDRESS:
			{
				SetValueAtAddress(	act.getParamExpression(thisObject.rh, 0),
									act.getParamExpression(thisObject.rh, 1));
			} break;
		case ACT_SETSTRING:
			{
				SetString(	act.getParamExpString(thisObject.rh, 0),
							act.getParamExpString(thisObject.rh, 1));
			} break;
		case ACT_SETSTRATADDRESS:
			{
				SetStringAtAddress(	act.getParamExpression(thisObject.rh, 0),
									act.getParamExpString(thisObject.rh, 1));
			} break;
		case ACT_DELVALUE:
			{
				DeleteVariable(act.getParamExpString(thisObject.rh, 0));
			} break;
		case ACT_CLEARARRAY:
			{
				ClearArray();
			} break;
		case ACT_CROPSTARTS:
			{
				CropStarts(	act.getParamExpString(thisObject.rh, 0),
							act.getParamExpression(thisObject.rh, 1));
			} break;
		case ACT_CROPENDS:
			{
				CropEnds(	act.getParamExpString(thisObject.rh, 0),
							act.getParamExpression(thisObject.rh, 1));
			} break;
		case ACT_CROPCONTAINS:
			{
				CropContains(	act.getParamExpString(thisObject.rh, 0),
								act.getParamExpression(thisObject.rh, 1));
			} break;
		case ACT_COPYALL:
			{
				CopyAll(act.getParamExpression(thisObject.rh, 0));
			} break;
		case ACT_COPYSTARTS:
			{
				CopyStarts(	act.getParamExpString(thisObject.rh, 0),
							act.getParamExpression(thisObject.rh, 1),
							act.getParamExpression(thisObject.rh, 2));
			} break;
		case ACT_COPYENDS:
			{
				CopyEnds(	act.getParamExpString(thisObject.rh, 0),
							act.getParamExpression(thisObject.rh, 1),
							act.getParamExpression(thisObject.rh, 2));
			} break;
		case ACT_COPYCONTAINS:
			{
				CopyContains(	act.getParamExpString(thisObject.rh, 0),
								act.getParamExpression(thisObject.rh, 1),
								act.getParamExpression(thisObject.rh, 2));
			} break;
		case ACT_CLEARERROR:
			{
				// nvarCnds' CND_ERROROCCURED reads m_errorNumber from this same store.
				thisObject.m_pVarMap.ClearError();
			} break;
		case ACT_DUMPARRAY:
			{
				DumpArray(	act.getParamExpression(thisObject.rh, 0),
							act.getParamExpression(thisObject.rh, 1));
			} break;
		case ACT_SAVEINIFILEDELI:
			{
				// The strings arrive as delimiter, suffix, section, but SaveINIFileDel passes them to
				// SaveToIniFile in the order section, suffix, delimiter.
				SaveINIFileDel(	act.getParamFilename(thisObject.rh, 0),
								act.getParamExpression(thisObject.rh, 1),
								act.getParamExpression(thisObject.rh, 2),
								act.getParamExpString(thisObject.rh, 3),
								act.getParamExpString(thisObject.rh, 4),
								act.getParamExpString(thisObject.rh, 5));
			} break;
		case ACT_LOADINIFILEDELI:
			{
				LoadINIFileDel(	act.getParamFilename(thisObject.rh, 0),
								act.getParamExpression(thisObject.rh, 1),
								act.getParamExpString(thisObject.rh, 2),
								act.getParamExpString(thisObject.rh, 3));
			} break;
		case ACT_SETMODIFIEDON:
			{
				// Writes the field that CND_MODIFIED in nvarCnds returns, so these two actions
				// force that condition true or false regardless of what the store itself has set.
				thisObject.m_pVarMap.m_bModified=true;
			} break;
		case ACT_SETMODIFIEDOFF:
			{
				thisObject.m_pVarMap.m_bModified=false;
			} break;
		case ACT_SAVEARRAYFILE:
			{
				SaveArrayFile(	act.getParamFilename(thisObject.rh, 0),
								act.getParamExpression(thisObject.rh, 1),
								act.getParamExpression(thisObject.rh, 2));
			} break;
		case ACT_LOADARRAYFILE:
			{
				LoadArrayFile(	act.getParamFilename(thisObject.rh, 0),
								act.getParamExpression(thisObject.rh, 1));
			} break;
		case ACT_SAVEARRAYFILEENC:
			{
				SaveArrayFileEnc(	act.getParamFilename(thisObject.rh, 0),
									act.getParamExpression(thisObject.rh, 1),
									act.getParamExpString(thisObject.rh, 2),
									act.getParamExpression(thisObject.rh, 3));
			} break;
		case ACT_LOADARRAYFILEENC:
			{
				LoadArrayFileEnc(	act.getParamFilename(thisObject.rh, 0),
									act.getParamExpString(thisObject.rh, 1),
									act.getParamExpression(thisObject.rh, 2));
			} break;
		case ACT_SAVEINIFILE:
			{
				// No delimiter is given here; SaveINIFile passes an empty one to SaveToIniFile.
				SaveINIFile(act.getParamFilename(thisObject.rh, 0),
							act.getParamExpString(thisObject.rh, 1),
							act.getParamExpString(thisObject.rh, 2),
							act.getParamExpression(thisObject.rh, 3),
							act.getParamExpression(thisObject.rh, 4));
			} break;
			// Unlike the delimited variant, the section string at index 1 is read here and passed
			// to LoadINIFile.
			case ACT_LOADINIFILE:
			{
				LoadINIFile(	act.getParamFilename(thisObject.rh, 0),
								act.getParamExpString(thisObject.rh, 1),
								act.getParamExpString(thisObject.rh, 2),
								act.getParamExpression(thisObject.rh, 3));
			} break;
		case ACT_SAVECSVFILE:
			{
				SaveCSVFile(act.getParamFilename(thisObject.rh, 0),
							act.getParamExpression(thisObject.rh, 1),
							act.getParamExpression(thisObject.rh, 2));
			} break;
		case ACT_LOADCSVFILE:
			{
				LoadCSVFile(	act.getParamFilename(thisObject.rh, 0),
								act.getParamExpression(thisObject.rh, 1));
			} break;
		case ACT_SAVEXMLFILE:
			{
				SaveXMLFile(act.getParamFilename(thisObject.rh, 0),
							act.getParamExpression(thisObject.rh, 1),
							act.getParamExpression(thisObject.rh, 2));
			} break;
		case ACT_LOADXMLFILE:
			{
				LoadXMLFile(	act.getParamFilename(thisObject.rh, 0),
								act.getParamExpression(thisObject.rh, 1));
			} break;		
		case ACT_MERGEALL:
			{
				MergeAll(act.getParamExpression(thisObject.rh, 0),
						 act.getParamExpression(thisObject.rh, 1));
			} break;
		case ACT_MERGESTARTS:
			{
				MergeStarts(act.getParamExpString(thisObject.rh, 0),
							act.getParamExpression(thisObject.rh, 1),
							act.getParamExpression(thisObject.rh, 2),
							act.getParamExpression(thisObject.rh, 3));
			} break;
		case ACT_MERGEENDS:
			{
				MergeEnds(act.getParamExpString(thisObject.rh, 0),
						  act.getParamExpression(thisObject.rh, 1),
						  act.getParamExpression(thisObject.rh, 2),
						  act.getParamExpression(thisObject.rh, 3));
			} break;
		case ACT_MERGECONTAINS:
			{
				MergeContains(act.getParamExpString(thisObject.rh, 0),
							  act.getParamExpression(thisObject.rh, 1),
							  act.getParamExpression(thisObject.rh, 2),
							  act.getParamExpression(thisObject.rh, 3));
			} break;
		}
	}

	/**
	 * This and the next five helpers pass pKey and v straight through, each to a different store
	 * method; no check on v is made here, so a divisor or modulus of 0 reaches the store
	 * unchanged.
	 */
	private void SetValue(String pKey, int v)
	{
		thisObject.m_pVarMap.AddModifyValue(pKey, v);
	}
	private void AddValue(String pKey, int v)
	{
		thisObject.m_pVarMap.AddToVariable(pKey, v);
	}
	private void SubValue(String pKey, int v)
	{
		thisObject.m_pVarMap.SubFromVariable(pKey, v);
	}
	private void MulValue(String pKey, int v)
	{
		thisObject.m_pVarMap.MultiVariable(pKey, v);
	}
	private void DivValue(String pKey, int v)
	{
		thisObject.m_pVarMap.DivVariable(pKey, v);
	}
	private void ModValue(String pKey, int v)
	{
		thisObject.m_pVarMap.ModVariable(pKey, v);
	}
	/**
	 * Picks the arithmetic step from the first character of op only. For example, op "+=" with v 5
	 * takes the '+' branch and calls AddToVariable(pKey, 5). An empty op, or a first character
	 * outside + - / * %, changes nothing.
	 */
	private void OpValue(String pKey, String op, int v)
	{
		// Guards charAt(0), which would throw StringIndexOutOfBoundsException on an empty string.
		if(op.length()>0)
		{
			char c=op.charAt(0);
			switch(c)
			{
			case '+':
				thisObject.m_pVarMap.AddToVariable(pKey, v);
				break;
			case '-':
				thisObject.m_pVarMap.SubFromVariable(pKey, v);
				break;
			case '/':
				thisObject.m_pVarMap.DivVariable(pKey, v);
				break;
			case '*':
				thisObject.m_pVarMap.MultiVariable(pKey, v);
				break;
			case '%':
				thisObject.m_pVarMap.ModVariable(pKey, v);
				break;
			}
		}
	}
	private void SetValueAtAddress(int addr, int v)
	{
		// The int overload of ModifyAtAddress is chosen because v is an int here.
		thisObject.m_pVarMap.ModifyAtAddress(addr, v);
	}
	private void SetString(String pKey, String v)
	{
		thisObject.m_pVarMap.AddModifyString(pKey, v);
	}
	private void SetStringAtAddress(int addr, String v)
	{
		// Same store method name as SetValueAtAddress; Java selects the String overload because v
		// is a String.
		thisObject.m_pVarMap.ModifyAtAddress(addr, v);
	}
	private void DeleteVariable(String pKey)
	{
		thisObject.m_pVarMap.DeleteVariable(pKey);
	}
	private void ClearArray()
	{
		thisObject.m_pVarMap.ClearArray();
	}
	/**
	 * v becomes a boolean by a nonzero test: 0 gives false, while 1, 2 or -1 all give true. The
	 * same rule applies to v in the Copy and Merge helpers.
	 */
	private void CropStarts(String pKey, int v)
	{
		thisObject.m_pVarMap.CropWhenKeyStartsWith(pKey, v!=0);
	}
	private void CropEnds(String pKey, int v)
	{
		thisObject.m_pVarMap.CropWhenKeyEndsWith(pKey, v!=0);
	}
	private void CropContains(String pKey, int v)
	{
		thisObject.m_pVarMap.CropWhenKeyContains(pKey, v!=0);
	}
	private void CopyAll(int sourceAddr)
	{
		// Takes no key filter, so only the source address and thisObject are passed.
		thisObject.m_pVarMap.ReplaceAll(sourceAddr, thisObject);
	}
	/**
	 * sourceAddr is passed along with the extension object, so the copy can reach the runtime through
	 * thisObject.
	 */
	private void CopyStarts(String pKey, int sourceAddr, int v)
	{
		thisObject.m_pVarMap.ReplaceStartsWith(sourceAddr, pKey, v!=0, thisObject);
	}
	private void CopyEnds(String pKey, int sourceAddr, int v)
	{
		thisObject.m_pVarMap.ReplaceEndsWith(sourceAddr, pKey, v!=0, thisObject);
	}
	private void CopyContains(String pKey, int sourceAddr, int v)
	{
		thisObject.m_pVarMap.ReplaceContains(sourceAddr, pKey, v!=0, thisObject);
	}
	private void DumpArray(int fromIndex, int toIndex)
	{
		// The index range is passed unchanged, with no ordering or bounds check in this class.
		thisObject.m_pVarMap.DumpArray(fromIndex, toIndex, thisObject);
	}
	/**
	 * thread and creationOrder become booleans by the nonzero rule before the call.
	 */
	private void SaveINIFileDel(String filename, int creationOrder, int thread, String delimiter, String suffix, String section)
	{
		thisObject.m_pVarMap.SaveToIniFile(filename, section, creationOrder!=0, thread!=0, suffix, delimiter, thisObject);
	}
	/**
	 * Parameters arrive in a different order from SaveINIFileDel: section and suffix come before
	 * the two switches.
	 */
	private void SaveINIFile(String filename, String section, String suffix, int creationOrder, int thread)
	{
		thisObject.m_pVarMap.SaveToIniFile(filename, section, creationOrder!=0, thread!=0, suffix, "", thisObject);
	}
	private void SaveArrayFile(String filename, int creationOrder, int thread)
	{
		thisObject.m_pVarMap.SaveToArrayFile(filename, creationOrder!=0, thread!=0, thisObject);
	}
	/**
	 * Loads take no creation-order switch; only thread is converted to a boolean.
	 */
	private void LoadArrayFile(String filename, int thread)
	{
		thisObject.m_pVarMap.LoadFromArrayFile(filename, thread!=0, thisObject);
	}
	private void SaveArrayFileEnc(String filename, int creationOrder, String password, int thread)
	{
		// The password goes after both switches here, whereas LoadArrayFileEnc passes it before
		// thread.
		thisObject.m_pVarMap.SaveToEncryptedArrayFile(filename,creationOrder!=0,thread!=0,password,thisObject);
	}
	private void LoadArrayFileEnc(String filename, String password, int thread)
	{
		thisObject.m_pVarMap.LoadFromEncryptedArrayFile(filename,password,thread!=0,thisObject);
	}
	/**
	 * Passes suffix and delimiter through, with an empty string as the section name.
	 */
	private void LoadINIFileDel(String filename, int thread, String delimiter, String suffix)
	{
		thisObject.m_pVarMap.LoadFromIniFile(filename, "", thread!=0, suffix, delimiter, thisObject);
	}
	/**
	 * Makes the same call as LoadINIFileDel, but with an empty string in the delimiter position.
	 * section is not used.
	 */
	private void LoadINIFile(String filename, String section, String suffix, int thread)
	{
		thisObject.m_pVarMap.LoadFromIniFile(filename, "", thread!=0, suffix, "", thisObject);
	}
	private void SaveCSVFile(String filename, int creationOrder, int thread)
	{
		// CSV, XML and plain array-file saves share one call shape: filename, creationOrder!=0,
		// thread!=0, thisObject.
		thisObject.m_pVarMap.SaveToCSVFile(filename, creationOrder!=0, thread!=0, thisObject);
	}
	private void LoadCSVFile(String filename, int thread)
	{
		thisObject.m_pVarMap.LoadFromCSVFile(filename, thread!=0, thisObject);
	}
	private void SaveXMLFile(String filename, int creationOrder, int thread)
	{
		thisObject.m_pVarMap.SaveToXMLFile(filename, creationOrder!=0, thread!=0, thisObject);
	}
	private void LoadXMLFile(String filename, int thread)
	{
		thisObject.m_pVarMap.LoadFromXMLFile(filename, thread!=0, thisObject);
	}
	/**
	 * rewrite is turned into a boolean by the nonzero rule. The Starts, Ends and Contains variants
	 * also take v, the flag that ignores case, as the Copy variants do.
	 */
	private void MergeAll(int sourceAddr, int rewrite)
	{
		thisObject.m_pVarMap.MergeAll(sourceAddr, rewrite!=0, thisObject);
	}
	private void MergeStarts(String pKey, int sourceAddr, int v, int rewrite)
	{
		// The store receives sourceAddr first and pKey second, although action passes pKey at
		// parameter index 0 and sourceAddr at index 1.
		thisObject.m_pVarMap.MergeStartsWith(sourceAddr, pKey, v!=0, rewrite!=0, thisObject);
	}
	private void MergeEnds(String pKey, int sourceAddr, int v, int rewrite)
	{
		thisObject.m_pVarMap.MergeEndsWith(sourceAddr, pKey, v!=0, rewrite!=0, thisObject);
	}
	private void MergeContains(String pKey, int sourceAddr, int v, int rewrite)
	{
		thisObject.m_pVarMap.MergeContains(sourceAddr, pKey, v!=0, rewrite!=0, thisObject);
	}
}
