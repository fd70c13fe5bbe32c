/*
 * Holds three-entry ripple tuning tables that run from the largest amplitude and shortest
 * wavelength to the smallest and longest, with durations rising and speeds and dampings falling
 * along the same order. An enum of amplitude levels converts each level to an integer index.
 */
package com.obvalix.ripple.effect;

public class RippleTuning {
    public final static float[] amplitudes = new float[] {
        30.0f, 20.0f, 10.0f
    };

    public final static float[] wavelengths = new float[] {
        20.0f, 40.0f, 60.0f
    };

    public final static long[] durations = new long[] {
        150, 180, 210
    };

    public final static float[] speeds = new float[] {
        0.10f, 0.09f, 0.08f
    };

    public final static float[] dampings = new float[] {
        0.08f, 0.07f, 0.06f
    };

    public enum AmplitudeLevel {
        AMP_LEVEL_LOW,
        AMP_LEVEL_MED,
        AMP_LEVEL_HIGH,
        AMP_LEVEL_MAX,
        AMP_LEVEL_RANDOM;

        public static int toIndex(AmplitudeLevel level) {
            // Each case returns the level's position in declaration order, 0 to 4, so the starting
            // 2 is never returned for a non-null level; a null level throws NullPointerException
            // at the switch.
            int index = 2;

            switch (level) {
                case AMP_LEVEL_LOW: {
                    index = 0;
                    break;
                }
                case AMP_LEVEL_MED: {
                    index = 1;
                    break;
                }
                case AMP_LEVEL_HIGH: {
                    index = 2;
                    break;
                }
                case AMP_LEVEL_MAX: {
                    index = 3;
                    break;
                }
                case AMP_LEVEL_RANDOM: {
                    index = 4;
                    break;
                }
            }

            return index;
        }
    }
}
