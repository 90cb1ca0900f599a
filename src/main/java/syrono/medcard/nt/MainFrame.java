/*
 * Builds the program's single window and gives the rest of the program a small interface to it.
 * The constructor fills the comment list from the first column of ReadConfig.MatrixComment() and
 * the employee list from the keys SoapMessage returns after a YPersonal request, then hides the
 * three selectors until SetVisCombo shows them. Getters read the current choices, while SaveName,
 * AddtoList and setLabelColor record outcomes.
 */
package syrono.medcard.nt;

import syrono.Version;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

//Главное окно: режим работы, комментарий, сотрудник, статус и список результатов
public class MainFrame extends JFrame {

    JComboBox<String> actionBox = new JComboBox<String>();
    JComboBox<String> commentBox = new JComboBox<String>();
    JComboBox<String> nameBox = new JComboBox<String>();
    JLabel label = new JLabel("Статус");
    DefaultListModel<String> results = new DefaultListModel<String>();

    public MainFrame() {
        super("medcard-nt " + Version.Get());
        /*Комментарии из файла конфигурации*/
        for (String[] comment : ReadConfig.MatrixComment()) {
            commentBox.addItem(comment[0]);
        }
        /*Сотрудники: запрос YPersonal сохраняет scanusers.xml, Scanusers() читает его*/
        SoapMessage SOAP = new SoapMessage();
        SOAP.toYpersonal(ReadConfig.getImEinri());
        for (Enumeration<String> names = SOAP.Scanusers().keys(); names.hasMoreElements();) {
            nameBox.addItem(names.nextElement());
        }
        // Editable so that a name the server did not return can be typed in; SaveName can then add
        // it to the list.
        nameBox.setEditable(true);
        actionBox.setVisible(false);
        commentBox.setVisible(false);
        nameBox.setVisible(false);
        // A JLabel is transparent by default, so without this the background set by setLabelColor
        // would never be painted.
        label.setOpaque(true);

        // Zero rows with two columns lets the grid grow one row per pair of components; the status
        // label, added alone, takes the left cell of the last row.
        JPanel panel = new JPanel(new GridLayout(0, 2));
        panel.add(new JLabel("Режим работы"));
        panel.add(actionBox);
        panel.add(new JLabel("Комментарий"));
        panel.add(commentBox);
        panel.add(new JLabel("Сотрудник"));
        panel.add(nameBox);
        panel.add(label);
        add(panel, BorderLayout.NORTH);
        add(new JScrollPane(new JList<String>(results)), BorderLayout.CENTER);

        /*При закрытии окна закрываем порт*/
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                ReadCode.stop();
            }
        });
        setSize(600, 400);
        setLocationRelativeTo(null);
    }

    public void AddActions(String action, String action2) {
        actionBox.addItem(action);
        actionBox.addItem(action2);
        // No mode is preselected, so GetAction returns "nothing" until the user picks one.
        actionBox.setSelectedIndex(-1);
    }

    public void SetVisCombo() {
        actionBox.setVisible(true);
        commentBox.setVisible(true);
        nameBox.setVisible(true);
    }

    public String GetAction() {
        if (actionBox.getSelectedIndex() == -1) {
            return "nothing";
        }
        return (String) actionBox.getSelectedItem();
    }

    public String GetCommentValue() {
        return (String) commentBox.getSelectedItem();
    }

    /*Выбранное или введенное имя*/
    public String GetCommentName() {
        // Reading the editor rather than the selection also returns text typed but not yet
        // committed with Enter; a null item becomes the string "null".
        return String.valueOf(nameBox.getEditor().getItem());
    }

    public void SaveName(String name) {
        // Duplicates are skipped by exact string match; the cast holds because the no-argument
        // JComboBox constructor uses a DefaultComboBoxModel.
        if (((DefaultComboBoxModel<String>) nameBox.getModel()).getIndexOf(name) == -1) {
            nameBox.addItem(name);
        }
    }

    public void AddtoList(String text) {
        results.addElement(text);
    }

    public void setLabelColor(String state) {
        // Only the exact, case-sensitive "Done" gives green; any other state gives red, and a null
        // state throws NullPointerException.
        label.setBackground(state.equals("Done") ? Color.GREEN : Color.RED);
    }
}
