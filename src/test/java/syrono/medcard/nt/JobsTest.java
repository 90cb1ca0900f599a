/*
 * Runs the whole program as it is normally launched, then drives it through the files and devices
 * it reads. A scan is simulated by writing a code into one end of a pseudo-terminal pair whose
 * other end is the program's serial port. Results are checked in the window's list and label and
 * in the request lines the SapServer process prints to server.log. Every test shares one window,
 * one open port, one server and that server's memory of the last scan. NAME_ASCENDING therefore
 * matters: the job tests run in number order, and the rule_ tests follow them.
 */
package syrono.medcard.nt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import syrono.Version;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the program, started as Main starts it, against the SAP stand-in (stubs/SapServer.java)
 * and a socat pty pair as the scanner, in the scratch folder that surefire runs the tests in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * The working directory, which is also the folder Main.OS() resolves, so the files written
     * here are the ones the program reads.
     */
    static final Path dir = Paths.get(System.getProperty("user.dir"));
    static final Path config = dir.resolve("config.properties");
    static final Path serverLog = dir.resolve("server.log");
    static Process server;
    static Process socat;
    static MainFrame form;

    /**
     * Lets await poll conditions that throw checked exceptions, such as reading a file.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    @BeforeClass
    public static void startProgram() throws Exception {
        // basedir must be set for the test JVM; without it Paths.get receives null and throws
        // NullPointerException.
        Path base = Paths.get(System.getProperty("basedir"));
        String port = String.valueOf(freePort());
        Files.writeString(config, Files.readString(base.resolve("conf/config.properties")).replaceAll("127\\.0\\.0\\.1:\\d+", "127.0.0.1:" + port));
        Files.copy(base.resolve("conf/temp.properties"), dir.resolve("temp.properties"), StandardCopyOption.REPLACE_EXISTING);
        // Deleting scanusers.xml makes the window's names come from this run's request; deleting
        // log makes job7 see only lines written in this run.
        Files.deleteIfExists(dir.resolve("scanusers.xml"));
        Files.deleteIfExists(dir.resolve("log"));
        // Runs SapServer.java as a single-file source program with the same Java installation. It
        // runs from the project folder, where its relative stubs/persons.txt path resolves, and
        // its output goes to server.log.
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/SapServer.java", port)
                .directory(base.toFile()).redirectErrorStream(true).redirectOutput(serverLog.toFile()).start();
        // raw,echo=0 passes the scanned bytes through unchanged and sends nothing back. The
        // program opens ttyScanner while the tests write into scanner-in.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=ttyScanner", "pty,raw,echo=0,link=scanner-in").directory(dir.toFile()).start();
        // Main must not start until both the device link exists and the server has printed its
        // start line, or opening the port or fetching persons would fail.
        await(() -> Files.exists(dir.resolve("scanner-in")) && Files.readString(serverLog).contains("SapServer on"));
        Main.main(new String[0]);
        form = ReadCode.form;
    }

    @AfterClass
    public static void stopStandIns() {
        server.destroy();
        socat.destroy();
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    @Test
    public void job1_startShowsWindowWithActionsNamesAndOpenPort() {
        assertFalse(Version.Get().isEmpty());
        assertTrue(form.isShowing() && form.getTitle().contains(Version.Get()));
        // The first mode is the one ConvertAction maps to ACTIVE and the second the one mapped to
        // PASSIVE, as the rule test below checks.
        assertEquals(Arrays.asList("Выдача карты", "Возврат в архив"), Arrays.asList(form.actionBox.getItemAt(0), form.actionBox.getItemAt(1)));
        assertEquals("nothing", form.GetAction());
        assertEquals("Терапия", form.GetCommentValue());
        assertEquals(2, form.nameBox.getItemCount());
        assertTrue(ReadCode.serialPort.isOpened());
    }

    @Test
    public void job2_personsListIsSavedAndReadBack() throws Exception {
        // Removing the file first proves that this request writes it anew and that Scanusers reads
        // it back.
        Files.delete(dir.resolve("scanusers.xml"));
        SoapMessage soap = new SoapMessage();
        soap.toYpersonal(ReadConfig.getImEinri());
        assertEquals("1002", soap.Scanusers().get("Иван Кузнецов - 1002"));
        assertEquals(2, soap.Scanusers().size());
    }

    @Test
    public void job3_activeScanSendsCommentCodeAndName() throws Exception {
        form.actionBox.setSelectedIndex(0);
        form.commentBox.setSelectedItem("Хирургия");
        form.nameBox.setSelectedItem("Иван Кузнецов - 1002");
        assertEquals("40123456789- Операция Выдача карты выполнена ", scan("40123456789"));
        // The logged ImComment is the comment's code, here SURG for Хирургия, then a space and the
        // chosen employee name.
        assertTrue(lastRequest().contains("ImAction=ACTIVE ImCode=40123456789 ImComment=SURG Иван Кузнецов - 1002"));
        assertEquals(Color.GREEN, form.label.getBackground());
    }

    @Test
    public void job4_passiveScanSendsArchid() throws Exception {
        form.actionBox.setSelectedIndex(1);
        assertEquals("40123456789- Операция Возврат в архив выполнена ", scan("40123456789"));
        assertTrue(lastRequest().contains("ImAction=PASSIVE ImCode=40123456789 ImComment=Карта сдана в архив"));
        // The server refuses a PASSIVE scan without ARCHID (error 002), so the request must carry
        // it.
        assertTrue(lastRequest().contains("ARCHID=ARCH01"));
    }

    @Test
    public void job5_refusedScanShowsErrorAndOtherTypesListTheMessage() throws Exception {
        form.actionBox.setSelectedIndex(1);
        Path temp = dir.resolve("temp.properties");
        String login = Files.readString(temp);
        // A wrong password makes the server answer with error 001. The real login is restored in
        // finally so that later tests can still log in.
        Files.writeString(temp, "User=1001\nPass=wrong\n");
        try {
            write("40123456780");
            assertEquals("40123456780 Неверный пользователь или пароль", closeDialog());
        } finally {
            Files.writeString(temp, login);
        }
        assertEquals("40123456780- Произошла ошибка Неверный пользователь или пароль", form.results.lastElement());
        assertEquals(Color.RED, form.label.getBackground());

        // The first scan of this code sets the server's last scan. Repeating the same action and
        // code then gets a type W reply, which the program lists as the bare message.
        scan("40123456781");
        assertEquals("Карта 40123456781 уже обработана (PASSIVE)", scan("40123456781"));
    }

    @Test
    public void job6_scanWithNoActionAsksForOne() throws Exception {
        form.actionBox.setSelectedIndex(-1);
        int lines = form.results.size();
        long requests = Files.readAllLines(serverLog).size();
        write("40123456782");
        assertEquals("Выберите режим работы", closeDialog());
        assertEquals(lines, form.results.size());
        // An unchanged server log line count shows that no request was sent.
        assertEquals(requests, Files.readAllLines(serverLog).size());
    }

    @Test
    public void job7_shortCodeIsLoggedAndTurnsLabelRed() throws Exception {
        form.actionBox.setSelectedIndex(0);
        // Setting green first makes the red at the end prove that the six-digit code changed the
        // label.
        form.setLabelColor("Done");
        write("123456");
        await(() -> Files.readString(dir.resolve("log")).contains("length 6"));
        assertEquals(Color.RED, form.label.getBackground());
    }

    @Test
    @SuppressWarnings("removal")
    public void job8_closingTheWindowClosesThePortAndExits() {
        // Turns the System.exit from EXIT_ON_CLOSE into a SecurityException so the test JVM
        // survives, while the empty checkPermission allows everything else. On runtimes that
        // forbid setting a security manager by default, this call throws unless the JVM was
        // started allowing it.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // dispatchEvent delivers the event on the calling thread, so the exit's exception
            // reaches assertThrows.
            assertThrows(SecurityException.class, () -> form.dispatchEvent(new WindowEvent(form, WindowEvent.WINDOW_CLOSING)));
        } finally {
            System.setSecurityManager(null);
        }
        // The port is already closed because the closing listener ran before the exit attempt.
        assertFalse(ReadCode.serialPort.isOpened());
    }

    @Test
    public void rule_eachActionAndCommentNameGivesItsOwnCode() {
        ReadCode reader = new ReadCode();
        assertEquals("ACTIVE", reader.ConvertAction("Выдача карты"));
        assertEquals("PASSIVE", reader.ConvertAction("Возврат в архив"));
        assertEquals("THER", reader.ConvertComment("Терапия"));
        assertEquals("ADMIT", reader.ConvertComment("Приёмное отделение"));
        assertNull(reader.ConvertAction("nothing"));
    }

    @Test
    public void rule_portThatCannotBeOpenedShowsErrorAndWindowStays() throws Exception {
        String settings = Files.readString(config);
        Files.writeString(config, settings.replace("port=ttyScanner", "port=noSuchPort"));
        try {
            // Main runs on its own thread because the error dialog blocks the thread that shows
            // it, while this thread finds and closes the dialog.
            Thread start = new Thread(() -> Main.main(new String[0]));
            start.start();
            assertTrue(closeDialog().contains("noSuchPort"));
            start.join(5000);
        } finally {
            Files.writeString(config, settings);
        }
        assertTrue(ReadCode.form.isShowing());
    }

    @Test
    public void rule_unreachableServerKeepsSavedPersons() throws Exception {
        String settings = Files.readString(config);
        // A fresh free port has nothing listening, so the request fails, and the persons saved by
        // earlier tests must still be read.
        Files.writeString(config, settings.replaceAll("127\\.0\\.0\\.1:\\d+", "127.0.0.1:" + freePort()));
        SoapMessage soap = new SoapMessage();
        try {
            Thread call = new Thread(() -> soap.toYpersonal("1000"));
            call.start();
            assertTrue(closeDialog().contains("Message send failed"));
            call.join(5000);
        } finally {
            Files.writeString(config, settings);
        }
        assertEquals("1001", soap.Scanusers().get("Анна Смирнова - 1001"));
    }

    @Test
    public void rule_missingConfigFileShowsError() throws Exception {
        Path aside = dir.resolve("config.aside");
        Files.move(config, aside);
        String[] server = new String[1];
        try {
            // getServer is expected to show the error and return null when the file is missing;
            // the file is moved back in finally.
            Thread read = new Thread(() -> server[0] = ReadConfig.getServer());
            read.start();
            assertEquals("Ошибка в конфигурационном файле", closeDialog());
            read.join(5000);
        } finally {
            Files.move(aside, config);
        }
        assertNull(server[0]);
    }

    static int freePort() throws Exception {
        // Port 0 lets the system choose a port. The socket closes at the end of the try, leaving
        // that port free for the server.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void write(String code) throws Exception {
        // Each code ends with CR LF, the way a scanner terminates it.
        Files.write(dir.resolve("scanner-in"), (code + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    /** Scans a code and returns the line it adds to the result list. */
    static String scan(String code) throws Exception {
        // The count is taken before writing so the wait ends only when this scan's line appears.
        int lines = form.results.size();
        write(code);
        await(() -> form.results.size() > lines);
        return form.results.lastElement();
    }

    static String lastRequest() throws Exception {
        List<String> lines = Files.readAllLines(serverLog);
        return lines.get(lines.size() - 1);
    }

    static void await(Check check) throws Exception {
        // Polls up to 150 times, 100 ms apart, which is about 15 seconds. The final assertTrue
        // checks once more, so the test fails only if the condition never came true.
        for (int i = 0; i < 150 && !check.ok(); i++) {
            Thread.sleep(100);
        }
        assertTrue(check.ok());
    }

    /** Finds the modal dialog that a thread of the program shows, closes it and returns its text. */
    static String closeDialog() throws Exception {
        for (int i = 0; i < 150; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    // Assumes component 0 of the content pane is the JOptionPane, as it is in
                    // dialogs that JOptionPane creates.
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    // Disposing a modal dialog releases the thread waiting on it, so the program
                    // goes on.
                    w.dispose();
                    return String.valueOf(pane.getMessage());
                }
            }
            Thread.sleep(100);
        }
        fail("no dialog");
        // Never reached, since fail throws; it is there only because the method must return a
        // value.
        return null;
    }
}
