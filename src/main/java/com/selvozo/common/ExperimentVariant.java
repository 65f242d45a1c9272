package com.selvozo.common;

import java.util.Arrays;

/**
 * Data for an experiment variation.
 * 
 */
public final class ExperimentVariant {

  /**
   * The id of the experiment.
   */
  final int id;

  /**
   * The variation number.
   */
  final int variation;

  public ExperimentVariant(int id, int variation) {
    this.id = id;
    this.variation = variation;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    } else if (object instanceof ExperimentVariant) {
      ExperimentVariant that = (ExperimentVariant) object;
      return this.id == that.id && this.variation == that.variation;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] { id, variation });
  }

  @Override
  public String toString() {
    String name = getClass().getName();
    // Collapse the numbers of anonymous classes.
    name = name.replaceAll("\\$[0-9]+", "\\$");
    // Keep only the simple name.
    int start = name.lastIndexOf('$');
    if (start == -1) {
      start = name.lastIndexOf('.');
    }
    name = name.substring(start + 1);
    return new com.google.a.a.f.a_2(name, (byte) 0).a("id", id).a("variation", variation)
        .toString();
  }

}
