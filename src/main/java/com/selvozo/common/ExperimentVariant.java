/*
 * Immutable pair of an experiment id and its variation number, with value equality, so two
 * variants with the same numbers compare and hash alike.
 */
package com.selvozo.common;

import com.google.common.base.MoreObjects;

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
    // The ints are boxed into an array so the hash combines both fields in order; id 1 with
    // variation 2 hashes differently from id 2 with variation 1.
    return Arrays.hashCode(new Object[] { id, variation });
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("id", id).add("variation", variation).toString();
  }

}
