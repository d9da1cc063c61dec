/**
 * Holds one condition code, set once by the constructor.
 */
public class nvarEvent
{
	int conditionCode;

	public nvarEvent(int cnd)
	{
		conditionCode = cnd;
	}
}
