package syrono.medcard.nt;

import syrono.Logger;

import java.awt.Toolkit;

import javax.swing.JOptionPane;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

/**
 * Port, frame and logger are static, so creating a second instance replaces the ones that stop()
 * and the listener use.
 */
public class ReadCode {

    static SerialPort serialPort;
    static MainFrame form;
    static Logger _logger;

    public ReadCode() {
        form = new MainFrame();
        _logger = new Logger(this.getClass().getName());
    }
    
     /**Чтение сигнала с порта**/
    public void Run() {
        /*Открытие окна*/
        form.setVisible(true);

         /*Заполнение комбобоксов действий, найденных в файле конфигурации*/
        form.AddActions(ReadConfig.getRusImAction(), ReadConfig.getRusImAction2());
         /*Видимость комбобоксов*/
        form.SetVisCombo();
        /*извлечение имени порта из файла конфигурации*/
        serialPort = new SerialPort(ReadConfig.getPort());
        // Only SerialPortException is handled here; the form stays open even when the port could
        // not be opened.
        try { /*открываем порт (порт настраивается в config)*/
            serialPort.openPort();
            /*настраиваем порт*/
            serialPort.setParams(SerialPort.BAUDRATE_9600,
                    SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE);
            /*Выставляем событие на ввод данных в порт*/
            // With only the RXCHAR mask set, the listener is woken only by incoming bytes.
            serialPort.setEventsMask(SerialPort.MASK_RXCHAR);
           
             /**Слушатель, который считывает и обрабатывает данные из порта**/
            serialPort.addEventListener(new SerialPortReader());
          
        } /*если не получилось открыть порт, то вывод ошибки*/ catch (SerialPortException ex) {
                infoBox(ex.toString(), "Ошибка");
        }



    }
     /*Закрываем порт*/
    public static void stop() {

        try {
            // Throws and is logged if Run() was never called, because serialPort is then null.
            serialPort.closePort();
        } catch (Exception e) {
            _logger.log(e.getMessage());
        }

    }

    /*считывание данных с порта по ивенту 'если пришли данные в порт'*/
    class SerialPortReader implements SerialPortEventListener {


