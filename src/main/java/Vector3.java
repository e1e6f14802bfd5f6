/**
 * Plain mutable three-component vector of doubles with public fields.
 */
public class Vector3 {

	public double x;
	public double y;
	public double z;

}
