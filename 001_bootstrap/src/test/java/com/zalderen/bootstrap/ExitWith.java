/*
 * Runs as the launcher's main class in the bootstrap tests. It reads the build-time attribute from
 * the jar it was loaded from, prints it with the working directory, and exits with its first
 * argument.
 */
package com.zalderen.bootstrap;

import java.io.File;
import java.util.jar.JarFile;

/** A stand-in launcher for the bootstrap tests: says where it ran, then exits with the code it is given. */
public class ExitWith {
    public static void main(String[] args) throws Exception {
        File jar = new File(ExitWith.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarFile file = new JarFile(jar)) {
            String built = file.getManifest().getMainAttributes().getValue("Implementation-Build-Time");
            System.out.println("launcher built " + built + " ran in " + System.getProperty("user.dir"));
        }
        System.exit(Integer.parseInt(args[0]));
    }
}
