package beldetia.struc;

/**
 * An affine transformation of 3D coordinates: x' = m00 x + m01 y + m02 z + m03, and so on.
 */
public class CTransform3D {
  public double m00, m01, m02, m03;
  public double m10, m11, m12, m13;
  public double m20, m21, m22, m23;

  public void setIdentity() {
    m00 = m11 = m22 = 1;
    m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0;
  }
}
