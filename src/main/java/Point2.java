/**
 * A mesh vertex. normal is created here, so transform code can write into it directly.
 */
public class Point2 {

	public double x;
	public double y;
	public double z;
	public Vector3 normal = new Vector3();

}
