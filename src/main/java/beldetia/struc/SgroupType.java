package beldetia.struc;

/**
 * The kinds of S-groups, with their type codes.
 */
public enum SgroupType {
  SRU(2),
  MULTIPLE(3),
  MULTICENTER(4);

  private final int code;

  SgroupType(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
