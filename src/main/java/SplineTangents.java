// Tangents for a keyed spline: interior nodes are weighted by tension,
// continuity and bias; the end nodes are estimated from the first/last three keys.
public class SplineTangents {
   /**
    * Scratch results of computeCoefficients, overwritten on every call; callers copy them out
    * right away.
    */
   public double coefA;
   public double coefB;

   /**
    * Each result is a weighted sum of the two neighbouring differences, v1 - v0 and v2 - v1.
    */
   public final void computeCoefficients(double v0, double v1, double v2, double grad0a, double grad1a, double grad0b, double grad1b) {
      double delta0 = v1 - v0;
      double delta1 = v2 - v1;
      this.coefA = grad0a * delta0 + grad1a * delta1;
      this.coefB = grad0b * delta0 + grad1b * delta1;
   }

   /**
    * Needs n0.key != n2.key, or the ratios divide by zero. coefA becomes the incoming tangent
    * (tangentIn) and coefB the outgoing one (tangentOut).
    */
   public final void interiorTangent(ListNode n0, ListNode n1, ListNode n2) {
      double halfSpan = 0.5 * (n2.key - n0.key);
      // For keys 0, 1 and 4, halfSpan is 2, so tl is 0.5 and tr is 1.5. Evenly spaced keys give 1
      // for both.
      double tl = (n1.key - n0.key) / halfSpan;
      double tr = (n2.key - n1.key) / halfSpan;
      double t = Math.abs(n1.tension);
      // Blends each ratio toward 1 by the size of the tension. A tension of ±1 gives 1, and 0
      // leaves the ratio as it was.
      tl = tl + t - tl * t;
      tr = tr + t - tr * t;
      double tensionLow = 1.0 - n1.tension;
      double halfContinuity = 0.5 * (1.0 - n1.continuity);
      double tensionHigh = 2.0 - tensionLow;
      double biasLow = 1.0 - n1.bias;
      double biasHigh = 2.0 - biasLow;
      // With tension, continuity and bias all 0, every weight is 0.5. For evenly spaced keys
      // both tangents are then half of n2 - n0.
      double weightLow = halfContinuity * tensionLow;
      double weightHigh = halfContinuity * tensionHigh;
      // These four weights are shared by all three axes, so they are computed once per node.
      double grad0a = weightLow * biasHigh * tl;
      double grad1a = weightHigh * biasLow * tl;
      double grad0b = weightHigh * biasHigh * tr;
      double grad1b = weightLow * biasLow * tr;
      this.computeCoefficients(n0.value.x, n1.value.x, n2.value.x, grad0a, grad1a, grad0b, grad1b);
      // Copied out before the next call overwrites coefA and coefB.
      n1.tangentOut.x = this.coefB;
      n1.tangentIn.x = this.coefA;
      this.computeCoefficients(n0.value.y, n1.value.y, n2.value.y, grad0a, grad1a, grad0b, grad1b);
      n1.tangentOut.y = this.coefB;
      n1.tangentIn.y = this.coefA;
      this.computeCoefficients(n0.value.z, n1.value.z, n2.value.z, grad0a, grad1a, grad0b, grad1b);
      n1.tangentOut.z = this.coefB;
      n1.tangentIn.z = this.coefA;
   }

   public final void startTangent(ListNode n0, ListNode n1, ListNode n2) {
      // For keys 0, 1, 2 with x values 0, 1, 2, the terms are 0 + 0 + 1. That gives 1, the same
      // tangent interiorTangent gives for straight data.
      double span = n2.key - n0.key;
      double midOffset = n1.key - n0.key;
      double dx = n2.value.x - n0.value.x;
      double dxMid = n1.value.x - n0.value.x;
      double dy = n2.value.y - n0.value.y;
      double dyMid = n1.value.y - n0.value.y;
      double dz = n2.value.z - n0.value.z;
      double dzMid = n1.value.z - n0.value.z;
      n0.tangentOut.x = (1.0 - n0.continuity) * (dx * (0.25 - midOffset / (2.0 * span)) + (dxMid - dx / 2.0) * 3.0 / 2.0 + dx / 2.0);
      n0.tangentOut.y = (1.0 - n0.continuity) * (dy * (0.25 - midOffset / (2.0 * span)) + (dyMid - dy / 2.0) * 3.0 / 2.0 + dy / 2.0);
      n0.tangentOut.z = (1.0 - n0.continuity) * (dz * (0.25 - midOffset / (2.0 * span)) + (dzMid - dz / 2.0) * 3.0 / 2.0 + dz / 2.0);
   }

   public final void endTangent(ListNode n0, ListNode n1, ListNode n2) {
      double span = n2.key - n0.key;
      // Mirrors startTangent, measuring the offset back from n2 to n1.
      double midOffset = n2.key - n1.key;
      double dx = n2.value.x - n0.value.x;
      double dxMid = n2.value.x - n1.value.x;
      double dy = n2.value.y - n0.value.y;
      double dyMid = n2.value.y - n1.value.y;
      double dz = n2.value.z - n0.value.z;
      double dzMid = n2.value.z - n1.value.z;
      n2.tangentIn.x = (1.0 - n2.continuity) * (dx * (0.25 - midOffset / (2.0 * span)) + (dxMid - dx / 2.0) * 3.0 / 2.0 + dx / 2.0);
      n2.tangentIn.y = (1.0 - n2.continuity) * (dy * (0.25 - midOffset / (2.0 * span)) + (dyMid - dy / 2.0) * 3.0 / 2.0 + dy / 2.0);
      n2.tangentIn.z = (1.0 - n2.continuity) * (dz * (0.25 - midOffset / (2.0 * span)) + (dzMid - dz / 2.0) * 3.0 / 2.0 + dz / 2.0);
   }

   /**
    * Walks index links from the head with no null check, so index must be below the list length.
    */
   private final ListNode nodeAt(ListNode list, int index) {
      ListNode ret = list;
      for(int i = 0; i < index; ++i) {
         ret = ret.next;
      }

      return ret;
   }

   public final void computeTangents(ListNode list, int count) {
      if(count > 2) {
         int i;
         // Each pass walks again from the head, so the total walking grows with the square of
         // count.
         for(i = 1; i < count - 1; ++i) {
            ListNode prev = this.nodeAt(list, i - 1);
            this.interiorTangent(prev, prev.next, prev.next.next);
         }

         // End tangents are set after the interior loop. A count of 2 or less leaves every tangent
         // untouched.
         ListNode first = this.nodeAt(list, 0);
         this.startTangent(first, first.next, first.next.next);
         // For count 3, first and last are the same three nodes.
         ListNode last = this.nodeAt(list, count - 3);
         this.endTangent(last, last.next, last.next.next);
      }
   }
}
