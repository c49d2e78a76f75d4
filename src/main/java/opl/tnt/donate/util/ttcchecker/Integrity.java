package opl.tnt.donate.util.ttcchecker;

/**
 * Mutable result of a route comparison: whether the data matched, which kind of mismatch was
 * found, and a text description. The tasks log the description or use the validity to decide
 * whether to prompt the user.
 */
public class Integrity
{
	private boolean valid;
	private Incorrectness incorrectness;
	private String msg;
	
	public Integrity(boolean valid, Incorrectness incorrectness, String msg)
	{
		this.valid = valid;
		this.incorrectness = incorrectness;
		this.msg = msg;
	}

	public boolean isValid()
	{
		return valid;
	}

	public void setValid(boolean valid)
	{
		this.valid = valid;
	}

	public Incorrectness getIncorrectness()
	{
		return incorrectness;
	}

	public void setIncorrectness(Incorrectness incorrectness)
	{
		this.incorrectness = incorrectness;
	}

	public String getMsg()
	{
		return msg;
	}

	public void setMsg(String msg)
	{
		this.msg = msg;
	}
	
}
