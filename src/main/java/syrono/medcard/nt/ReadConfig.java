/*
 * Reads settings from config.properties and login data from temp.properties, locating each file by
 * appending its name to the Main.OS() prefix. Every getter opens and parses its file anew on each
 * call, so nothing is cached and a changed file is seen on the next call. Depending on the method,
 * errors are shown through Main.infoBox dialogs or passed over silently, and callers then get
 * null, the literal string "null" or an empty string. MatrixComment and MatrixAction turn prefixed
 * keys into two-column lookup tables sized by CommentsCount and ActionsCount, and ReadCode's
 * ConvertComment and ConvertAction search those tables row by row.
 */
package syrono.medcard.nt;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.TreeSet;

//Возвращаю настраиваемые данные из файла конфигурации
public class ReadConfig {

    /**
     * Generic lookup for any key. If the file cannot be opened or read, a dialog is shown and the
     * empty Properties make the result null, the same as for an absent key.
     */
    public static String getParam(String param) {
        Properties prop = new Properties();
        // The file name is appended directly to the Main.OS() prefix, with no separator added.
        try (FileInputStream fis = new FileInputStream(Main.OS() + "config.properties")) {
           prop.load(fis);
        } catch (FileNotFoundException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
        } catch (IOException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
        }
        return prop.getProperty(param);
    }
    
