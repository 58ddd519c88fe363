/*
 * Stand-in for the class of the same name in the IBM MQ classes for Java, which cannot be had here:
 * only the members that AnyQmgrInputNode calls, talking to StandInQueueManager.
 */
package com.ibm.mq;

public class MQManagedObject
{
	MQQueueManager connection;
	/** The object's name; null for the queue manager itself. */
	String name;

	/** Fills intAttrs and charAttrs, in the order of the selectors; each character attribute is padded with blanks to its length. */
	public void inquire(int[] selectors, int[] intAttrs, byte[] charAttrs) throws MQException
	{
		Object[] values = (Object[]) connection.call("INQUIRE", name, selectors);
		int ints = 0;
		int chars = 0;
		for (Object value : values)
		{
			if (value instanceof Integer)
			{
				intAttrs[ints++] = (Integer) value;
			}
			else
			{
				byte[] text = String.format("%-" + MQC.MQ_Q_NAME_LENGTH + "s", value).getBytes();
				System.arraycopy(text, 0, charAttrs, chars, MQC.MQ_Q_NAME_LENGTH);
				chars += MQC.MQ_Q_NAME_LENGTH;
			}
		}
	}
}
