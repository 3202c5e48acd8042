package cse.config.multidimen;

import cse.common.util.IllegalInputException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A dimension is name[@application[#version]], no part empty.
 */
public final class DimensionUtil {

  private static final Pattern DIMENSION = Pattern.compile("[^@#]+(@[^@#]+(#[^@#]+)?)?");

  private DimensionUtil() {
  }

  public static boolean validate(String dimension) {
    return dimension != null && DIMENSION.matcher(dimension).matches();
  }

  /**
   * The dimension and the broader ones it lies in, broadest first: "s@a#1" gives s, s@a, s@a#1.
   */
  public static List<String> unfold(String dimension) throws IllegalInputException {
    if (!validate(dimension)) {
      throw new IllegalInputException("dimensionsInfo invalid: " + dimension);
    }
    List<String> dimensions = new ArrayList<>();
    int at = dimension.indexOf('@');
    int hash = dimension.indexOf('#');
    dimensions.add(at < 0 ? dimension : dimension.substring(0, at));
    if (at >= 0) {
      dimensions.add(hash < 0 ? dimension : dimension.substring(0, hash));
    }
    if (hash >= 0) {
      dimensions.add(dimension);
    }
    return dimensions;
  }
}
