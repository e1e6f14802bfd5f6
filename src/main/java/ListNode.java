/**
 * key is the field that NodeChain scans to update Renderer.maxKey.
 */
public class ListNode {

	public double key;
	public Vector3 vertexA;
	public Vector3 vertexB;
	public Vector3 vertexC;
	public double extra1;
	public double tension;
	public double continuity;
	public ListNode next;

}
