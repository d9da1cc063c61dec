/*
 * Reads and edits INI-style text kept in memory as a list of lines, one file at a time. Every
 * query or edit first calls loadIni, which reloads only when the name differs case-insensitively
 * from the current one and saves the previous file before switching. Edits change only the
 * in-memory lines and reach disk when saveIni runs, directly or on the next switch of file.
 * Section and key names compare case-insensitively, and a key belongs to the section whose header
 * comes before it.
 */
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;

public class nvarINI 
{
	/**
	 * Lines of the current file, null until the first load; all lookups index into it.
	 */
	ArrayList strings=null;
	String currentFileName=null;
	String error=null;
	public nvarINI(String filename)
	{
		try
        {
        	/* check if the ini file exists */
            File iniFile = new File (filename) ;
            // Creating an empty file up front lets the later read succeed; an exception here is
            // swallowed, while read and write failures go through OnError.
            if (iniFile.exists() == false)
            { 
            	/* if not, create it */
                FileWriter wr = new FileWriter (filename, false) ;
                wr.close();
            }
        }
        catch (Exception ex)
        { ; } /* ignore */
	}
	
	public void OnError(String str)
	{
		// Keeps only the newest message, overwriting any earlier one.
		error=str;
	}
	
	public void loadIni(String filename)
	{
		boolean doIt=true;
		if((currentFileName!=null)&&(currentFileName.compareToIgnoreCase(filename)==0))
			doIt=false;
		if(doIt)
		{
			saveIni();	// Saves the previous one if one
				
			currentFileName=filename;
			// The list is replaced before reading, so a failed read leaves an empty list under the
			// new file name.
			strings=new ArrayList();
			try	(InputStreamReader fr = new FileReader (filename) ;
		         LineNumberReader br = new LineNumberReader (fr)) {
		        String s;
		        while((s = br.readLine()) != null)
		            strings.add(s);	// Loads in a line
			} catch (IOException i1)
		    { OnError(i1.toString()); }
		}
	}
	
	public void saveIni()	// Saves back the lines we've read in
	{
		if((strings==null)||(currentFileName==null))
			return;

		// Rewrites the whole file, ending every line with the platform's line separator.
		String NEWLINE = System.getProperty ("line.separator") ;
		try	(FileWriter fw = new FileWriter(currentFileName, false)) {
	        for(int n=0;n<strings.size();n++)
	        {
	        	String save=strings.get(n).toString();
	            fw.write(save);
	            fw.write(NEWLINE);
	        }    
		}
		catch (IOException i1)
	    { OnError(i1.toString()); }
	}
	
	int findSection(String name)
	{
		int n=0;
		while(n<strings.size())
		{
			String s=strings.get(n).toString();
			if (s.startsWith("["))
			{
				// The name runs from after '[' to the last ']', so "[Main]" gives Main; a header
				// with no ']' is skipped.
				int elen=s.lastIndexOf(']');
				if(elen>=1)
				{
					String ext=s.substring(1,elen);
					if(ext.compareToIgnoreCase(name)==0)
						return n;
				}
			}
			n++;
		}
		return -1;
	}

	/**
	 * Scans from n and returns -1 at the next header, so a key is found only inside its own
	 * section; the name is the text before the first '=', so "Speed=5" matches speed.
	 */
	int findKey(int n,String name)
	{
		while(n<strings.size())
		{
			String s=strings.get(n).toString();
			if (s.startsWith("["))return -1;
			int pos=s.indexOf('=');
			if(pos>=0)
			{
				String ext=s.substring(0,pos);
				if (ext.compareToIgnoreCase(name)==0)
					return n;
			}
			n++;
		}
		return -1;
	}

	public String getPrivateProfileString(String section,String entry,String def,String filename)
	{
		loadIni(filename);
	
		int sec=findSection(section);
		if(sec>=0)
		{
			int key=findKey(sec+1,entry);
			if(key>=0)
			{
				String s=strings.get(key).toString();
				int elen=s.indexOf('=');
				// Everything after the first '=' is the value, so "a=b=c" yields "b=c".
				return s.substring(elen+1);
			}
		}
		return def;
	}
	
	public ArrayList getKeys(String filename)
	{
		loadIni(filename);

		// Keys from all sections are collected in file order, duplicates kept.
		ArrayList keys=new ArrayList();
		int n=0;
		while(n<strings.size())
		{
			String s=strings.get(n).toString();
			if (!s.startsWith("["))
			{
				int pos=s.indexOf('=');
				if(pos>=0)
				{
					String res=s.substring(0,pos);
					keys.add(res);
				}
			}
			n++;
		}
		return keys;
	}

	public ArrayList getSections(String filename)
	{
		loadIni(filename);

		ArrayList secs=new ArrayList();
		int n=0;
		while(n<strings.size())
		{
			String s=strings.get(n).toString();
			if (s.startsWith("["))
			{
				int elen=s.lastIndexOf(']');
				if(elen>=1)
				{
					String res=s.substring(1,elen);
					secs.add(res);
				}
			}
			n++;
		}
		return secs;
	}

	public void writePrivateProfileString(String section,String item,String value,String filename)
	{
		loadIni(filename);
	
		int sec=findSection(section);
		
		// For a missing section, the header and the entry are appended at the end of the file.
		if(sec<0)		// Header doesn't exist
		{
			String s="["+section+"]";
			strings.add(s);
			s=item+"="+value;
			strings.add(s);
			return;
		}
		int key=findKey(sec+1,item);
		if(key>=0)		// We've got this entry already
		{
			String s=item+"="+value;
			strings.set(key,s);
			return;
		}
		// A new key goes just before the next header so it stays in this section, or at the end
		// when this is the last section.
		int n=sec+1;	// Didn't find key
		while(n<strings.size())			// Insert before the next section
		{
			String s=strings.get(n).toString();
			if(s.startsWith("["))
			{
				s=item+"="+value;
				strings.add(n,s);
				return;
			}
			n++;
		}
		// Place at the end
		String s=item+"="+value;
		strings.add(s);
	}

	public void deleteItem(String section,String item,String filename)
	{
		loadIni(filename);	// Loads the file into data structure
	
		int sec=findSection(section);
		if(sec>=0)		// Section found
		{
			int key=findKey(sec+1,item);
			if(key>=0)
			{
				strings.remove(key);
			}
		}
	}

	public void deleteGroup(String section,String filename)
	{
		loadIni(filename);

		int sec=findSection(section);
		if(sec>=0)
		{
			// Removes the header, then each following line up to the next header, blank and
			// comment lines included.
			strings.remove(sec);
			while((sec<strings.size())&&(!strings.get(sec).toString().startsWith("[")))
				strings.remove(sec);
		}
	}
}
