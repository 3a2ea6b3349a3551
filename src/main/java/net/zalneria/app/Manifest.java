/*
 * Holds a single permission name string as Manifest.permission.app.
 */
package net.zalneria.app;

public final class Manifest {
    public static final class permission {
        public static final String app = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.net.zalneria.app";
    }
}
