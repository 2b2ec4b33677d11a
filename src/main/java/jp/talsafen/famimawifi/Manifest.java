/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package jp.talsafen.famimawifi;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "jp.talsafen.famimawifi.permission.C2D_MESSAGE";
    }

}
