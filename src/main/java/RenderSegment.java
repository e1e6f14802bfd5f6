/**
 * Start, end and center are allocated here so transform code can write into them directly. Both
 * depth bounds start at the same value.
 */
public class RenderSegment {
   public boolean highlighted;
   public Vector3 start;
   public Vector3 end;
   public int vertexA;
   public int vertexB;
   public int vertexC;
   public Vector3 center;
   public double weight;
   public boolean visible;
   public boolean locked;
   public int[] indices;
   public int count;
   public int maxDepth;
   public int minDepth;
   public int clipLeft;
   public int clipTop;
   public int clipRight;
   public int clipBottom;
   public int level;
   public int[] colors;
   public int flags;
   public boolean enabled;
   public boolean dirty;
   public Mesh mesh;
   public int quality;
   public int maxSegments = 128;

   public RenderSegment() {
      this.start = new Vector3();
      this.end = new Vector3();
      this.center = new Vector3();
      this.minDepth = 16777215;
      this.maxDepth = 16777215;
   }
}
