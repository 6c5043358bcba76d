/*
 * Builds and shows the login dialog that collects the database, user name and password into static
 * fields. The dialog is non-modal, so PleaseLogIn returns as soon as it is shown. The caller then
 * polls box visibility and reads frame.login, which OK sets to true and Cancel to false. The
 * static fields outlive each ConnectBox instance, so a new dialog after a failed attempt is
 * prefilled with the values typed before. When there are none, it falls back to the DATABASE and
 * USERNAME user properties.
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

public class ConnectBox {
    /**
     * Holds the last value from OK or from the prefill, across dialog instances.
     */
    static String database = new String();
    final JPasswordField passwordField = new JPasswordField(20);
    JDialog box;
    /**
     * Replaced by the typed characters on OK; only its contents after OK are used.
     */
    static char[] password = new char[129];
    static String userName = new String();

    void PleaseLogIn() {
        // Connect is disabled as soon as the dialog is built.
        PSMdebug.psmdebug.frame.menuConnect.setEnabled(false);

        // Buttons and dimensions
        final Dimension dim_fla = new Dimension(95,21);
        final JButton ok = new JButton("   OK   ");

        // Login dialog
        JPanel mainPanel=new JPanel();
        // false makes the dialog non-modal, so show below does not block.
        box=new JDialog(PSMdebug.psmdebug.frame, "Please log in",false);
        mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));
        mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        mainPanel.setRequestFocusEnabled(true);
        box.getContentPane().add(mainPanel, BorderLayout.CENTER);

        // Syntax info
        JPanel lpan00=new JPanel(new BorderLayout());
        JLabel lab0;
        lpan00.add(lab0 = new JLabel("Database syntax: hostname[:port]/database"), BorderLayout.WEST);

        // Database
        JPanel lpan4=new JPanel(new BorderLayout());
        JLabel lab4;
        lpan4.add(lab4 = new JLabel("Database: "), BorderLayout.WEST);
        // dim_fla gives all three labels the same width so the text fields line up.
        lab4.setPreferredSize(dim_fla); // Label size
        final JTextField db;
        lpan4.add(db=new JTextField(20), BorderLayout.CENTER);
        // Prefill order is the last entered database, then the DATABASE property; with neither,
        // the field stays empty.
        if (database.length() > 0) db.setText(database);
        else if (PSMdebug.userProperties.getProperty("DATABASE").length() > 0) db.setText(PSMdebug.userProperties.getProperty("DATABASE"));
        // Copied back at once so the caller's check of database, made right after this method
        // returns, sees the prefilled value before OK is pressed.
        database = db.getText();

        // Username
        JPanel lpan1=new JPanel(new BorderLayout());
        JLabel lab1;
        lpan1.add(lab1 = new JLabel("Username:"), BorderLayout.WEST);
        lab1.setPreferredSize(dim_fla); // Label size
        final JTextField un;
        lpan1.add(un=new JTextField(20), BorderLayout.CENTER);
        if (userName.length() > 0) un.setText(userName);
        else if (PSMdebug.userProperties.getProperty("USERNAME").length() > 0) un.setText(PSMdebug.userProperties.getProperty("USERNAME"));

        // Password
        JPanel lpan3=new JPanel(new BorderLayout());
        lpan3.setRequestFocusEnabled(true);
        JLabel lab3;
        lpan3.add(lab3 = new JLabel("Password:"), BorderLayout.WEST);
        lab3.setPreferredSize(dim_fla); // Label size
        lpan3.add(passwordField, BorderLayout.CENTER);
        passwordField.setRequestFocusEnabled(true);

        // Enter on login
        db.addActionListener(new ActionListener(){
                                 // Enter in any of the three fields acts as a click on OK.
                                 public void actionPerformed(ActionEvent e){
                                     ok.doClick();
                                 }    
                             });
        un.addActionListener(new ActionListener(){
                                 public void actionPerformed(ActionEvent e){
                                     ok.doClick();
                                 }    
                             });
        // Password, asteriks on screen
        passwordField.setEchoChar('*');
        // Password, enter on login
        passwordField.addActionListener(new ActionListener(){
                                            public void actionPerformed(ActionEvent e){
                                                ok.doClick();
                                            }    
                                        });
        // Buttons

        JPanel lpan2=new JPanel();
        lpan2.setBorder(new javax.swing.border.EmptyBorder(10,0,5,0));
        lpan2.setLayout(new FlowLayout());

        ok.setDefaultCapable(true);
        ok.addActionListener(new ActionListener(){
                                 public void actionPerformed(ActionEvent e){
                                     // The user name is stored upper-cased, so "scott" becomes
                                     // "SCOTT"; the field keeps what was typed.
                                     database = db.getText();
                                     userName=un.getText().toUpperCase();
                                     password=passwordField.getPassword();
                                     // Hiding the dialog ends the caller's wait, and login tells
                                     // it whether to connect.
                                     box.setVisible(false);
                                     PSMdebug.psmdebug.frame.login=true;
                                 }
                             });
        lpan2.add(ok);

        final JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener(){
                                     public void actionPerformed(ActionEvent e){
                                         box.setVisible(false);
                                         // With login false, the caller ends the program.
                                         PSMdebug.psmdebug.frame.login=false;
                                     }
                                 });
        lpan2.add(cancel);

        final JButton help = new JButton("Help");
        help.addActionListener(new ActionListener(){
                                   public void actionPerformed(ActionEvent e){
                                       JFunc.ShowHelp();
                                   }
                               });
        lpan2.add(help);
        mainPanel.add(lpan00);
        mainPanel.add(lpan4);
        mainPanel.add(lpan1);
        mainPanel.add(lpan3);
        mainPanel.add(lpan2, BorderLayout.SOUTH);

        // Set size and position
        box.pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the dialog on screen; on a 1920-pixel-wide screen, a 400-pixel-wide dialog gets
        // x = 760.
        box.setLocation((screenSize.width-box.getSize().width)/2,(screenSize.height-box.getSize().height)/2);

        // Focus goes to the password because the other two fields may already be prefilled.
        passwordField.requestFocus();
        box.show();
    }
}
