/*
 * Runs login, setup and routine execution on its own thread. It shows the ConnectBox on the Swing
 * thread, polls until the dialog is hidden, then tries JFunc.initialConnect. It allows three
 * attempts and exits the program on Cancel or on the third failure. After success it fills the
 * routine combo box, allocates the DBS block and resumes icThread, which waits for
 * PSMdebug.allocated. It then serves commands from threadCommandCode[0], one per wakeups permit,
 * with code 7 running the routine.
 */
package com.selnerio.PSMdebug;

import javax.swing.SwingUtilities;

class EConnection extends Thread {
    boolean stayAlive = true;
    // A wake that comes while the thread is busy or not yet waiting stays as a permit, so it is
    // not lost.
    final java.util.concurrent.Semaphore wakeups = new java.util.concurrent.Semaphore(0);
    public EConnection() {
    }
    public void run() {
        // ntry counts attempts 0, 1 and 2; a failure at ntry 2 exits the program.
        for (int ntry=0; ;++ntry) {
            try{
                // The dialog is built on the Swing thread, and this thread waits until it has been
                // shown.
                SwingUtilities.invokeAndWait(new Runnable() {
                                                 public void run() {
                                                     PSMdebug.psmdebug.frame.connectBox = new ConnectBox();
                                                     PSMdebug.psmdebug.frame.connectBox.PleaseLogIn();
                                                     PSMdebug.psmdebug.frame.connectBox.passwordField.requestFocus();
                                                 }
                                             });   
            }
            catch (Exception e) {}

            boolean focusOnLogin = false;
            // With no database prefilled, the extra password focus request below is skipped.
            if (PSMdebug.psmdebug.frame.connectBox.database.length()==0) focusOnLogin=true;
            while (PSMdebug.psmdebug.frame.connectBox.box.isVisible()) {
                try {
                    // Polls twice a second; interrupts are ignored.
                    this.sleep(500);    
                }
                catch (InterruptedException e) {}
                // Runs at most once per attempt, after the first wait, to put focus back on the
                // password field.
                if (!focusOnLogin) {
                    try{
                        SwingUtilities.invokeAndWait(new Runnable() {
                                                         public void run() {
                                                             PSMdebug.psmdebug.frame.connectBox.passwordField.requestFocus();
                                                         }
                                                     });
                    }
                    catch (Exception e) {}
                    focusOnLogin=true;
                }
            }
            // Cancel leaves login false and ends the program here.
            if (!PSMdebug.psmdebug.frame.login)System.exit(0);
            // The password chars are turned into a String for the call; a nonzero result means
            // failure and starts another attempt.
            int retval=JFunc.initialConnect(PSMdebug.psmdebug.frame.connectBox.database, PSMdebug.psmdebug.frame.connectBox.userName, new String(PSMdebug.psmdebug.frame.connectBox.password));
            if (retval == 0)break;
            if (ntry == 2)System.exit(0);
        }
        // Saves the database and user name that connected.
        PSMdebug.saveProperties(PSMdebug.psmdebug.frame.connectBox.database, "", PSMdebug.psmdebug.frame.connectBox.userName);
        OutputMessage.Add2("User "+PSMdebug.psmdebug.frame.connectBox.userName+" logged in");
        try{
            SwingUtilities.invokeAndWait(new Runnable() {
                                             public void run() {
                                                 PSMdebug.psmdebug.frame.menuConnect.setEnabled(false);
                                                 PSMdebug.psmdebug.frame.jRoutineComboBox.setEnabled(false);

                                             }
                                         });
        }
        catch (Exception e) {}

        // true marks the idle state; it becomes false only while JFunc.execute runs below.
        PSMdebug.psmdebug.frame.setWhileExecuting(true);

        ProcedureNames.clear();

        try{
            javax.swing.SwingUtilities.invokeAndWait(new Runnable(){
                                                         public void run() {
                                                             // The same three fixed entries are added again on
                                                             // each refresh in ICConnection.
                                                             PSMdebug.psmdebug.frame.jRoutineComboBox.addItem("Choose a routine");
                                                             PSMdebug.psmdebug.frame.jRoutineComboBox.addItem("Refresh");
                                                             PSMdebug.psmdebug.frame.jRoutineComboBox.addItem("Clear");
                                                         }
                                                     });
        }
        catch (Exception e) {}
        PSMdebug.psmdebug.frame.numberOfProcedures = JFunc.getProcedureNames();
        // The result is a count: 0 means no routines, and a negative value is an error code, which
        // is printed.
        if (PSMdebug.psmdebug.frame.numberOfProcedures <=0){
            if (PSMdebug.psmdebug.frame.numberOfProcedures == 0){
                OutputMessage.Add2("No PSM routines found");
            }
            else {
                OutputMessage.Add2("Error when searching for procedures. Error="+PSMdebug.psmdebug.frame.numberOfProcedures);
            }
        }
        try{
            javax.swing.SwingUtilities.invokeAndWait(new Runnable(){
                                                         public void run() {
                                                             PSMdebug.psmdebug.frame.jRoutineComboBox.setEnabled(true);
                                                         }
                                                     });
        }
        catch (Exception e) {}

        // icThread is resumed only when allocation succeeds; on error it keeps waiting.
        int retcode = JFunc.allocateDBS();
        if (retcode < 0){
            OutputMessage.Add2("Error when allocating a DBS control block");
            OutputMessage.Add2("Error code = "+retcode);
        }
        else {
            PSMdebug.allocated = true;
            PSMdebug.icThread.resume();
        }

        while (stayAlive) {
            // Blocks until a permit is released; a permit given before this point is kept, so that
            // command is not lost.
            wakeups.acquireUninterruptibly();
            switch (PSMdebug.threadCommandCode[0]) {
            case 0:
                stayAlive = false;
                break;
            case 7:
                // executing is true only around JFunc.execute, which lets ICConnection avoid
                // asking for a second run. Once execute returns, firstPush is reset and the
                // current source row is cleared.
                MainFrame.executing = true;
                PSMdebug.psmdebug.frame.setWhileExecuting(false);
                JFunc.execute();
                PSMdebug.psmdebug.frame.setWhileExecuting(true);
                MainFrame.executing = false;
                ICConnection.firstPush = true;
                SourceCode.removeCurrentRow();
                break;
            default:
                OutputMessage.Add2("Unknown command code ("+PSMdebug.threadCommandCode[0]+")");
            }
        }
    }
}
