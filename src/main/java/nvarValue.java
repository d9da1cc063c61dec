import java.io.Serializable;

/** Value of the name value object (nvarNamedVariables). */
public class nvarValue implements Serializable
{	
	/** String value. */
	private String mStrValue;
	/** Int value. */
	private int mIntValue;
	/** Flag for using int value. */
	private boolean hasInt;
	
	/** Build empty nvarValue object. */
	public nvarValue()
	{
		// The string starts null, so hasStrValue is false.
		hasInt = false;
	}
	
	/** Build a string value object.
		@param strValue String value */
	public nvarValue(String strValue)
	{
		// This leaves hasInt false and the int 0.
		mStrValue = strValue;
	}
	
	/** Build an int value object.
		@param intValue Int value */
	public nvarValue(int intValue)
	{
		// The int flag and the string are independent, so one value can hold both.
		mIntValue = intValue;
		hasInt = true;
	}
	
	/** Returns the int value.
		@return Int value */
	public int getIntValue()
	{
		return mIntValue;
	}
	
	/** Sets the int value for this object.
		@param value Sets this value and declares itself to contain an int value */
	public void setIntValue(int value)
	{
		mIntValue = value;
		hasInt = true;
	}

	/** Returns string value.
		@return String value */
	public String getStrValue()
	{
		return mStrValue;
	}
	
	/** Sets string value.
		@param value Sets this string value to this object */
	public void setStrValue(String value)
	{
		// Passing null makes hasStrValue false again. Nothing clears hasInt once it is set.
		mStrValue = value;
	}
	
	/** Checks if this has a string value (non null).
		@return True if string value is not null */
	public boolean hasStrValue()
	{
		return mStrValue != null;
	}
	
	/** Checks if this has an int value (i.e., is flagged accordingly).
		@return True if flagged as holding an int value */
	public boolean hasIntValue()
	{
		return hasInt;
	}
}
