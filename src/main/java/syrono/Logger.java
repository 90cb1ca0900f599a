/*
 * Appends one line per log call to a file named "log" in the working directory, prefixed with the
 * class name given to the constructor and the current date. The constructor creates the file if it
 * is absent. Each call opens, appends, flushes and closes the file, and wraps any IOException in a
 * RuntimeException.
 */
package syrono;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class Logger {
    private File _file;
    private String className;
    
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    
    public Logger(String className) {
        this.className = className;
        _file = new File("log");
        if(!_file.exists()) {
            try {
                _file.createNewFile();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    public void log(String s) {
        try {
            s = className + " " + new Date().toString() + " " + s; 
            FileWriter out = new FileWriter(_file, true);

            out.append(s.concat(LINE_SEPARATOR));
            out.flush();
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
