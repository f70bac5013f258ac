/*
 * Exposes one permission name as a nested string constant that other code can reference.
 */
package cz.nordevio.adamviewer;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="cz.nordevio.kdmlejn.permission.C2D_MESSAGE";
    }
}
