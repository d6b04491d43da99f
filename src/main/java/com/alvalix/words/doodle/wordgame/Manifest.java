/*
 * Holds the name of the app's C2D_MESSAGE permission as a compile-time constant string.
 */
package com.alvalix.words.doodle.wordgame;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.alvalix.words.doodle.wordgame.permission.C2D_MESSAGE";
    }
}
