import java.io.Serializable;
import java.util.Locale;

/** Value for key in name value hashmap. */
public class nvarKey implements Comparable, Serializable
{
	/** Case insensitive. */
	private boolean m_bCI;
	/** Key. */
	private String m_key;
	
	/** Build a new key.
		@param bCI flag to declare key as being case insensitive.
		@param key Name given to key. */
	public nvarKey(boolean bCI, String key)
	{
		m_bCI = bCI;
		m_key = key;
	}
	
	/** Returns this key's name string.
		@return Key string. */
	@Override
	public String toString()
	{
		return m_key;
	}
	
	/** Return if is identical to parameter.
		@param o Object to compare, must be a nvarKey.
		@return true if identical, false if not. */
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof nvarKey))
			return false;
		nvarKey t = (nvarKey)o;
		// The case rule comes from this key's m_bCI only.
		if (m_bCI)
			return m_key.equalsIgnoreCase(t.m_key);
		return m_key.equals(t.m_key);
	}

	/** Returns key's hash. Needed override for Map.
		@return Hash for key */
	@Override
	public int hashCode()
	{
        // The hash mixes in m_bCI and the key text, folded to lower case when m_bCI is set, so keys
        // that are equal hash alike.
        int hash = 5;
        hash = 89 * hash + (this.m_bCI ? 1 : 0);
        hash = 89 * hash + (this.m_key != null ? (m_bCI ? m_key.toLowerCase(Locale.ROOT) : m_key).hashCode() : 0);

		return hash;
	}

	/** Return comparison for key, for sorting purposes.
		@param o Object for comparison
		@return Results of comparison
	*/
	public int compareTo(Object o)
	{
		// Orders by key text, case-sensitively, whatever m_bCI is. o can be any object, since it
		// is compared through toString.
		return toString().compareTo(o.toString());
	}
}
