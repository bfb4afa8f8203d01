package yo.app;

public final class Manifest {

    /**
     * Holds permission name constants for this application.
     */
    public static final class permission {
        /**
         * The name of the push permission for this application.
         */
        public static final String C2D_MESSAGE = "yo.app.permission.C2D_MESSAGE";
    }
}
