/*
 * Builds and drives the main window of a stored-routine debugger: a menu bar, a routine selector,
 * a variable display, a source panel with run-control buttons, and an output area. Menu items and
 * buttons clear shared state in StmObjectManager and Breakpoint and hand work to worker threads
 * through PSMdebug.wakeThread. Choosing a routine parses its "schema.name type" label and loads
 * its parameters. If it has IN parameters, a modal dialog collects their values and null flags
 * before GetProcedure loads the code and binds. An execution status (not started, run, break,
 * finished) sets the title and which buttons are enabled, and UI updates requested from other
 * threads are run on the event thread with invokeAndWait.
 */
package com.selnerio.PSMdebug;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.ItemSelectable;
import java.awt.Label;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * The single top-level window. Its static fields (screen size, routine identity) are shared with
 * other classes through the class, and its execution status is reached by them through
 * PSMdebug.psmdebug.frame.
 */
public class MainFrame extends JFrame
{
   final static boolean SELNERIO_INTERNAL = false;
   final static Font COURIER_PLAIN12 = new Font("Courier", Font.PLAIN,12);
   /**
    * Screen size, set only in the constructor; getProcedureInfo reads it to cap and centre the
    * parameter dialog, so a frame must be built before that runs.
    */
   static Dimension dimension;

   BorderLayout borderLayout1 = new BorderLayout();
   static boolean executing = false;
   /**
    * Text of each IN parameter field, in dialog order, copied when OK is pressed; a field marked
    * null still contributes its text, since null flags live separately in nullIndicatorArray.
    */
   String inParameters[];

   /**
    * Filled by jRoutineComboBox_actionPerformed from the selected item when a new routine is
    * chosen; they keep their last values if a later selection fails.
    */
   static String routineName;
   static String routineSchema;
   static String routineType;
   static String schemaNameType; // schemaNameType = "userid.routineName routineType"
   static java.util.Properties userProperties = new java.util.Properties ();

   JComboBox jRoutineComboBox = new JComboBox();
   JTextArea jOutputTextArea  = new JTextArea();
   JPanel valueDisplayChoicePanel = new JPanel(new BorderLayout());
   boolean login = false;
   /**
    * Controls how routine-selector events are read: while it is zero only index 1 reacts;
    * otherwise index 2 clears the session and indexes above 2 select a routine.
    */
   int numberOfProcedures = 0;

   JScrollPane jOutputScrollPane  = new JScrollPane(jOutputTextArea);

   JScrollPane scrollPane2 = new JScrollPane();
   JSplitPane panelMain = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
   JSplitPane panelOut = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
   boolean testMode = false;
   /**
    * Parallel arrays with one slot per IN parameter, in the order the parameters appear among all
    * parameters; NullBoxListener matches a checkbox to its index by identity.
    */
   JTextField[] valueArray;
   JCheckBox[] nullBoxArray;
   boolean[] nullIndicatorArray; // false if not null

   JScrollPane variableTableScrollPane = new JScrollPane();
   JPanel menuPanel = new JPanel(new BorderLayout());
   JPanel panelLeft = new JPanel(new BorderLayout ());
   JPanel panelRight = new JPanel(new BorderLayout ());
   JPanel panelVariable = new JPanel(new BorderLayout ());
   JPanel valueDisplayPanel = new JPanel(new BorderLayout());
   JPanel sourceCodeChoicePanel = new JPanel(new BorderLayout ());
   JPanel sourceCodePanel = new JPanel(new BorderLayout ());
   JPanel buttonPanel = new JPanel(new FlowLayout() );

   ConnectBox connectBox;
   EnterBox  enterBox = new EnterBox();
   String procedureName;

   JButton jGo = new JButton();
   JButton jStepInto = new JButton();
   JButton jStepOver = new JButton();
   JButton jCancel = new JButton();
   JButton jPar = new JButton("Parameters");

   JComboBox jInternalComboBox = new JComboBox();
   /**
    * Null until getProcedureInfo builds a dialog, and reset to null when another routine is
    * selected; setButtons only enables the Parameters button while it is non-null.
    */
   JDialog parameterInputBox;

   JLabel jLabel1 = new JLabel();
   JLabel jLabel3 = new JLabel();
   JLabel jLabel4 = new JLabel();
   JLabel jLabel5 = new JLabel();

