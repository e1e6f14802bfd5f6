/**
 * One keyed entry of a singly linked chain, with its value and tangent data.
 */
public class ListNode {

	public double key;
	public Vector3 value;
	public Vector3 tangentIn;
	public Vector3 tangentOut;
	public double bias;
	public double tension;
	public double continuity;
	public ListNode next;

}
