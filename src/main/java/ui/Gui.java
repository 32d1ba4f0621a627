/*
 * Launches a chosen program as a student account through runas /netonly, with the account id typed
 * into the window. Paths for four programs load from a text file in the user's home directory, one
 * "Name; path" line each, and can be filled by Browse or by a background directory search. The
 * radio buttons set the shared fields selected (the path field to launch) and edited (the file key
 * to update), which executeBatchCode and the Enter-key dispatcher read. A launch writes a runas
 * command through BatchExecutor and, if starting it did not throw, saves the path and id back to
 * the file and exits.
 */
package ui;

import bp.BatchExecutor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * A java GUI that launches a chosen program under the "student" user
 * through runas.
 */
public class Gui{

	private JFrame frmCofo;
	private JPanel mainPanel;
	private JTextField mySqlLoc;
	private JTextField sqlServerLoc;
	private JTextField visStudLoc;
	private JTextField visioLoc;
	private JRadioButton usingMysql, usingSqlServer, usingVisualStudio, usingVisio;
	/**
	 * The window is built and shown on the event dispatch thread; any exception from construction
	 * is only printed, and no window appears.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					Gui window = new Gui();
					window.frmCofo.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Create the application.
	 */
	public Gui() {
		initialize();
	}
	
	private DefaultListModel output = new DefaultListModel();
	private File defaultFile = new File("C:\\Program Files (x86)");
	/**
	 * Holds five lines in the order MySQL, SQLServer, VisualStudio, Visio, User, each "Name;
	 * value"; initialize reads it, and doProgramSearch and executeBatchCode overwrite it.
	 */
	private File storage = new File(System.getProperty("user.home") + "\\javaBatExecutor.txt");
	/**
	 * Template with every value empty; doProgramSearch replaces it with the found paths before
	 * writing it to storage.
	 */
	private String initialSave = "MySQL; " + "\n" + "SQLServer;" + "\n" + "VisualStudio;" + "\n"
									+ "Visio;" + "\n" + "User;";
	/**
	 * Key of the storage line that a launch updates, also shown on the Run button; it starts at
	 * SQLServer to match the default radio button.
	 */
	private String edited = "SQLServer";
	private JTextField cofoUserId;
	private JButton autoSearch, runButton;
	/**
	 * The path field whose text is launched; initialize points it at sqlServerLoc, and
	 * findSelected changes it.
	 */
	private JTextField selected = null;
	private JLabel errorLbl;

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		
		// Values are placed by line order, not by key, so index 4 is the user id only if the file
		// keeps the five-line order; entries stay null when the file is absent or short, and
		// setText(null) leaves a field empty.
		String[] saves = new String[5];
		
		try {
			Scanner fileScan = new Scanner(storage);
			
			int n = 0;
			while( fileScan.hasNextLine()){
				String line = fileScan.nextLine();
				
				int filePathStart = line.indexOf(";");
				
				if(filePathStart != -1)
					saves[n++] = line.substring(line.length() > filePathStart + 2 ? filePathStart + 2 : filePathStart + 1, line.length());
			}
			
			fileScan.close();

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		frmCofo = new JFrame();
		frmCofo.setTitle("CofO SQL");
		frmCofo.setResizable(false);
		frmCofo.setBounds(100, 100, 351, 380);
		frmCofo.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		ButtonGroup btnGrp = new ButtonGroup();
		
		mainPanel = new JPanel();
		frmCofo.getContentPane().add(mainPanel, BorderLayout.CENTER);
		mainPanel.setLayout(new BorderLayout(0, 0));
		
		JPanel userPanel = new JPanel();
		userPanel.setBorder(new TitledBorder(null, "CofO Student Id", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		userPanel.setPreferredSize(new Dimension(10, 80));
		userPanel.setMinimumSize(new Dimension(10, 40));
		userPanel.setMaximumSize(new Dimension(180, 100));
		mainPanel.add(userPanel, BorderLayout.NORTH);
		// A null layout means every child here must be placed with setBounds.
		userPanel.setLayout(null);
		
		cofoUserId = new JTextField();
		cofoUserId.addKeyListener(new KeyAdapter(){
			@Override
			public void keyReleased(KeyEvent event){
				// Run is enabled only if the text parses as an int whose decimal form is six
				// characters long: "123456" enables it, "012345" becomes 12345 and disables it,
				// "-12345" enables it, and empty or non-numeric text throws and disables it.
				try{runButton.setEnabled(String.valueOf(Integer.parseInt(cofoUserId.getText())).length() == 6);}
				catch(Exception e){
					runButton.setEnabled(false);
				}
			}
		});
		cofoUserId.setBounds(125, 24, 86, 20);
		cofoUserId.setText(saves[4]);
		userPanel.add(cofoUserId);
		cofoUserId.setColumns(10);
		
		runButton = new JButton("Run SQLServer");
		// The start state checks only length, so a saved six-character id that is not a number
		// enables Run until the first key release.
		runButton.setEnabled(cofoUserId.getText().length() == 6);
		runButton.setPreferredSize(new Dimension(150, 23));
		runButton.setMaximumSize(new Dimension(150, 23));
		runButton.setMnemonic(KeyEvent.VK_ENTER);
		runButton.setBounds(76, 46, 185, 23);
		runButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event){
				executeBatchCode();
			}
		});
		userPanel.add(runButton);
		