   JMenuBar jMenuBar = new JMenuBar();
   JMenu jFileMenu = new JMenu("File");
   JMenuItem menuEnter = new JMenuItem("Enter");
   JMenuItem menuLeave = new JMenuItem("Leave");
   JMenuItem menuConnect = new JMenuItem("Connect");
   JMenuItem menuDisconnect = new JMenuItem("Disconnect");
   JMenuItem menuExit = new JMenuItem("Exit");
   JMenu jBreakMenu = new JMenu("Breakpoints");
   JMenu jRoutineMenu = new JMenu("Procedures/Functions");
   JMenu jMenuHelp = new JMenu("Help");
   JMenuItem menuHelp = new JMenuItem("Help topics");

   public MainFrame()
   {
      super("SELNERIO PSM Debugger");
      try
      {
         getContentPane().setLayout(borderLayout1);
         dimension = Toolkit.getDefaultToolkit().getScreenSize();
         // The frame takes 90% of the screen each way and is centred, e.g. 1920x1080 gives
         // 1728x972 placed at (96, 54).
         setSize(new Dimension((dimension.width*9)/10, (dimension.height*9)/10));
         setLocation(new Point((dimension.width-getSize().width)/2,(dimension.height-getSize().height)/2));

         panelMain.setContinuousLayout(true);
         panelOut.setContinuousLayout(true);
         jRoutineComboBox.setMinimumSize(new Dimension(100, 24));
         jRoutineComboBox.setMaximumSize(new Dimension(32767, 24));
         // Keeping the output scrollbar always visible stops the text from reflowing when the bar
         // would otherwise appear.
         jOutputScrollPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
         getContentPane().add(menuPanel, BorderLayout.NORTH);
         getContentPane().add(panelOut, BorderLayout.CENTER);
         // Top/bottom split: debugger panels above, output below; the top half is itself split
         // into the selector/variables on the left and source/buttons on the right.
         panelOut.add(panelMain,JSplitPane.TOP);
         panelOut.add(jOutputScrollPane,JSplitPane.BOTTOM);
         jOutputScrollPane.setMinimumSize(new Dimension(150,100));
         panelMain.add(panelLeft,JSplitPane.LEFT);
         panelMain.add(panelRight,JSplitPane.RIGHT);

         panelLeft.add(jRoutineComboBox, BorderLayout.NORTH);
         panelLeft.add(panelVariable, BorderLayout.CENTER);
         panelRight.add(sourceCodePanel, BorderLayout.CENTER);
         panelRight.add(buttonPanel, BorderLayout.SOUTH);
         panelVariable.add(valueDisplayChoicePanel, BorderLayout.NORTH);
         panelVariable.add(valueDisplayPanel, BorderLayout.CENTER);
         sourceCodePanel.add(scrollPane2);
         buttonPanel.add(jGo);
         buttonPanel.add(jStepInto);
         buttonPanel.add(jStepOver);
         buttonPanel.add(jCancel);
         buttonPanel.add(jPar);
         valueDisplayPanel.add(variableTableScrollPane);

         // The handler maps "MAE" to source choice 1 and any other item to 0, so the item text
         // must match that literal.
         jInternalComboBox.addItem("Source");
         jInternalComboBox.addItem("MAE");
         jLabel1.setText("Procedure");

         jLabel3.setText("Output");
         jLabel4.setText("Code display");
         jGo.setText("     Go     ");
         jStepInto.setText("Step Into");
         jStepOver.setText("Step Over");
         jCancel.setText(" Cancel ");
         jLabel5.setText("Value Display");
         jMenuBar.setAlignmentY((float) 0.5);

         jFileMenu.add(menuEnter);
         jFileMenu.add(menuLeave);
         jFileMenu.add(menuConnect);
         jFileMenu.add(menuDisconnect);
         jFileMenu.add(menuExit);
         jMenuBar.add(jFileMenu);
         jBreakMenu.add(jRoutineMenu);
         jMenuBar.add(jBreakMenu);
         jMenuHelp.add(menuHelp);
         jMenuBar.add(jMenuHelp);
         menuPanel.add(jMenuBar);

         // Alt+E; the follow-up steps run only when both the entry dialog and the ident switch
         // return 0, otherwise nothing is reset.
         menuEnter.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.ALT_MASK));
         menuEnter.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  if(enterBox.PleaseEnter() == 0)
                     if(JFunc.enterIdent(enterBox.userName, new String(enterBox.password)) == 0)
                     {
                        // After an ident change, stale statement objects and breakpoints are
                        // dropped and the run buttons disabled until a routine is chosen again.
                        PSMdebug.wakeThread(1, 1);
                        StmObjectManager.clear();
                        MainFrame.this.setButtons(false);
                        Breakpoint.clear();
                        OutputMessage.Add2("Enter ident " + enterBox.userName);
                     }
               }
            });

         menuLeave.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  if(JFunc.leaveIdent() == 0)
                  {
                     PSMdebug.wakeThread(1, 1);
                     StmObjectManager.clear();
                     MainFrame.this.setButtons(false);
                     Breakpoint.clear();
                     OutputMessage.Add2("Leave ident");
                  }
               }
            });
         // Alt+L; same reset as Enter, done only when leaveIdent returns 0.
         menuLeave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.ALT_MASK));

         menuConnect.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  // Each Connect starts two new threads and stores them in PSMdebug's static
                  // fields, replacing any earlier references.
                  PSMdebug.eThread = new EConnection();
                  PSMdebug.eThread.start();
                  PSMdebug.icThread = new ICConnection();
                  PSMdebug.icThread.start();
               }
            });
         menuConnect.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_MASK));

         menuDisconnect.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  // Both wakeThread calls pass 0 as their second argument, unlike the 1 used after
                  // ident changes; local state is then cleared and Connect re-enabled so a new
                  // session can start.
                  JFunc.dbDisconnect();
                  PSMdebug.wakeThread(0, 0);
                  PSMdebug.wakeThread(1, 0);
                  OutputMessage.Add2("Disconnected");
                  PSMdebug.allocated = false;
                  StmObjectManager.clear();
                  Breakpoint.clear();
                  MainFrame.this.setButtons(false);
                  MainFrame.this.setWhileExecuting(false);
                  menuConnect.setEnabled(true);
               }
            });
         menuDisconnect.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.ALT_MASK));

         menuExit.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  // Ends the JVM at once without disconnecting first.
                  System.exit(0);
               }
            });
         menuExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.ALT_MASK));

         menuHelp.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  JFunc.ShowHelp();
               }
            });

         jRoutineComboBox.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  jRoutineComboBox_actionPerformed(e);
               }
            });

         jInternalComboBox.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  jInternalComboBox_actionPerformed(e);
               }
            });

         // Go, Step Into and Step Over differ only in the last wakeThread argument (4, 5, 6); each
         // first clears the current-row marker in the source view.
         jGo.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  SourceCode.removeCurrentRow();
                  PSMdebug.wakeThread(1, 3,4);
               }
            });

         jStepInto.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  SourceCode.removeCurrentRow();
                  PSMdebug.wakeThread(1, 3,5);
               }
            });

         jStepOver.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  SourceCode.removeCurrentRow();
                  PSMdebug.wakeThread(1, 3,6);
               }
            });

         jCancel.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  // Cancel wakes a different target (2) with no further arguments.
                  PSMdebug.wakeThread(2);
               }
            });

         jPar.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  // The dialog is modal, so this call blocks the event thread until OK or Cancel
                  // hides it.
                  parameterInputBox.setVisible(true);
               }
            });

         // Desensetize the buttons until a procedure has been selected
         setButtons(false);
         // Also locks the routine selector and the Enter/Leave/Disconnect items until
         // setWhileExecuting(true) is called.
         setWhileExecuting(false);
      }
      catch(Exception ex)
      {
         ex.getMessage();
         // Any failure while building the frame is printed, and the constructor returns with a
         // partly wired window.
         ex.printStackTrace();
      }
   }

   /******************************************************************************************************
   **
   **  Set buttons and menues
   **
   ******************************************************************************************************/
   void setButtons(final boolean enabled)
   {
      // The thread-name test tells whether this runs on the AWT event thread; if not,
      // invokeAndWait blocks the caller until the update has run, which must not be done from the
      // event thread itself.
      if(Thread.currentThread().getName().startsWith("AWT"))
      {
         // A parameter binding error overrides the caller and forces Go and both Step buttons off.
         if(!Bind.parerror)
         {
            jGo.setEnabled(enabled);
            jStepInto.setEnabled(enabled);
            jStepOver.setEnabled(enabled);
         }
         else
         {
            jGo.setEnabled(false);
            jStepInto.setEnabled(false);
            jStepOver.setEnabled(false);
         }
         // Cancel depends only on status: on during run or break, off otherwise, whatever the
         // argument.
         if(getStatus() == execRun || getStatus() == execBreak)
            jCancel.setEnabled(true);
         else
            jCancel.setEnabled(false);
         // Parameters is enabled only when a dialog exists, nothing is executing (finished or not
         // started) and parameters have been set.
         if(parameterInputBox != null && ( getStatus() == execFinished || getStatus() == execNotStarted ) && Bind.parset)
            jPar.setEnabled(true);
         else
            jPar.setEnabled(false);
      }
      else
      {
         try
         {
            // Same three rules as the event-thread branch, so a change to one branch must be made
            // in both.
            SwingUtilities.invokeAndWait(new Runnable()
               {
                  public void run()
                  {
                     if(!Bind.parerror)
                     {
                        jGo.setEnabled(enabled);
                        jStepInto.setEnabled(enabled);
                        jStepOver.setEnabled(enabled);
                     }
                     else
                     {
                        jGo.setEnabled(false);
                        jStepInto.setEnabled(false);
                        jStepOver.setEnabled(false);
                     }
                     if(getStatus() == execRun || getStatus() == execBreak)
                        jCancel.setEnabled(true);
                     else
                        jCancel.setEnabled(false);
                     if(parameterInputBox != null && ( getStatus() == execFinished || getStatus() == execNotStarted ) && Bind.parset)
                        jPar.setEnabled(true);
                     else
                        jPar.setEnabled(false);
                  }
               });
         }
         catch(Exception ex)
         {
            ex.printStackTrace();
         }
      }
   }

   /******************************************************************************************************
   **
   **  The jRoutineComboBox has been changed.
   **
   ******************************************************************************************************/
   void jRoutineComboBox_actionPerformed(ActionEvent e)
   {
      // Status goes back to not started before anything else; leaving the run state also
      // re-enables the variable selector through setStatus.
      PSMdebug.psmdebug.frame.setStatus(MainFrame.execNotStarted);
      JComboBox cb = (JComboBox)e.getSource();
      if(numberOfProcedures > 0)
      {
         // Items from index 3 on are routines, and ProcedureNames is indexed by the same combo
         // index.
         if(cb.getSelectedIndex() > 2)
         {
            // A nonzero result means the routine still exists; zero prints a notice and returns
            // without waking the worker.
            if(JFunc.checkRoutineExists(ProcedureNames.getSpecificName(cb.getSelectedIndex())) != 0)
            {
               Bind.parset = false;
               setButtons(false);

               schemaNameType = (String)cb.getSelectedItem();
               // Example: "ADMIN.PAYROLL PROCEDURE" gives schema "ADMIN", then "PAYROLL PROCEDURE"
               // splits into name "PAYROLL" and type "PROCEDURE"; a label without a dot or a space
               // makes nextToken throw.
               StringTokenizer st = new StringTokenizer(schemaNameType,".");
               routineSchema = st.nextToken();
               String rest = st.nextToken();
               StringTokenizer sb2 = new StringTokenizer(rest," ");
               routineName = sb2.nextToken();
               routineType = sb2.nextToken();

               // The old routine's dialog is discarded so its fields cannot be reused for the new
               // parameters.
               if(parameterInputBox!=null)
               {
                  parameterInputBox.setVisible(false);
                  parameterInputBox = null;
               }
               StmObjectManager.clear();
               // Parameter counts are zeroed before getProcedureParameters refills them, so a
               // failed lookup leaves zero rather than the old routine's counts.
               ProcedureParameters.numberOfInParameters = 0;
               ProcedureParameters.numberOfParameters = 0;
               ResultSet.numberOfParameters = 0;
               ProcedureNames.setIsResultProcedure(cb.getSelectedIndex());

               if(JFunc.getProcedureParameters(ProcedureNames.getSpecificName(cb.getSelectedIndex())) == 0)
               {
                  getProcedureInfo();
               }
               // Sent whether or not the parameter lookup succeeded.
               Descriptor.send(0x0480);
            }
            else
            {
               OutputMessage.Add2("The " + (String)cb.getSelectedItem() +
               " has been dropped or changed. " +
               "Please refresh the routine list." );
               return;
            }
         }
         else if(cb.getSelectedIndex() == 2)
         {
            // Index 2 tears down the current statement: objects, breakpoints and buttons are
            // cleared before the worker is woken below.
            StmObjectManager.clear();
            setButtons(false);
            Breakpoint.clear();
            JFunc.freeStatement();
         }
         PSMdebug.wakeThread(1, 1);
      }
      else if(cb.getSelectedIndex() == 1)
      {
         // With no procedures loaded, only index 1 wakes the worker; every other index just resets
         // the status.
         PSMdebug.wakeThread(1, 1);
      }
   }

   /******************************************************************************************************
   **
   **  The jInternalComboBox has been changed.
   **
   ******************************************************************************************************/
   void jInternalComboBox_actionPerformed(ActionEvent e)
   {
      JComboBox cb = (JComboBox)e.getSource();
      // Switches the shared source view and redraws statement 0 in the new mode.
      SourceCode.choice = cb.getSelectedItem().equals("MAE") ? 1 : 0;
      StmObjectManager.getSourceCode(0,SourceCode.choice);
   }

   /**
    * Runs on the event thread like setButtons; a failed invokeAndWait is ignored, so the cursor
    * stays as it was.
    */
   void setCursorToDefault()
   {
      if(Thread.currentThread().getName().startsWith("AWT"))
         MainFrame.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      else
      {
         try
         {
            SwingUtilities.invokeAndWait(new Runnable()
            {
               public void run()
               {
                  MainFrame.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
               }
            });
         }
         catch(Exception e)
         {
         }
      }
   }

   /**
    * Same dispatch as setCursorToDefault, setting the wait cursor instead.
    */
   void setCursorToWait()
   {
      if(Thread.currentThread().getName().startsWith("AWT"))
         MainFrame.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      else
      {
         try
         {
            SwingUtilities.invokeAndWait(new Runnable()
            {
               public void run()
               {
                  MainFrame.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
               }
            });
         }
         catch(Exception e)
         {
         }
      }
   }

  /**
   * Either loads the routine directly or builds a modal dialog with a name, value field, null
   * checkbox and type for each IN parameter; OK then loads or rebinds.
   */
  void getProcedureInfo()
  {
    int counter = 0;
    final JButton jOK = new JButton("   OK   ");

    NullBoxListener nullListener = new NullBoxListener();

    JPanel checkbox;


    // With no IN parameters there is nothing to ask, so the code is loaded and bound at once and
    // no dialog is created.
    if(ProcedureParameters.numberOfInParameters == 0) // No IN parameters, just go!
    {
      GetProcedure();
      return;
    }

    // If statement 0 yields no source, no dialog is built and parameterInputBox stays null,
    // keeping Parameters disabled.
    if(StmObjectManager.getSourceCode(0,0) == null)
      return;

    // The arrays are sized by numberOfInParameters while the loop below counts modes starting with
    // "IN"; the two counts must agree, or the arrays overrun or keep empty slots.
    valueArray = new JTextField[ProcedureParameters.numberOfInParameters];
    nullBoxArray = new JCheckBox[ProcedureParameters.numberOfInParameters];
    nullIndicatorArray = new boolean[ProcedureParameters.numberOfInParameters];
    // Modal, so show() at the end blocks until the dialog is hidden.
    parameterInputBox = new JDialog(this, "Input parameters",
       true);

    JPanel base = new JPanel();
    JScrollPane sp = new JScrollPane(base);
    base.setLayout(new BorderLayout());
    base.setBorder(new EmptyBorder(10, 10, 10, 10));

    JPanel labels = new JPanel();
    JPanel values = new JPanel();
    JPanel panel;
    JPanel types = new JPanel();

    JTextField label;
    JTextField type;
    JTextField current,last=null;

    parameterInputBox.getContentPane().add(sp, BorderLayout.CENTER);

    labels.setLayout(new BoxLayout(labels, BoxLayout.Y_AXIS));

    values.setLayout(new BoxLayout(values, BoxLayout.Y_AXIS));

    types.setLayout(new BoxLayout(types, BoxLayout.Y_AXIS));

    for(int j = 0; j < ProcedureParameters.numberOfParameters; j++)
    {
      if(((String)ProcedureParameters.modeVector.elementAt(j)).startsWith("IN"))
      {
        // The header is added once, before the first IN parameter; the value row's 1x6 grid puts
        // "Value" left and "Null" right with four blanks between.
        if(counter==0)
        {
          panel = new JPanel();
          labels.add(new Label("Name"));
          panel.setLayout(new GridLayout(1,6,0,0));
          panel.add(new Label("Value"));
          panel.add(new Label(""));
          panel.add(new Label(""));
          panel.add(new Label(""));
          panel.add(new Label(""));
          panel.add(new Label("Null"));
          values.add(panel);
          types.add(new Label("Type"));
        }
        panel = new JPanel();
        checkbox = new JPanel();
        checkbox.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        panel = new JPanel();
        labels.add(label=new JTextField((String)ProcedureParameters.nameVector.elementAt(j)));
        label.setEnabled(false);
        // Each value field is chained to the previous one so focus moves through the fields in
        // parameter order.
        valueArray[counter] = (current=new JTextField("",20));
        checkbox.add(current);
        nullIndicatorArray[counter] = false;
        if(last != null)
          last.setNextFocusableComponent(current);
        last = current;

        // Pressing Enter in any value field acts as pressing OK.
        current.addActionListener(
           new ActionListener()
              {
                 public void actionPerformed(ActionEvent e)
                 {
                     jOK.doClick();
                 }
              });

        // All checkboxes share one listener, which finds the index by comparing the event source
        // with nullBoxArray.
        nullBoxArray[counter] = new JCheckBox();
        nullBoxArray[counter].addItemListener(nullListener);
        checkbox.add(nullBoxArray[counter]);
        values.add(checkbox);
        StringBuffer typeBuffer = new StringBuffer(20);
        // Types are shown trimmed in disabled fields, so they cannot be edited.
        typeBuffer.append(((String)ProcedureParameters.typeVector.elementAt(j)).trim());
        types.add(type=new JTextField(typeBuffer.toString()));
        type.setEnabled(false);
        counter++;
      }
    }
    JPanel okCancelPanel = new JPanel();
    okCancelPanel.setLayout(new FlowLayout());

    jOK.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          inParameters = new String[ProcedureParameters.numberOfInParameters];
          for(int i=0;i<ProcedureParameters.numberOfInParameters;i++)
             inParameters[i] = valueArray[i].getText();

          parameterInputBox.setVisible(false);

          // Example: after a new selection the status is not started and parset was set false, so
          // GetProcedure loads and binds; reopening from the Parameters button (finished or not
          // started with parset true) only rebinds with Bind.parameters.
          if(PSMdebug.psmdebug.frame.getStatus() != MainFrame.execFinished &&
             (PSMdebug.psmdebug.frame.getStatus() != MainFrame.execNotStarted || !Bind.parset))
             GetProcedure();
          else
             Bind.parameters();
        }
      });
    // Local Cancel hides the field of the same name; it closes the dialog without copying values,
    // so inParameters keeps its previous contents.
    JButton jCancel = new JButton("Cancel");
    jCancel.addActionListener(
      new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               if(PSMdebug.psmdebug.frame.getStatus() != MainFrame.execFinished)
               {
               }
               parameterInputBox.setVisible(false);
            }
         });

    okCancelPanel.add(jOK);
    okCancelPanel.add(jCancel);

    base.add(labels, BorderLayout.WEST);
    base.add(values, BorderLayout.CENTER);
    base.add(types, BorderLayout.EAST);

    base.add(okCancelPanel, BorderLayout.SOUTH);

    // The packed size is capped at 90% of the screen each way, with the same factor as the frame.
    parameterInputBox.pack();
    Dimension size = parameterInputBox.getSize();

    if(size.width>(dimension.width*9)/10)
       size.width = (dimension.width*9)/10;
    if(size.height>(dimension.height*9)/10)
       size.height = (dimension.height*9)/10;

    try
    {
       JScrollBar temp;
       temp = sp.getVerticalScrollBar();
       // Width grows by the scrollbar width so the bar does not cover the fields; the unit
       // increment scrolls about one row, e.g. maximum 100 with 4 parameters gives 25, and the
       // count is above zero here because zero returned earlier.
       size.width += temp.getWidth();
       temp.setUnitIncrement(temp.getMaximum()/ProcedureParameters.numberOfInParameters);
    }
    catch(NullPointerException e)
    {
    }

    parameterInputBox.setSize(new Dimension(size));

    // Centred on the screen using the capped size.
    parameterInputBox.setLocation((dimension.width-parameterInputBox.getSize().width)/2,
                           (dimension.height-parameterInputBox.getSize().height)/2);


    labels.setEnabled(false);
    types.setEnabled(false);
    // Focus starts on the first value; show() then blocks until OK or Cancel hides the dialog.
    valueArray[0].requestFocus();
    parameterInputBox.show();
  }

  /**
   * Loads the routine code, shows statement 0 in the chosen view mode, binds parameters and
   * enables the run buttons, though a binding error still keeps them off in setButtons.
   */
  void GetProcedure()
  {
    SourceCode.getCode();
    StmObjectManager.getSourceCode(0,SourceCode.choice);
    Bind.parameters();
    setButtons(true);
  }

  /**
   * Toggles a parameter's null state. The flag is flipped on each item event rather than read from
   * the checkbox, so it tracks the box only if every change passes through here.
   */
  class NullBoxListener
     implements ItemListener
  {
    public void itemStateChanged(ItemEvent e)
    {
      ItemSelectable target = e.getItemSelectable();
      for(int i=0;i<nullBoxArray.length;i++)
      {
        if(target == nullBoxArray[i])
        {
          // The flag still holds the old state: if it was null, focus returns to its own field; if
          // it is becoming null, focus moves to the next field when that one is not null.
          if(nullIndicatorArray[i])
          {
            valueArray[i].requestFocus();

          }
          else
            if(i<valueArray.length-1 && !nullIndicatorArray[i+1])
                 valueArray[i+1].requestFocus();
          // A field is enabled only when it stops being null, e.g. checking box 0 with flag false
          // disables field 0 and sets the flag true.
          valueArray[i].setEnabled(nullIndicatorArray[i]);
          nullIndicatorArray[i] = !nullIndicatorArray[i];
          break;
        }
      }
    }
  }

  /**
   * Locks or unlocks the routine selector and the Enter, Leave and Disconnect items, using the
   * same event-thread dispatch as setButtons.
   */
  void setWhileExecuting(final boolean enabled)
  {
     if(Thread.currentThread().getName().startsWith("AWT"))
     {
        jRoutineComboBox.setEnabled(enabled);
        menuEnter.setEnabled(enabled);
        menuLeave.setEnabled(enabled);
        menuDisconnect.setEnabled(enabled);
     }
     else
     {
        try
        {
           SwingUtilities.invokeAndWait(new Runnable()
           {
              public void run()
              {
                 jRoutineComboBox.setEnabled(enabled);
                 menuEnter.setEnabled(enabled);
                 menuLeave.setEnabled(enabled);
                 menuDisconnect.setEnabled(enabled);
              }
           });
        }
        catch(Exception ex)
        {
           ex.printStackTrace();
        }
     }
  }

  /***********************************************************************
  **
  **  The interaction between the debugged procedure and the user
  **  is controlled by a status variable.
  **
  ***********************************************************************/
  static final int execNotStarted = 0;
  /**
   * Values 0 to 3 are held in execStatus and compared by setButtons and the parameter dialog's OK
   * handler.
   */
  static final int execRun        = 1;
  static final int execBreak      = 2;
  static final int execFinished   = 3;

  /***********************************************************************
  **
  **  Set the execution status and update title and buttons.
  **
  ***********************************************************************/
  int execStatus = execNotStarted;
  /**
   * The new status is stored before the switch, so setButtons sees it; entering run thus disables
   * Go and Step but enables Cancel, and a value outside 0 to 3 is stored without changing the
   * title.
   */
  void setStatus(final int stat)
  {
     // Leaving run re-enables the variable selector that entering run disabled.
     if(execStatus == execRun && stat != execRun)
     {
        VariableChoice vc = StmObjectManager.getVariableChoice();
        if(vc != null)
           vc.jComboBox.setEnabled(true);
     }
     execStatus = stat;
     switch(stat)
     {
        case execNotStarted:
        {
           setTitle("SELNERIO PSM Debugger - [not started]");
           break;
        }
        case execRun:
        {
           setTitle("SELNERIO PSM Debugger - [run]");
           setButtons(false);
           VariableChoice vc = StmObjectManager.getVariableChoice();
           if(vc != null)
              vc.jComboBox.setEnabled(false);
           break;
        }
        case execBreak:
        {
           setTitle("SELNERIO PSM Debugger - [break]");
           setButtons(true);
           break;
        }
        case execFinished:
        {
           setTitle("SELNERIO PSM Debugger - [finished]");
           setButtons(true);
           break;
        }
     }
  }

  /**
   * Read by setButtons and by other classes through PSMdebug.psmdebug.frame to decide which
   * actions are allowed.
   */
  int getStatus()
  {
     return(execStatus);
  }
}
