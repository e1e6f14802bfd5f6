/**
 * Prepares a linked chain of keyed nodes for use. process counts the nodes into size, sorts them
 * by ascending key, raises the renderer's shared maxKey, then hands head and size to
 * SplineTangents. Sorting moves node contents rather than links, so head stays the first node.
 */
public class NodeChain {

	public ListNode head;
	public int size;

	/**
	 * Follows index links from node; index must not exceed the chain length, or the walk reaches
	 * null.
	 */
	private final ListNode nodeAt(ListNode node, int index) {
		ListNode current = node;
		for (int i = 0; i < index; i++) {
			current = current.next;
		}
		return current;
	}

	/**
	 * Copies everything but next, so a node keeps its place in the chain.
	 */
	private final void copyContents(ListNode to, ListNode from) {
		to.key = from.key;
		to.value = from.value;
		to.tangentIn = from.tangentIn;
		to.tangentOut = from.tangentOut;
		to.bias = from.bias;
		to.tension = from.tension;
		to.continuity = from.continuity;
	}

	private final void sortNodes(ListNode node, int count) {
		// Pass i compares position i with every later position and swaps whenever the earlier key
		// is larger, so position i ends up with the smallest remaining key. For example, keys
		// 3,1,2 become 1,3,2 and then 1,2,3. Equal keys are never swapped.
		for (int i = 0; i < count; i++) {
			for (int j = i; j < count; j++) {
				ListNode a = nodeAt(node, i);
				ListNode b = nodeAt(node, j);
				// Swaps the two nodes' contents, so the links and head stay as they are.
				if (a.key > b.key) {
					ListNode tc = new ListNode();
					copyContents(tc, a);
					copyContents(a, b);
					copyContents(b, tc);
				}
			}
		}
	}

	private final int countNodes(ListNode node) {
		ListNode current = node;
		int count = 0;
		while (current != null) {
			count++;
			current = current.next;
		}
		return count;
	}

	/**
	 * Only ever raises maxKey, so over all chains it ends at the largest key seen.
	 */
	private final void updateMaxKey(Renderer renderer, ListNode node) {
		for (ListNode n = node; n != null; n = n.next) {
			if (n.key > renderer.maxKey)
				renderer.maxKey = n.key;
		}
	}

	public final void process(Renderer renderer) {
		SplineTangents tangents = new SplineTangents();
		// size is counted first because the sort and the tangent pass both depend on it; an empty
		// chain gives 0, and nothing is sorted.
		size = countNodes(head);
		sortNodes(head, size);
		updateMaxKey(renderer, head);
		tangents.computeTangents(head, size);
	}

}
