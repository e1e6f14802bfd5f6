/**
 * Plain x, y, z holder for the renderer's light position.
 */
public class LightPosition {

	public double x;
	public double y;
	public double z;

}
