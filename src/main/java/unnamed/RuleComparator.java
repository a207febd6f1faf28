package unnamed;

import java.util.Comparator;

/**
 * Orders Konfig rule chunks named Rule_<rule>_<chunk> by rule number, then chunk number, both as
 * numbers, so Rule_1_2 comes before Rule_1_10.
 */
public class RuleComparator implements Comparator<ConfigRecord> {

  public int compare(ConfigRecord a, ConfigRecord b) {
    String[] x = a.getName().split("[_]");
    String[] y = b.getName().split("[_]");
    int result = Integer.compare(Integer.parseInt(x[1]), Integer.parseInt(y[1]));
    if (result == 0) {
      result = Integer.compare(Integer.parseInt(x[2]), Integer.parseInt(y[2]));
    }
    return result;
  }
}
