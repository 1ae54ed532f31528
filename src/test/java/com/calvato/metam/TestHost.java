package com.calvato.metam;

import java.io.File;

/** What Android gives the app and Robolectric does not: its folder under /data/data. */
public final class TestHost {
    public static final File DATABASES = new File("/data/data/com.calvato.metam/databases");

    /** The app's folder as a fresh install has it, without the databases folder. */
    public static void freshInstall() {
        File[] files = DATABASES.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        DATABASES.delete();
        DATABASES.getParentFile().mkdirs();
    }
}
