/**
 * A vector value with a double weight; normal starts non-null.
 */
public class Sample {

	public Vector3 normal = new Vector3();
	public double weight;

}
