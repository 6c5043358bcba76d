/*
 * Shows a modal "Enter program" dialog that asks for a program name and password, and reports
 * whether OK was used. The caller's thread stays blocked in show until OK or Cancel hides the
 * dialog. The OK handler stores the upper-cased program name in userName and the password in
 * password. okPushed is set by both handlers, and the method turns it into its return value.
 */
package com.selnerio.PSMdebug;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class EnterBox {
    /**
     * Reset at the start of each call so that Cancel or closing the window counts as not OK.
     */
    private static boolean okPushed = false;
    static String userName = new String();
    static char[] password = new char[129];

    /**
     * Returns 0 after OK and 1 after Cancel or closing the dialog; after 1, the static fields keep
     * their earlier values.
     */
    static int PleaseEnter() {

        // Buttons and dimensions
        final Dimension dim_fla = new Dimension(75,21);
        final JButton ok = new JButton("   OK   ");

        // Enter  dialog
        okPushed = false;
        // true makes the dialog modal, so show below returns only once the dialog is hidden.
        final JDialog box=new JDialog(PSMdebug.psmdebug.frame, "Enter program",true);
        JPanel mainPanel=new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));
        mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        box.getContentPane().add(mainPanel, BorderLayout.CENTER);

        // User product
        JPanel lpan0=new JPanel(new BorderLayout());
        JLabel lab0;
        lpan0.add(lab0 = new JLabel("Program:"), BorderLayout.WEST);
        lab0.setPreferredSize(dim_fla); // Label size
        final JTextField up;
        lpan0.add(up=new JTextField(20), BorderLayout.CENTER);

        // Password
        JPanel lpan1=new JPanel(new BorderLayout());
        JLabel lab1;
        lpan1.add(lab1 = new JLabel("Password:"), BorderLayout.WEST);
        lab1.setPreferredSize(dim_fla); // Label size
        final JPasswordField pw;
        lpan1.add(pw=new JPasswordField(20), BorderLayout.CENTER);

        // Enter on login
        up.addActionListener(new ActionListener() {
                                 // Enter in either field acts as a click on OK.
                                 public void actionPerformed(ActionEvent e) {
                                     ok.doClick();
                                 }
                             });
        pw.setEchoChar('*');
        pw.addActionListener(new ActionListener() {
                                 public void actionPerformed(ActionEvent e) {
                                     ok.doClick();
                                 }
                             });
        // Buttons
        JPanel lpan2=new JPanel();
        lpan2.setBorder(new javax.swing.border.EmptyBorder(10,0,5,0));
        lpan2.setLayout(new FlowLayout());

        ok.setDefaultCapable(true);
        ok.addActionListener(new ActionListener() {
                                 public void actionPerformed(ActionEvent e) {
                                     // The program name is stored upper-cased, so "payroll"
                                     // becomes "PAYROLL".
                                     userName = up.getText().toUpperCase();
                                     password = pw.getPassword();
                                     box.setVisible(false);
                                     okPushed = true;
                                 }
                             });
        lpan2.add(ok);

        final JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
                                     public void actionPerformed(ActionEvent e) {
                                         box.setVisible(false);
                                         okPushed = false;
                                     }
                                 });
        lpan2.add(cancel);

        mainPanel.add(lpan0);
        mainPanel.add(lpan1);
        mainPanel.add(lpan2, BorderLayout.SOUTH);

        // Set size and position
        box.pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the dialog by splitting the free screen space equally on each side.
        box.setLocation((screenSize.width - box.getSize().width) / 2, (screenSize.height - box.getSize().height) / 2);
        box.show();
        // okPushed is read only after show returns, when a handler has already run or the window
        // was closed.
        if (okPushed){
            return 0;
        }
        else {
            return 1;
        }
    }
}
