/**
 * Runs one save or load of a variable map, picked by func, on a thread of its own. run calls the
 * matching nvarNamedVariables method with the stored file settings and, when that call returns
 * true, adds a done-saving or done-loading nvarEvent to the CRunnvar's events list while holding
 * threadsLock. The running flag is set when run starts and cleared after the switch.
 */
public class nvarThread implements Runnable
{
	CRunnvar thisObject;
	int func;
	nvarNamedVariables pNV;
	boolean creationOrder;
	String szFile;
	String szSection;
	String szDelimiter;
	String szSuffix;
	/**
	 * Set only by the second constructor; the first leaves it null.
	 */
	String szCryptoKey;

	boolean running;

 	/**
 	 * Operation codes for run; saves are even and the matching loads odd.
 	 */
 	public static final int SaveArray=0;
	public static final int LoadArray=1;
	public static final int SaveEnc=2;
	public static final int LoadEnc=3;
	public static final int SaveINI=4;
	public static final int LoadINI=5;
	public static final int SaveCSV=6;
	public static final int LoadCSV=7;
	public static final int SaveXML=8;
	public static final int LoadXML=9;

	/**
	 * Meant for the plain array, INI, CSV and XML cases; szCryptoKey stays null here, so the
	 * encrypted cases use the other constructor.
	 */
	public nvarThread(int Func,CRunnvar nvar,nvarNamedVariables pNv,boolean bCreationOrder, String szFiles, String szSections, String szDelimiters, String szSuffixes)
	{
		func=Func;
		thisObject=nvar;
		pNV=pNv;
		creationOrder=bCreationOrder;
		szFile=szFiles;
		szSection=szSections;
		szDelimiter=szDelimiters;
		szSuffix=szSuffixes;
	}

	/**
	 * This constructor leaves section, delimiter and suffix null, so it only suits the encrypted
	 * array cases.
	 */
	public nvarThread(int Func, CRunnvar nvar, nvarNamedVariables pNv, boolean bCreationOrder, String szFiles, String szCrypto)
	{
		func=Func;
		thisObject=nvar;
		pNV=pNv;
		creationOrder=bCreationOrder;
		szFile=szFiles;
		szCryptoKey=szCrypto;
	}

	public void run() 
	{
		running=true;
		// Event 10 signals a finished save, event 9 a finished load
		switch(func)
		{
			// A false result adds no event, so the done condition fires only on success.
			case SaveArray:
				if (pNV.SaveToArrayFileFunc(szFile,creationOrder))
					synchronized(thisObject.threadsLock)		{ thisObject.events.add(new nvarEvent(nvarCnds.CND_DONESAVEING)); }
				break;
			case LoadArray:
				if (pNV.LoadFromArrayFileFunc(szFile,thisObject))
					synchronized(thisObject.threadsLock)		{ thisObject.events.add(new nvarEvent(nvarCnds.CND_DONELOADING)); }
				break;
		
			case SaveEnc:
				if (pNV.SaveToEncryptedArrayFileFunc(szFile,creationOrder,szCryptoKey))
					synchronized(thisObject.threadsLock)		{ thisObject.events.add(new nvarEvent(nvarCnds.CND_DONESAVEING)); }
				break;
			case LoadEnc:
				if (pNV.LoadFromEncryptedArrayFileFunc(szFile,szCryptoKey,thisObject))
					synchronized(thisObject.threadsLock)		{ thisObject.events.add(new nvarEvent(nvarCnds.CND_DONELOADING)); }
				break;
		
			case SaveINI:
				if (pNV.SaveToIniFileFunc(szFile,szSection,creationOrder,szSuffix,szDelimiter))
					synchronized(thisObject.threadsLock) { thisObject.events.add(new nvarEvent(nvarCnds.CND_DONESAVEING)); }
				break;
			case LoadINI:
				// The INI load passes only the file and suffix; section and delimiter are given as
				// null.
				if (pNV.LoadFromIniFileFunc(szFile,null,szSuffix,null))
					synchronized(thisObject.threadsLock)		{ thisObject.events.add(new nvarEvent(nvarCnds.CND_DONELOADING)); }
				break;

			case SaveCSV:
				if (pNV.SaveToCSVFileFunc(szFile,creationOrder))
					synchronized(thisObject.threadsLock)		{ thisObject.events.add(new nvarEvent(nvarCnds.CND_DONESAVEING)); }
				break;
			case LoadCSV:
				if (pNV.LoadFromCSVFileFunc(szFile,thisObject))
					synchronized(thisObject.threadsLock)		{ thisObject.events.add(new nvarEvent(nvarCnds.CND_DONELOADING)); }
				break;
		
			case SaveXML:
				if (pNV.SaveToXMLFileFunc(szFile,creationOrder))
					synchronized(thisObject.threadsLock)		{ thisObject.events.add(new nvarEvent(nvarCnds.CND_DONESAVEING)); }
				break;
			case LoadXML:
				if (pNV.LoadFromXMLFileFunc(szFile,thisObject))
					synchronized(thisObject.threadsLock)		{ thisObject.events.add(new nvarEvent(nvarCnds.CND_DONELOADING)); }
				break;
		}
		// Cleared once the chosen operation returns, whether it succeeded or not.
		running=false;
	}
}
