/*
 * Returns the whole "version" resource beside ResourceLocator as one string; on any failure it
 * prints the error and returns an empty string.
 */
package syrono;

import java.util.Scanner;

public class Version {
    public static String Get() {
        try (Scanner scanner = new Scanner(ResourceLocator.class.getResourceAsStream("version"))) {
            return scanner.useDelimiter("\\Z").next();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }
}
