/**
 * A vector value with a double weight; value starts non-null.
 */
public class Sample {

	public Vector3 value = new Vector3();
	public double weight;

}