		errorLbl = new JLabel("");
		errorLbl.setHorizontalAlignment(SwingConstants.CENTER);
		errorLbl.setForeground(Color.RED);
		errorLbl.setBounds(10, 55, 325, 14);
		userPanel.add(errorLbl);
		
		JPanel editorSelect = new JPanel();
		editorSelect.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Program to Run:", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		mainPanel.add(editorSelect, BorderLayout.CENTER);
		
		JPanel urlSetup = new JPanel();
		urlSetup.setPreferredSize(new Dimension(10, 180));
		urlSetup.setBorder(new TitledBorder(null, "File paths", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		mainPanel.add(urlSetup, BorderLayout.SOUTH);
		urlSetup.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		
		JLabel lblMysqlFileLocation = new JLabel("MySQL Location");
		urlSetup.add(lblMysqlFileLocation);
		
		mySqlLoc = new JTextField();
		mySqlLoc.setToolTipText("Test");
		mySqlLoc.setText(saves[0]);
		urlSetup.add(mySqlLoc);
		mySqlLoc.setColumns(10);
		
		JButton btnBrowseMySql = new JButton("Browse");
		btnBrowseMySql.addActionListener(this.new browseFiles(mySqlLoc));
		
		urlSetup.add(btnBrowseMySql);
		
		JButton button = new JButton("?");
		button.setToolTipText("<html>\r\nYou will need to define the file path to the .exe file<br>\r\nin the program you wish to execute.<br>\r\nFor SQL Server it will likely look something like:<br>\r\nC:\\Program Files (x86)\\Microsoft SQL Server\\120\\Tools\\Binn\\ManagementStudio\\Ssms.exe<br>\r\n</html>");
		button.setSelected(true);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setIconTextGap(0);
		button.setFont(new Font("Tahoma", Font.PLAIN, 11));
		button.setPreferredSize(new Dimension(18, 18));
		urlSetup.add(button);
		
		JLabel lblSqlServerLocation = new JLabel("SQL Server Location");
		urlSetup.add(lblSqlServerLocation);
		
		sqlServerLoc = new JTextField();
		sqlServerLoc.setColumns(10);
		sqlServerLoc.setText(saves[1]);
		urlSetup.add(sqlServerLoc);
		
		// Matches the SQL Server radio button selected below, since setSelected does not fire its
		// action listener.
		selected = sqlServerLoc;

		JButton btnBrowseSqlServ = new JButton("Browse");
		btnBrowseSqlServ.addActionListener(this.new browseFiles(sqlServerLoc));
		
		urlSetup.add(btnBrowseSqlServ);
		
		JLabel lblVisualStudioLocation = new JLabel("Visual Studio Location");
		urlSetup.add(lblVisualStudioLocation);
		
		visStudLoc = new JTextField();
		visStudLoc.setColumns(10);
		visStudLoc.setText(saves[2]);
		urlSetup.add(visStudLoc);
		
		JButton btnBrowseVisStud = new JButton("Browse");
		btnBrowseVisStud.addActionListener(this.new browseFiles(visStudLoc));
		urlSetup.add(btnBrowseVisStud);
		
		JLabel lblVisioLocation = new JLabel("Visio Location");
		urlSetup.add(lblVisioLocation);
		
		visioLoc = new JTextField();
		visioLoc.setColumns(10);
		visioLoc.setText(saves[3]);
		urlSetup.add(visioLoc);
		
		JButton btnBrowseVisio = new JButton("Browse");
		btnBrowseVisio.addActionListener(this.new browseFiles(visioLoc));
		urlSetup.add(btnBrowseVisio);
		
		usingMysql = new JRadioButton("Run MySQL");
		usingMysql.setPreferredSize(new Dimension(130, 23));
		usingMysql.addActionListener(this.new findSelected(mySqlLoc, "MySQL"));
		btnGrp.add(usingMysql);
		editorSelect.add(usingMysql);
		
		usingSqlServer = new JRadioButton("Run SQL Server");
		usingSqlServer.addActionListener(this.new findSelected(sqlServerLoc, "SQLServer"));
		// Selecting here fires no ActionEvent, so findSelected does not run; selected and edited
		// are set directly instead.
		usingSqlServer.setSelected(true);
		usingSqlServer.setPreferredSize(new Dimension(130, 23));
		btnGrp.add(usingSqlServer);
		editorSelect.add(usingSqlServer);
		
		usingVisio = new JRadioButton("Run Visio");
		usingVisio.addActionListener(this.new findSelected(visioLoc,"Visio"));
		usingVisio.setPreferredSize(new Dimension(130, 23));
		btnGrp.add(usingVisio);
		editorSelect.add(usingVisio);
		
		usingVisualStudio = new JRadioButton("Run Visual Studio");
		usingVisualStudio.addActionListener(this.new findSelected(visStudLoc, "VisualStudio"));
		
		autoSearch = new JButton("Auto Search");
		autoSearch.setToolTipText("Attempts to locate the executables needed to run each of the above programs.");
		autoSearch.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event){
				doProgramSearch();
			}
		});
		autoSearch.setMargin(new Insets(2, 50, 2, 50));
		urlSetup.add(autoSearch);
		usingVisualStudio.setPreferredSize(new Dimension(150, 23));
		btnGrp.add(usingVisualStudio);
		editorSelect.add(usingVisualStudio);
		
		// Set again for the same reason as selected, because no radio action has run yet.
		edited = "SQLServer";

		// Every key event in the application passes here before its component, so Enter launches
		// from any field, once per press and only while Run is enabled. Returning false lets the key
		// still reach its component.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher(){
			@Override
			public boolean dispatchKeyEvent(KeyEvent e) {
				 if(e.getKeyChar() == '\n' && e.getID() == KeyEvent.KEY_PRESSED && runButton.isEnabled()){
		            	executeBatchCode();
				 }
				return false;
			}
		});
		
		// Without a storage file, the search is started, once the fields it fills exist. It writes
		// the file from its own thread.
		if(!storage.exists()){
			doProgramSearch();
		}
	}
	
	/**
	 * Runs on a new thread so the window stays responsive during the disk walk. Each program is
	 * looked for under Program Files (x86), descending only into top-level folders whose name
	 * contains the given hint. An empty result becomes "Could not locate." both in the field and
	 * in the file, and the file's User line is written with no id.
	 */
	public void doProgramSearch(){
		(new Thread(){
			public void run(){
				try{
					autoSearch.setText("Searching...");
					
					String MySQL = filePathFinder("MySQLWorkbench.exe","C:\\Program Files (x86)\\","MySQL");
					String SQLServer = filePathFinder("Ssms.exe","C:\\Program Files (x86)\\","Microsoft SQL Server");
					String VisualStudio = filePathFinder("devenv.exe","C:\\Program Files (x86)\\","Microsoft Visual Studio");
					String Visio = filePathFinder("VISIO.EXE","C:\\Program Files (x86)\\","Microsoft Office");
					
					initialSave = "MySQL; " + (MySQL.equals("") ? "Could not locate." : MySQL) + "\n" 
							+ "SQLServer; " + (SQLServer.equals("") ? "Could not locate." : SQLServer) + "\n"
							+ "VisualStudio; " + (VisualStudio.equals("") ? "Could not locate." : VisualStudio) + "\n"
							+ "Visio; " + (Visio.equals("") ? "Could not locate." : Visio) + "\n"
							+ "User;";
					
					mySqlLoc.setText((MySQL.equals("") ? "Could not locate." : MySQL));
					mySqlLoc.setToolTipText(mySqlLoc.getText());
					
					sqlServerLoc.setText((SQLServer.equals("") ? "Could not locate." : SQLServer));
					sqlServerLoc.setToolTipText(sqlServerLoc.getText());
					
					visStudLoc.setText((VisualStudio.equals("") ? "Could not locate." : VisualStudio));
					visStudLoc.setToolTipText(visStudLoc.getText());
					
					visioLoc.setText((Visio.equals("") ? "Could not locate." : Visio));
					visioLoc.setToolTipText(visioLoc.getText());
					
					try (FileWriter writer = new FileWriter(storage)) {
						writer.write(initialSave);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					autoSearch.setText("Auto Search");
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * With id 123456 and path C:\X\a.exe, the command is runas /netonly /user:student\123456
	 * "C:\X\a.exe". The path is checked to exist before anything is written or run. Success means
	 * only that starting the batch did not throw. Then the storage line starting with edited gets
	 * the path, the User line gets the id, and the program exits. If the storage file is missing,
	 * the scan throws, the trace is printed and the window stays open.
	 */
	public void executeBatchCode(){
		String command = "runas /netonly /user:student\\" + cofoUserId.getText() + " " + "\"" + selected.getText() + "\"";
		
		File test = new File( selected.getText() ); 
		if( !test.exists() ){
			displayError("<html><b>Invalid file path!</b></html>",3000);
			return;
		}
		
		boolean success = (new BatchExecutor(command)).executeBatch();
		
		if(success){
			try {
				String storageStr = "";
				Scanner fileScan = new Scanner(storage);
				while(fileScan.hasNextLine()){
					String line = fileScan.nextLine();

					// A line is matched by the name at its start, so a path holding a name is kept.
					if(line.startsWith(edited)){
						// Keys absent from the file are not added; only existing lines are
						// rewritten.
						line = edited + "; " + selected.getText();
					}else if(line.startsWith("User")){
						line = "User; " + cofoUserId.getText();
					}
					
					storageStr += line + "\n";
				}
				
				fileScan.close();
				
				try(FileWriter write = new FileWriter(storage)){
					write.write(storageStr);
				}
				
				// Reached only after the file is rewritten, so the saved path and id are in place
				// before the process ends.
				System.exit(0);
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shows the message, then clears it after time milliseconds from its own thread; a second
	 * error shown within that delay is cleared when the first thread wakes.
	 */
	public void displayError(final String error, final long time){
		(new Thread(){
			public void run(){
				try{
					errorLbl.setText(error);
					Thread.sleep(time);
					errorLbl.setText("");
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Incremented for each entry visited and reset to zero whenever any directory's listing loop
	 * finishes, nested ones included, so it is shared across all calls.
	 */
	public static int filesSearched = 0;
	
	/**
	 * Depth-first search that returns the absolute path of the first file whose name equals
	 * fileName exactly, case included, or "" if none is found. Example: for Ssms.exe it enters
	 * "Microsoft SQL Server" because the lowercased name contains the lowercased hint. It then
	 * passes "" as the hint, so every folder below is searched.
	 */
	public String filePathFinder(String fileName, String fileParent, String parentFileNameApprox){
		
		String fileFound = "";
		
		// listFiles returns null when the path is not a readable directory; the method then
		// returns "".
		if(new File(fileParent).listFiles() != null){
			for( File checking : new File(fileParent).listFiles()){
				
				// Stops scanning siblings once a subfolder has returned a path.
				if( !fileFound.equals("") )
					break;
				
				filesSearched++;
				
				if(checking.isDirectory()){
					// Only descend into directories matching the approximate name; below that, search everything
					if ( parentFileNameApprox != "" && checking.getName().toLowerCase().contains(parentFileNameApprox.toLowerCase()) ){
						fileFound = filePathFinder(fileName, checking.getAbsolutePath(), "");
					}else if ( parentFileNameApprox == "" ){
						fileFound = filePathFinder(fileName, checking.getAbsolutePath(), "");
					}
				}else{
					if( checking.getName().equals(fileName) ){
						return checking.getAbsolutePath();
					}
				}
			}
			
			filesSearched = 0;
		}
		
		return fileFound;
	}
	
	/**
	 * Opens a file chooser at Program Files (x86) and writes the chosen file's absolute path into
	 * the field it was built with; cancelling leaves the field unchanged.
	 */
	class browseFiles implements ActionListener{

		JTextField field;
		
		public browseFiles(JTextField field){
			this.field = field;
		}
		
		public void actionPerformed(ActionEvent event) {
			JFileChooser browser = new JFileChooser(defaultFile);
			int returnVal = browser.showOpenDialog(frmCofo);
			   
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				String  filePath = browser.getSelectedFile().getAbsolutePath();
				field.setText(filePath);
			}
		}
	}
	
	/**
	 * Binds one radio button to a path field and storage key; the field initializers are always
	 * overwritten by the constructor.
	 */
	class findSelected implements ActionListener{
		JTextField txtField = sqlServerLoc;
		String edit = Gui.this.edited;
		
		public findSelected(JTextField field, String pEdit){
			txtField = field;
			edit = pEdit;
		}
		
		public void actionPerformed(ActionEvent event){
			Gui.this.selected = txtField;
			Gui.this.edited = edit;
			// Button text comes from the key, so Visual Studio shows "Run VisualStudio".
			runButton.setText("Run " + edited);
		}
	}
}
