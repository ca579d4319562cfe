/*
 * Holds the fixed release numbers and exposes them through static getters; main prints them to
 * standard output, and getVersionText joins the dotted release name with the build number.
 */
package com.bradetec.sdf;

public final class Version
{
    static final short MAJOR_VERSION = 14;
    static final byte MINOR_VERSION = 0;
    static final byte POINT_VERSION = 5;
    static final int BUILD_NUMBER = 584;
    static final String PRODUCT_NAME = "SDF";
    /**
     * Built once at class initialization from the three parts, giving "14.0.5".
     */
    static String RELEASE_NAME = MAJOR_VERSION+"."+MINOR_VERSION+"."+POINT_VERSION;

    public static void main(String[] args) {

        System.out.println("MAJOR_VERSION=" + MAJOR_VERSION);
        // Prints minor and point together, as "MINOR_VERSION=0.5".
        System.out.println("MINOR_VERSION=" + MINOR_VERSION+"."+POINT_VERSION);

        System.out.println("BUILD_NUMBER=" + BUILD_NUMBER );
    }

    public static String getVersionText()
    {
        return "Release " + RELEASE_NAME + " Build Number " + BUILD_NUMBER;
    }

    public static int getMajorVersion() {
    	return Version.MAJOR_VERSION;
    }

    public static int getMinorVersion() {
    	return Version.MINOR_VERSION;
    }

    /**
     * Concatenation with an empty string turns the byte into text, here "5".
     */
    public static String getPointVersion() {
    	return "" + POINT_VERSION;
    }

    public static int getBuildNumber() {
    	return Version.BUILD_NUMBER;
    }

    public static String getProductName() {
    	return Version.PRODUCT_NAME;
    }
}
