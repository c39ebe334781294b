package com.belvozo.XMCFlasher;

import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 *  simple toolkit that extract the build number as well as the version number
 *
 */

public final class Version {
    private static final String version = "1.0.6";
    private static final String build = "development";

    public static final String getVersion() {
        return version;
    }

    public static final String getBuild() {
        Class<Version> cl = Version.class;
        String className = cl.getName().replace('.', '/');
        String classPath = cl.getResource("/" + className + ".class").toString();

        // Classes loaded from a directory have no manifest, so the fixed build name is returned.
        if (!classPath.startsWith("jar:")) {
            // Class not from JAR
            return build;
        }

        // Example: "jar:file:/a.jar!/com/…/Version.class" becomes
        // "jar:file:/a.jar!/META-INF/MANIFEST.MF".
        String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) +
                "/META-INF/MANIFEST.MF";

        Manifest manifest;
        try {
            manifest = new Manifest(new URL(manifestPath).openStream());
            Attributes attr = manifest.getMainAttributes();
            // Returns null when the manifest has no Built-Date attribute.
            return attr.getValue("Built-Date");
        } catch (Exception e) {
            return build;
        }
    }

    private Version(){
        // to avoid creation of this class
    }


    /** output the version of the panel*/
    public static void main( String[] args){
        System.out.print(version);
    }

    /**
     * pretty explicit: Compare this build version to the string and return whose superior.
     * @param inputString
     * @return 1 if this > inputString, 0 if equal -1 else
     */
    public static int compareToStringVersion( String inputString){
        String[] listVersionDigit = version.split("\\.");
        String[] inputStringVersionDigits = inputString.split("\\.");
        // A different part count, or a non-numeric part, counts as this version being newer, so no
        // update is offered.
        if (listVersionDigit.length != inputStringVersionDigits.length){
            return 1;
        }
        for (int index = 0 ; index < listVersionDigit.length ; index++){
            try{
                // Parts are compared as numbers, not text. For example 1.0.6 compared with 1.0.10
                // gives -1.
                int thisDigit = Integer.parseInt(listVersionDigit[index]);
                int otherDigit = Integer.parseInt(inputStringVersionDigits[index]);
                if (thisDigit > otherDigit){
                    return 1;
                } else if (thisDigit < otherDigit){
                    return -1;
                }
            }
            catch(NumberFormatException e){
                return 1;
            }
        }
        return 0;
    }

}