        @Override
        public void serialEvent(SerialPortEvent event) {
            // The reader loops until it sees the hex byte "0D", so one event consumes a whole
            // carriage-return-terminated line.
            if (event.isRXCHAR()) {
                 /*Разделитель считываемой строки*/
                final String END = "0D";
                /**переменные с данными считывания**/
                String charhex = "";
                String barcode = "";
                String hexcode = "";
                try {
                    
                    /*считывается строка в 16-ой кодировке до разделителя "END"*/
                    while (!charhex.equals(END)) {
                        // Each readHexString(1) returns two hex digits per byte, so hexcode grows
                        // by two characters per byte.
                        charhex = serialPort.readHexString(1);
                        hexcode += charhex;
                    }
                   System.out.println(hexcode);
                    // Reads and discards one more byte after the terminator, expected to be the
                    // line feed following the carriage return.
                    charhex = serialPort.readHexString(1);
                    /*если строка была найдена*/
                    if (hexcode.length() < 30 && hexcode.length() != 0) {
                        /*0d - разделитель строки, отбрасываем его*/
                        // Drops the trailing "0D" (two hex characters), so barcode holds the
                        // payload bytes only.
                        barcode = hexcode.substring(0, hexcode.length() - 2);
                        /*код из 16-го перевод в обычный текст*/
                        StringBuilder output = new StringBuilder();
                        // Turns each hex pair into one character; "414243" becomes "ABC".
                        for (int i = 0; i < barcode.length(); i += 2) {
                            String str = barcode.substring(i, i + 2);
                            output.append((char) Integer.parseInt(str, 16));
                        }
                        // Keeps the first 11 characters; the guard below 30 hex characters allows
                        // at most 13 characters before the CR, and fewer than 11 throws, which the
                        // generic catch reports.
                        barcode = output.substring(0, 11);
                        /*Процедура запроса происходит в классе SoapMessage*/
                        SoapMessage SOAP = new SoapMessage();

                        /**если какой-то режим работы выбран**/
                        if (!form.GetAction().equals("nothing")) {
                            // ConvertAction maps the displayed name back to the configured code;
                            // "ACTIVE" is the only mode that sends the selected comment and name.
                            if (ConvertAction(form.GetAction()).equals("ACTIVE")) {
                                // для этого режима передаем выбранный комментарий и имя
                                SOAP.toYScan(ConvertAction(form.GetAction()), barcode, ConvertComment(form.GetCommentValue()) + " " + form.GetCommentName(), ReadConfig.getImEinri(), ReadConfig.getImOtype(), ReadConfig.GetUser(), ReadConfig.GetPass());
                                form.SaveName(form.GetCommentName());
                            } else {
                                SOAP.toYScan(ConvertAction(form.GetAction()), barcode, ReadConfig.getImComment(), ReadConfig.getImEinri(), ReadConfig.getImOtype(), ReadConfig.GetUser(), ReadConfig.GetPass());
                                form.SaveName(form.GetCommentName());
                            }
                            
                            /*Если получена ошибка (E или A), сообщение выводится в список и в отдельное окошко*/
                            if (SOAP.getExMsgtype().equals("E") || SOAP.getExMsgtype().equals("A")) {
                                String message = barcode + "- Произошла ошибка " + SOAP.getMessageinExMs();
                                form.AddtoList(message);
                                form.setLabelColor("Error");
                                Toolkit.getDefaultToolkit().beep();
                                infoBox(barcode + " " + SOAP.getMessageinExMs(), "");
                            } else if (!SOAP.getExMsgtype().equals("OK")) {
                                form.AddtoList(SOAP.getMessageinExMs());
                                form.setLabelColor("Done");
                            } else {
                                String message = barcode + "- Операция " + form.GetAction() + " выполнена ";
                                form.AddtoList(message);
                                form.setLabelColor("Done");
                            }
                        } /*если режим работы не выбран*/ 
                        else {
                           infoBox("Выберите режим работы", "");
                        }

                    }

                } catch (SerialPortException ex) {

                    System.out.println(ex.getMessage());
                    form.setLabelColor("E");
                    Toolkit.getDefaultToolkit().beep();

                } catch (Exception ex) {
                    // Any other failure, such as a parse or SOAP error, is logged and signalled by
                    // colour and beep without a dialog.
                    _logger.log(ex.getMessage());
                    form.setLabelColor("E");
                    Toolkit.getDefaultToolkit().beep();
                }
            }
        }
    }

    /*Конвертация действий, достаем их из файла конфигурации*/
    public String ConvertAction(String Action) {
        // Returns null when the name is not found, and the last match when there are duplicates.
        String Conv = null;
        // Each pass rereads the configuration file twice, once for the count and once for the
        // matrix.
        for (int i = 0; i < ReadConfig.getCountActions(); i++) {
            if (Action.equals(ReadConfig.MatrixAction()[i][1])) {
                Conv = ReadConfig.MatrixAction()[i][0];
            }
        }
        return Conv;
    }
    
    /*конвертация комментариев, найденных в файле конфигурации*/
    public String ConvertComment(String Comment) {
        // Same lookup as ConvertAction with the columns reversed: column 0 is matched and column 1
        // returned, or null when nothing matches.
        String Conv = null;
        for (int i = 0; i < ReadConfig.getCountComments(); i++) {
            if (Comment.equals(ReadConfig.MatrixComment()[i][0])) {
                Conv = ReadConfig.MatrixComment()[i][1];
            }
        }
        return Conv;
    }

    /*Вывод сообщения в отдельное окошко*/
    public static void infoBox(String infoMessage, String location) {
        JOptionPane.showMessageDialog(null, infoMessage, "InfoBox: " + location, JOptionPane.INFORMATION_MESSAGE);
    }
}
