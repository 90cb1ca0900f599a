package syrono.medcard.nt;

import java.io.File;

public class Main {

    public static void main(String[] args) {
        new ReadCode().Run();
    }

    /*Папка, из которой запущена программа: в ней config.properties и temp.properties*/
    public static String OS() {
        // Ends with a separator, so callers append a bare file name such as config.properties.
        return System.getProperty("user.dir") + File.separator;
    }

    public static void infoBox(String infoMessage, String location) {
        ReadCode.infoBox(infoMessage, location);
    }
}
