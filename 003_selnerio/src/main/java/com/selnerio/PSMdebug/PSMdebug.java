package com.selnerio.PSMdebug;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Application entry point and shared static state. Commands reach the worker threads through the
 * per-thread arrays below, indexed by E_CONNECTION, IC_CONNECTION or CANCEL_THREAD.
 */
public class PSMdebug 
{
	static final boolean threadTrace = false;

	static final String edtName = "AWT"; // The name of thread for AWT EventDispatcher

	static String iniFile;
	static String iniFileVersion = new String("V_200");      
	static PSMdebug              psmdebug;
	static Properties            userProperties = new Properties(); 	
	static Thread                icThread;
	static EConnection           eThread;
	static CancelConnection      cancelThread;
	static boolean               allocated = false;

	// Command codes for threads		
	static final int KILL_THREAD            = 0;
	static final int PROCEDURE_LIST         = 1;
	static final int CHOOSE_SOURCE_CODE     = 2;
	static final int PUSH_BUTTON            = 3;
	static final int PUSH_BUTTON_GO         = 4;
	static final int PUSH_BUTTON_STEP_INTO  = 5;
	static final int PUSH_BUTTON_STEP_OVER  = 6;
	static final int EXECUTE                = 7;

	// Indices of threads
	static final int        E_CONNECTION     = 0;
	static final int        IC_CONNECTION    = 1;
	static final int        CANCEL_THREAD    = 2;

	static final String THREAD_NAMES = "Connection-";

	// Commands between the main thread and each EConnection, IC_Connection and CancelConnection     
	static int[]           threadCommandCode = new int [3];
	/**
	 * Each array has one slot per thread index (0 to 2). A thread's parameters must be stored
	 * before wakeThread resumes the thread that reads them.
	 */
	static int[] threadCommand_intParameter1 = new int [3];
	static String[]              threadCommandID = new String [3];
	static String[]       threadCommandParameter = new String [3];
	static String[] threadCommandStringParameter1 = new String [3]; 

	/**
	 * The int parameter is stored before the command code is set and the thread resumed, so the
	 * woken thread sees both.
	 */
	static void wakeThread(int threadId, int commandCode, int intParameter1)
	{
		threadCommand_intParameter1[threadId] = intParameter1;
		wakeThread(threadId, commandCode);
	}

	static void wakeThread(int threadId, int commandCode)
	{
		threadCommandCode[threadId] = commandCode;
		wakeThread(threadId);
	}

	/**
	 * Any index other than the three thread constants does nothing. The thread fields stay null
	 * until the constructor has run, so a call before then throws NullPointerException.
	 */
	static void wakeThread(int threadId) 
	{
		switch (threadId) 
		{
			case PSMdebug.E_CONNECTION:
				eThread.wakeups.release();
				break;
			case PSMdebug.IC_CONNECTION:
				icThread.resume();
				break;
			case PSMdebug.CANCEL_THREAD:
				cancelThread.wakeups.release();
				break;                  
		}
	}           

	MainFrame frame = new MainFrame();        

	/** Construct the application */
	public PSMdebug()        
	{        
		psmdebug = this; // the threads started below read it before main's assignment
		frame.addWindowListener(new WindowAdapter() 
				{
					public void windowClosing(WindowEvent e) 
					{
						System.exit(0);
					}
				});        

		// The icon paths resolve relative to this class's package, so the images folder must sit
		// beside the class.
		SourceCode.breakIconImage      = new ImageIcon(getClass().getResource("images/break.gif"));
		SourceCode.currentBreakIconImage   = new ImageIcon(getClass().getResource("images/currentbreak.gif"));
		SourceCode.currentIconImage    = new ImageIcon(getClass().getResource("images/current.gif"));
		SourceCode.emptyIconImage      = new ImageIcon(getClass().getResource("images/empty.gif"));        
		SourceCode.normalIconImage     = new ImageIcon(getClass().getResource("images/normal.gif"));

		frame.validate();
		frame.setVisible(true);
		// A proportional divider location depends on the split pane's current size, so it is set
		// after validate and setVisible. The value 0.8 gives the first pane 80 percent.
		frame.panelOut.setDividerLocation(0.8);
		frame.panelMain.setDividerLocation(200);

		// -------------------------------------------------------
		// Start threads
		eThread = new EConnection();
		eThread.setName("Connection-E");
		// The threads start only after the frame is visible and the icons are loaded.
		eThread.start(); 
		icThread = new ICConnection();
		icThread.setName("Connection-IC");
		icThread.start();         

		cancelThread = new CancelConnection();
		cancelThread.setName("Connection-Cancel");
		cancelThread.start();             
		// -------------------------------------------------------

	}