    /**
     * Same pattern as getParam, with the key fixed. Property keys are case-sensitive, so "Server"
     * and "port" must match the spelling in the file exactly.
     */
    public static String getServer() {
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(Main.OS() + "config.properties")) {
            prop.load(fis);
        } catch (FileNotFoundException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
        } catch (IOException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
        }
        return prop.getProperty("Server");
    }

    /**
     * ReadCode passes this name to the SerialPort constructor; a missing file or a missing key
     * yields null.
     */
    public static String getPort() {
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(Main.OS() + "config.properties")) {
            prop.load(fis);
        } catch (FileNotFoundException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
        } catch (IOException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
        }
        return prop.getProperty("port");
    }
    
    public static String getImOtype() {
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(Main.OS() + "config.properties")) {
            prop.load(fis);
        } catch (FileNotFoundException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
        } catch (IOException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
        }
        return prop.getProperty("ImOtype");
    }
    
    public static String getImEinri() {
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(Main.OS() + "config.properties")) {
            prop.load(fis);
        } catch (FileNotFoundException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
        } catch (IOException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
        }
        return prop.getProperty("ImEinri");
    }

    /**
     * A missing file still falls through to getProperty and yields a real null. Any other
     * IOException returns the string "null". Callers therefore see both forms.
     */
    public static String getImAction() {
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(Main.OS() + "config.properties")) {
            prop.load(fis);
        } catch (FileNotFoundException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
        } catch (IOException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
            return "null";
        } catch (NullPointerException ex) {
            Main.infoBox("Не найден необходимый параметр", "");
            return "null";
        }
        return prop.getProperty("ImAction");
    }
    
    /**
     * Reads through a UTF-8 reader rather than load(InputStream). ReadCode passes this value and
     * getRusImAction2 to MainFrame.AddActions to fill the action choices.
     */
    public static String getRusImAction() {
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(Main.OS() + "config.properties")) {
            BufferedReader r = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            prop.load(r);
        } catch (FileNotFoundException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
        } catch (IOException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
            return "null";
        } catch (NullPointerException ex) {
            Main.infoBox("Не найден необходимый параметр", "");
            return "null";
        }
        
        return prop.getProperty("RusImAction");
    }
    
    /**
     * Same error handling as getImAction, here for the "ImAction2" key, read without UTF-8
     * decoding.
     */
    public static String getImAction2() {
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(Main.OS() + "config.properties")) {
            prop.load(fis);
        } catch (FileNotFoundException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
        } catch (IOException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
            return "null";
        } catch (NullPointerException ex) {
            Main.infoBox("Не найден необходимый параметр", "");
            return "null";
        }
        return prop.getProperty("ImAction2");
    }
    
    public static String getRusImAction2() {
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(Main.OS() + "config.properties")) {
            BufferedReader r = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            prop.load(r);
        } catch (FileNotFoundException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
        } catch (IOException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
            return "null";
        } catch (NullPointerException ex) {
            Main.infoBox("Не найден необходимый параметр", "");
            return "null";
        }
        return prop.getProperty("RusImAction2");
    }
    
    /**
     * Comment text that ReadCode sends for every action whose converted code is not "ACTIVE". It
     * is read as UTF-8, and file errors give a dialog followed by null.
     */
    public static String getImComment() {
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(Main.OS() + "config.properties")) {
            BufferedReader r = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            prop.load(r);
        } catch (FileNotFoundException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
        } catch (IOException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
        }
        return prop.getProperty("ImComment");
    }


    /**
     * Sizes MatrixComment and bounds the loop in ReadCode.ConvertComment.
     */
    public static int getCountComments() {
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(Main.OS() + "config.properties")) {
            BufferedReader r = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            prop.load(r);
        } catch (FileNotFoundException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
        } catch (IOException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
        }
        // Integer.parseInt throws NumberFormatException when the key is missing (null) or the
        // value is not a bare integer; for example, "3 " fails because Properties keeps trailing
        // spaces.
        return Integer.parseInt(prop.getProperty("CommentsCount"));
    }

    /**
     * Same parsing rule for ActionsCount, which sizes MatrixAction and bounds the loop in
     * ReadCode.ConvertAction.
     */
    public static int getCountActions() {
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(Main.OS() + "config.properties")) {
            BufferedReader r = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            prop.load(r);
        } catch (FileNotFoundException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
        } catch (IOException ex) {
            Main.infoBox("Ошибка в конфигурационном файле", "");
        }
        return Integer.parseInt(prop.getProperty("ActionsCount"));
    }

    /**
     * A missing or unreadable file returns an empty string with no dialog. A NullPointerException
     * gives a dialog and the string "null". An absent key gives null.
     */
    public static String getARCHID() {
     Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(Main.OS() + "config.properties")) {
            BufferedReader r = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            prop.load(r);

        } catch (FileNotFoundException ex) {
            return "";
        } catch (IOException ex) {
            return "";
        } catch (NullPointerException ex) {
            Main.infoBox("Не найден необходимый параметр", "");
            return "null";
        }
        return prop.getProperty("ARCHID");
    }
    
    //Считываем логин и пароль
    public static String GetUser() {
        // Login data comes from temp.properties, not config.properties. Any file error returns
        // null with no dialog, as does a missing "User" key, and ReadCode passes the value on to
        // SoapMessage.toYScan.
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(Main.OS() + "temp.properties")) {
           
            prop.load(fis);

        } catch (FileNotFoundException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        }
        return prop.getProperty("User");
    }
    
    /**
     * Same handling as GetUser, for the "Pass" key; it is read with load(InputStream), so the
     * value is decoded as ISO-8859-1.
     */
    public static String GetPass() {
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(Main.OS() + "temp.properties")) {
           
            prop.load(fis);

        } catch (FileNotFoundException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        }
        return prop.getProperty("Pass");
    }

    /**
     * Builds the comment table, which ReadCode.ConvertComment searches for the row whose column 0
     * equals the chosen comment; it then returns that row's column 1.
     */
    public static String[][] MatrixComment() {
        // The array is sized from a separate read of CommentsCount before the keys are read. Fewer
        // matching entries leave null cells. More entries push the row index past the array, and
        // the resulting ArrayIndexOutOfBoundsException is not caught by the IOException handler.
        String[][] Matrix = new String[getCountComments()][2];
        Properties pro = new Properties();

        try (FileInputStream fis = new FileInputStream(Main.OS() + "config.properties")) {
            BufferedReader r = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            pro.load(r);
            // a and b count filled rows independently, so pairing is by rank. With whe1=A, whe2=B,
            // val1=x and val2=y, the rows are {A,x} and {B,y}. If whe1 is empty, B is paired with
            // x.
            int a = 0;
            int b = 0;
            // Keys are walked in sorted order, so "whe" and "val" values with the same suffix land
            // in the same row.
            Object[] keys = new TreeSet<Object>(pro.keySet()).toArray();
            // Keys sort as strings, so whe10 comes before whe2; val10 likewise precedes val2, so
            // the rows still line up.
            for (int i = 0; i < keys.length; i++) {
                String param = (String) keys[i];
                // Keys shorter than three characters make substring throw; empty values are skipped.
                if (param.substring(0, 3).equals("whe") && !pro.getProperty(param).isEmpty()) {
                    Matrix[a][0] = pro.getProperty(param);
                    a++;
                }
                if (param.substring(0, 3).equals("val") && !pro.getProperty(param).isEmpty()) {
                    Matrix[b][1] = pro.getProperty(param);
                    b++;
                }
            }
        } catch (IOException e) {System.out.println(e.getMessage());}
        // After an IOException the message is only printed, and the partly filled or empty table
        // is still returned.
        return Matrix;
    }

    /**
     * ReadCode.ConvertAction matches the selected display name against column 1 and returns the
     * code in column 0. That code is then compared with "ACTIVE" and sent to SoapMessage.toYScan.
     */
    public static String[][] MatrixAction() {
        // Column 0 takes values of keys starting "ImA", column 1 of keys starting "Rus", so
        // ImAction and RusImAction entries fill both columns with the same caveat about row count.
        String[][] Matrix = new String[getCountActions()][2];
        Properties pro = new Properties();
        try (FileInputStream fis = new FileInputStream(Main.OS() + "config.properties")) {
            BufferedReader r = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            pro.load(r);
            int a = 0;
            int b = 0;
            // Sorted keys pair ImAction with RusImAction and ImAction2 with RusImAction2.
            Object[] keys = new TreeSet<Object>(pro.keySet()).toArray();
            // Only the first three characters are compared, so any other key starting with "ImA"
            // or "Rus" also adds a row and shifts the pairing.
            for (int i = 0; i < keys.length; i++) {
                String param = (String) keys[i];
                if (param.substring(0, 3).equals("ImA") && !pro.getProperty(param).isEmpty()) {
                    Matrix[a][0] = pro.getProperty(param);
                    a++;
                }
                if (param.substring(0, 3).equals("Rus") && !pro.getProperty(param).isEmpty()) {

                    Matrix[b][1] = pro.getProperty(param);
                    b++;
                }
            }

        } catch (IOException e) {System.out.println(e.getMessage());}
        // Cells left null never match in ConvertAction, which then returns null for a name it
        // cannot find.
        return Matrix;
    }
}
