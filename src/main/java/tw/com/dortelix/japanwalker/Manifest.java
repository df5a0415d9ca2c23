/*
 * Exposes a custom permission name as a compile-time string constant.
 */
package tw.com.dortelix.japanwalker;

public final class Manifest {
    public static final class permission {
        /**
         * Value is the package name with a permission suffix.
         */
        public static final String MAPS_RECEIVE="tw.com.dortelix.japanwalker.permission.MAPS_RECEIVE";
    }
}
