/*
 * Serves debugger commands on a second thread once EConnection has allocated the DBS block. It
 * stays suspended until allocated is true, then attaches the DBS block. After that, each resume
 * reads threadCommandCode[1]. Code 1 reloads the routine combo box. Code 3 loads source, starts
 * execution through the other thread if none is running, sends one stepping message chosen by
 * threadCommand_intParameter1[1] and then message 108. Code 0 ends the loop.
 */
package com.selnerio.PSMdebug;

class ICConnection
        extends Thread {

    boolean stayAlive = true;
    /**
     * Cleared when sub-command 4, 5 or 6 is sent; EConnection sets it back to true after each
     * execution ends.
     */
    static boolean firstPush = true;

    public ICConnection() {
    }


    public void run() {
        // The loop suspends again if the thread is resumed before allocated is set.
        while (PSMdebug.allocated == false) {
            suspend();
        }
        int retcode = JFunc.attachDBS();
        // An attach error is only logged; the command loop still starts.
        if (retcode < 0) {
            OutputMessage.Add2("Error when attaching a DBS control block");
            OutputMessage.Add2("Error code = " + retcode);
        }
        while (stayAlive) {

            suspend();

            switch (PSMdebug.threadCommandCode[1]) {
                case 0:
                    stayAlive = false;
                    break;
                // Same reload that EConnection does after login: disable the combo, clear the
                // list, add the fixed entries, fetch the names and enable the combo again.
                case 1:
                    try {
                        javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                PSMdebug.psmdebug.frame.jRoutineComboBox.setEnabled(false);
                            }
                        });
                    } catch (Exception e) {
                    }
                    ProcedureNames.clear();
                    try {
                        javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                PSMdebug.psmdebug.frame.jRoutineComboBox.addItem("Choose a routine");
                                PSMdebug.psmdebug.frame.jRoutineComboBox.addItem("Refresh");
                                PSMdebug.psmdebug.frame.jRoutineComboBox.addItem("Clear");
                            }
                        });
                    } catch (Exception e) {
                    }
                    PSMdebug.psmdebug.frame.numberOfProcedures = JFunc.getProcedureNames();
                    if (PSMdebug.psmdebug.frame.numberOfProcedures <= 0) {
                        if (PSMdebug.psmdebug.frame.numberOfProcedures == 0) {
                            OutputMessage.Add2("No PSM routines found");
                        } else {
                            OutputMessage.Add2("Error when searching for procedures. Error=" + PSMdebug.psmdebug.frame.numberOfProcedures);
                        }
                    }
                    try {
                        javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                PSMdebug.psmdebug.frame.jRoutineComboBox.setEnabled(true);
                            }
                        });
                    } catch (Exception e) {
                    }
                    break;
                case 3:
                    // Fixed at 1, so each loop below sends exactly one message.
                    int availableStatements = 1;
                    StmObjectManager.getSourceCode(0, SourceCode.choice);
                    // Code 7 is the execute command in EConnection's loop, so a run is requested
                    // only when none is active.
                    if (!MainFrame.executing) {
                        PSMdebug.wakeThread(0, 7);
                    }
                    PSMdebug.psmdebug.frame.setStatus(1);
                    switch (PSMdebug.threadCommand_intParameter1[1]) {
                        case 4:
                            firstPush = false;
                            Descriptor.send(101, 1011);
                            break;
                        case 6:
                            firstPush = false;
                            for (int i = 0; i < availableStatements; i++) {
                                // choice selects between two message codes; for example, choice 0
                                // with sub-command 6 sends 101 with 1014.
                                if (SourceCode.choice == 0) {
                                    Descriptor.send(101, 1014);
                                } else {
                                    Descriptor.send(101, 1015);
                                }
                            }
                            break;
                        case 5:
                            firstPush = false;
                            for (int i = 0; i < availableStatements; i++) {
                                if (SourceCode.choice == 0) {
                                    Descriptor.send(101, 1012);
                                } else {
                                    Descriptor.send(101, 1013);
                                }
                            }
                    }
                    // Sent after every code 3, including when the sub-command is none of 4, 5 or
                    // 6.
                    Descriptor.send(108, 0);
                    break;
                default:
                    OutputMessage.Add2("Unknown command code (" + PSMdebug.threadCommandCode[1] + ")");
            }
        }
    }
}