	/**
	 * Save Database if database length > 0
	 * If length of Database parameter = 0, take last value of Database from properties from file
	 * Also save look and feel and username in the same way
	 * 
	 * @param database
	 * @param lookAndFeel
	 * @param username
	 */
	static void saveProperties(String database, String lookAndFeel, String username)
	{
		try 
		{            
			// The file is opened, and so truncated, before any value is set. Every exception here
			// is caught and reported to the user.
			FileOutputStream f_out =
				new FileOutputStream(iniFile);

			// An empty argument keeps the stored value. A missing value falls back to "" for
			// DATABASE and USERNAME and to "SYSTEM" for LOOK_AND_FEEL. A null argument throws, and
			// the catch reports it.
			if (database.length()>0)
				userProperties.put("DATABASE",database);
			else	
				userProperties.put("DATABASE",userProperties.getProperty("DATABASE",""));                                      
			// FILE_VERSION is always overwritten with iniFileVersion.
			userProperties.put("FILE_VERSION",iniFileVersion);
			if (lookAndFeel.length()>0)
				userProperties.put("LOOK_AND_FEEL",lookAndFeel); 
			else
				userProperties.put("LOOK_AND_FEEL",userProperties.getProperty("LOOK_AND_FEEL","SYSTEM")); 
			if (username.length()>0)
				userProperties.put("USERNAME",username);             
			else
				userProperties.put("USERNAME",userProperties.getProperty("USERNAME","")); 
			
			// Write the properties file
			userProperties.store(f_out, "Created psmdebug.ini file");

			f_out.close();
		} 
		catch (Exception e) 
		{
			displayError("Settings could not be saved to " + iniFile, e);
		}
	}

	//Main method
	public static void main(String[] args) 
	{
		// Find psmdebug.ini file in user home directory
		iniFile = new String(System.getProperty("user.home")+
				System.getProperty("file.separator")+"psmdebug.ini");

		// try to read psmdebug.ini file       
		try 
		{
			// open stream for properties file
			FileInputStream f_in =
				new FileInputStream(iniFile);
			userProperties.load(f_in);
			f_in.close();
		} 
		catch (Exception e) 
		{
			// An unreadable file is replaced by one written with defaults, so LOOK_AND_FEEL is
			// normally set before it is read below.
			saveProperties("","","");
		}

		try 
		{       	
			try 
			{
				// A missing LOOK_AND_FEEL throws NullPointerException, and the inner catch falls
				// back to the system look and feel. Any unlisted value, such as SYSTEM, also
				// selects it.
				if (userProperties.getProperty("LOOK_AND_FEEL").equals("WINDOWS"))
					UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");            
				else if (userProperties.getProperty("LOOK_AND_FEEL").equals("MOTIF"))
					UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
				else if (userProperties.getProperty("LOOK_AND_FEEL").equals("METAL"))
					UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
				else UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
			catch (Exception ex)
			{
				// The outer catch covers a failure of this fallback call itself.
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
		}
		catch (Exception exception) 
		{
			exception.getMessage();
			exception.printStackTrace();
		}

		// The look and feel is set before this call, so it applies to the frame created during
		// construction.
		psmdebug = new PSMdebug();                		
	}

	/**
	 * Prints the stack trace, then shows a dialog. A null text is omitted; otherwise a blank line
	 * separates it from the message.
	 */
	static void displayError(String errorText, Exception e)
	{
		e.printStackTrace();
		if (errorText != null)
			errorText = errorText + "\n\n";
		else
			errorText = "";
		JOptionPane.showMessageDialog (null, errorText + 
				"Message: " + e.getMessage(), "SELNERIO PSM Debugger", JOptionPane.ERROR_MESSAGE); 
	}

	/**
	 * The overload is chosen by the argument's static type. This one adds SQLState and ErrorCode
	 * and prints no stack trace.
	 */
	static void displayError(String errorText, SQLException e)
	{
		if (errorText != null)
			errorText = errorText + "\n\n";
		else
			errorText = "";
		JOptionPane.showMessageDialog (null, errorText + 
				"Message: " + e.getMessage() + 
				"\nSQLState: " + e.getSQLState() + 
				"\nErrorCode: " + e.getErrorCode(), "SELNERIO PSM Debugger", JOptionPane.ERROR_MESSAGE); 
	}        

	/**
	 * Writes to the output pane instead of a dialog, with a single newline after the text.
	 */
	static void logException(String errorText, Exception e)
	{
		if (errorText != null)
			errorText = errorText + "\n";		
		else
			errorText = "";
		OutputMessage.Add2(errorText + 
				"Message: " + e.getMessage()); 
	}
	
	static void logSQLException(String errorText, SQLException e)
	{
		if (errorText != null)
			errorText = errorText + "\n";		
		else
			errorText = "";
		OutputMessage.Add2(errorText + 
				"Message: " + e.getMessage() + 
				", SQLState: " + e.getSQLState() + 
				", ErrorCode: " + e.getErrorCode()); 
	}	
}
