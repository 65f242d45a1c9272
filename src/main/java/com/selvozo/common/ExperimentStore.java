/*
 * Saves received experiment variations into the private experiments preferences, and can wipe all
 * of them again.
 */
package com.selvozo.common;

import android.content.Context;

import java.util.List;

/**
 * A utility class for dealing with experiments on mobile.
 * 
 */
public class ExperimentStore {

  private ExperimentStore() {
  }

  private static final String TAG = ExperimentStore.class.getName();

  /**
   * Stores the given variations in the experiment preferences.
   * 
   * @param context
   * @param variations
   */
  public static void applyVariations(Context context, List<ExperimentVariant> variations) {
    // Only experiment 1 is stored and other ids are skipped; if it appears twice the last
    // variation wins, since each commit overwrites the key.
    for (ExperimentVariant variant : variations) {
      // Experiment 1 holds the tutorial variation.
      if (variant.id == 1) {
        context.getSharedPreferences("experiments", Context.MODE_PRIVATE).edit()
            .putInt("tutorialVariation", variant.variation).commit();
      }
    }
  }

  public static void clearExperiments(Context context) {
    context.getSharedPreferences("experiments", Context.MODE_PRIVATE).edit().clear().commit();
  }

}
