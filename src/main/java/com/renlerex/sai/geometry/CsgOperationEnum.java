package com.renlerex.sai.geometry;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.HashMap;

/**
 * Enumeration of Constructive Solid Geometry operation types.
 */
@ExtensionInterface
public class CsgOperationEnum
{
  /**
   * Instances are compared by identity. The private constructor means only these six values exist.
   */
  public static final CsgOperationEnum UNION = new CsgOperationEnum();
  public static final CsgOperationEnum DIFFERENCE = new CsgOperationEnum();
  public static final CsgOperationEnum INTERSECTION = new CsgOperationEnum();
  public static final CsgOperationEnum DIFFERENCE_UP = new CsgOperationEnum();
  public static final CsgOperationEnum DIFFERENCE_DOWN = new CsgOperationEnum();
  public static final CsgOperationEnum LAZY_UNION = new CsgOperationEnum();

  private static HashMap operationsByName = new HashMap();

  static {
    // Keys match the constant names exactly. A new constant must also be added here, or
    // getOperation cannot find it.
    operationsByName.put("UNION", UNION);
    operationsByName.put("DIFFERENCE", DIFFERENCE);
    operationsByName.put("INTERSECTION", INTERSECTION);
    operationsByName.put("DIFFERENCE_UP", DIFFERENCE_UP);
    operationsByName.put("DIFFERENCE_DOWN", DIFFERENCE_DOWN);
    operationsByName.put("LAZY_UNION", LAZY_UNION);
  }

  /**
   * Creates a new instance of CsgOperationEnum.
   */
  private CsgOperationEnum()
  {
  }

  /**
   * Returns a CsgOperationEnum object based on reference name of the operation,
   * or null if the name is unknown.
   *
   * @param operationName Name of the operation to get.
   */
  public static CsgOperationEnum getOperation(String operationName)
  {
    // Lookup is case-sensitive. Unknown names and null both return null.
    return (CsgOperationEnum)operationsByName.get(operationName);
  }
}
