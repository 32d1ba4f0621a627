/*
 * Tests the Swing window by starting it through Gui.main with user.home pointed into a fresh
 * temporary directory, then finding its components by type and text in the frame's component tree.
 * Before start, helpers write the storage file as five "Key; value" lines. UI actions run on the
 * event dispatch thread through onEdt or invokeLater, and await polls for effects that arrive
 * later. Two tests call filePathFinder on a Gui built on the event thread, without opening main's
 * window.
 */
package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the real window as Gui.main opens it. The program joins its file names to user.home with a
 * backslash, so with user.home at "dir/my home" its files are "dir/my home\javaBatExecutor.txt" and
 * "dir/my home\cofosql.bat". The space is common in a Windows home.
 */
class GuiTest {

	/**
	 * JUnit makes a new directory for each test, so no storage or batch file carries over between
	 * tests.
	 */
	@TempDir
	Path dir;
	private String home;
	private JFrame frame;

	@BeforeEach
	void pointHomeAtTempDir() {
		// Only dir exists, not "my home", so where a backslash is not a path separator each joined
		// name is a single file directly inside dir.
		home = dir.resolve("my home").toString();
		// Set before start, because the program reads user.home when it builds its file paths.
		System.setProperty("user.home", home);
	}

	@AfterEach
	void closeWindow() throws Exception {
		// frame stays null in the tests that never call start. invokeAndWait lets disposal finish
		// before the next test looks for a new window.
		if (frame != null)
			SwingUtilities.invokeAndWait(frame::dispose);
	}

	private Path storage() {
		return Path.of(home + "\\javaBatExecutor.txt");
	}

	private void save(String mySql, String sqlServer, String user) throws Exception {
		// The file has no trailing newline. The Visual Studio and Visio paths are always "vs" and
		// "visio".
		Files.writeString(storage(), "MySQL; " + mySql + "\nSQLServer; " + sqlServer
				+ "\nVisualStudio; vs\nVisio; visio\nUser; " + user);
	}

	private static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (Exception e) {
			// A file that does not exist yet reads as empty, so await keeps polling instead of
			// failing.
			return "";
		}
	}

	/**
	 * The one-element arrays carry the result and the exception out of the lambda. Any Exception
	 * from the job is caught on the event thread and rethrown here as it is.
	 */
	private static <T> T onEdt(Callable<T> job) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = job.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/**
	 * 200 tries with 50 ms between them give about ten seconds before the test fails.
	 */
	private static void await(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			if (done.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	/** Starts the program as its main does and keeps the window it opens in frame. */
	private void start() throws Exception {
		// This snapshot keeps frames from earlier tests from matching; the filter also requires
		// the frame to be showing.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		Gui.main(new String[0]);
		// The predicate assigns frame as a side effect, so once await returns the new window is
		// already stored.
		await("the window", () -> (frame = (JFrame) Arrays.stream(Frame.getFrames())
				.filter(f -> !before.contains(f) && f.isShowing() && f.getTitle().equals("CofO SQL"))
				.findFirst().orElse(null)) != null);
	}

	/**
	 * The search is depth-first in child order, so list indexes follow the order the layout adds
	 * components.
	 */
	private static <T extends Component> List<T> all(Container in, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : in.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	/** 0 is the student id, then the MySQL, SQL Server, Visual Studio and Visio paths. */
	private JTextField field(int index) {
		return all(frame.getContentPane(), JTextField.class).get(index);
	}

	private <T extends AbstractButton> T button(Class<T> type, String text) {
		// Returns null when no button has the text; the search test uses this to wait for Auto
		// Search to be findable again.
		return all(frame.getContentPane(), type).stream().filter(b -> b.getText().equals(text)).findFirst().orElse(null);
	}

	private JButton run() {
		// The label changes with the chosen program, so only the "Run " prefix is matched.
		return all(frame.getContentPane(), JButton.class).stream().filter(b -> b.getText().startsWith("Run ")).findFirst().get();
	}

	@Test
	void startShowsSavedPathsAndId() throws Exception {
		save("/my/sql", "/sql/server", "123456");
		start();
		assertEquals("/my/sql", field(1).getText());
		assertEquals("/sql/server", field(2).getText());
		assertEquals("vs", field(3).getText());
		assertEquals("visio", field(4).getText());
		assertEquals("123456", field(0).getText());
		// Run is enabled because the saved id has six digits.
		assertTrue(run().isEnabled());
	}

	@Test
	void firstStartSearchesAndWritesStorage() throws Exception {
		start();
		// Waiting for the trailing "User;" means the search has written the whole file, here with
		// an empty user.
		await("the storage file", () -> read(storage()).endsWith("User;"));
		String[] lines = read(storage()).split("\n");
		assertEquals(5, lines.length);
		String[] names = { "MySQL; ", "SQLServer; ", "VisualStudio; ", "Visio; " };
		for (int i = 0; i < 4; i++)
			assertEquals(names[i] + field(i + 1).getText(), lines[i]);
		assertEquals("User;", lines[4]);
	}

	@Test
	void autoSearchFillsFieldsAndRewritesStorage() throws Exception {
		// The search is given a MySQL Workbench file to find and nothing for the other three
		// programs.
		File root = new File("C:\\Program Files (x86)\\");
		File workbench = new File(root, "MySQL Workbench/bin/MySQLWorkbench.exe");
		workbench.getParentFile().mkdirs();
		workbench.createNewFile();
		save("old", "old", "123456");
		start();
		onEdt(() -> { button(JButton.class, "Auto Search").doClick(); return null; });
		await("the search", () -> field(1).getText().equals(workbench.getAbsolutePath())
				&& button(JButton.class, "Auto Search") != null);
		assertEquals(workbench.getAbsolutePath(), field(1).getToolTipText());
		assertEquals("Could not locate.", field(2).getText());
		assertEquals("Could not locate.", field(4).getToolTipText());
		// The saved user 123456 is not in the rewritten file; its User line is empty.
		assertEquals("MySQL; " + workbench.getAbsolutePath() + "\nSQLServer; Could not locate.\nVisualStudio; "
				+ "Could not locate.\nVisio; Could not locate.\nUser;", read(storage()));
	}

	/**
	 * Only a showing window other than the main frame that holds a JFileChooser counts as the open
	 * dialog.
	 */
	private JFileChooser chooser() {
		for (Window w : Window.getWindows())
			if (w.isShowing() && w != frame && !all(w, JFileChooser.class).isEmpty())
				return all(w, JFileChooser.class).get(0);
		return null;
	}

	@Test
	void browsePutsChosenFileInItsFieldAndCancelKeepsIt() throws Exception {
		save("/my/sql", "/sql/server", "123456");
		start();
		File chosen = Files.createFile(dir.resolve("Ssms.exe")).toFile();
		// The dialog blocks until it is closed, so the click is queued with invokeLater. skip(1)
		// picks the second Browse button, which fills field 2.
		SwingUtilities.invokeLater(() -> all(frame.getContentPane(), JButton.class).stream()
				.filter(b -> b.getText().equals("Browse")).skip(1).findFirst().get().doClick());
		await("the file dialog", () -> chooser() != null);
		onEdt(() -> { chooser().setSelectedFile(chosen); chooser().approveSelection(); return null; });
		await("the chosen path", () -> field(2).getText().equals(chosen.getAbsolutePath()));
		assertEquals("/my/sql", field(1).getText());

		// The first Browse button belongs to field 1; cancelling must leave its text as it was.
		SwingUtilities.invokeLater(() -> button(JButton.class, "Browse").doClick());
		await("the file dialog", () -> chooser() != null);
		onEdt(() -> { chooser().setSelectedFile(chosen); chooser().cancelSelection(); return null; });
		await("the dialog to close", () -> chooser() == null);
		assertEquals("/my/sql", onEdt(() -> field(1).getText()));
	}

	@Test
	void programChoiceSetsRunLabel() throws Exception {
		save("/my/sql", "/sql/server", "123456");
		start();
		// With the saved file, SQL Server is selected at start, and the Run label drops the space
		// ("Run SQLServer").
		assertTrue(button(JRadioButton.class, "Run SQL Server").isSelected());
		assertEquals("Run SQLServer", run().getText());
		String[][] choices = { { "Run MySQL", "Run MySQL" }, { "Run Visio", "Run Visio" },
				{ "Run Visual Studio", "Run VisualStudio" }, { "Run SQL Server", "Run SQLServer" } };
		for (String[] choice : choices) {
			onEdt(() -> { button(JRadioButton.class, choice[0]).doClick(); return null; });
			assertEquals(choice[1], run().getText());
		}
	}

	@Test
	void studentIdEnablesRunOnlyForSixDigitInt() throws Exception {
		save("/my/sql", "/sql/server", "");
		start();
		assertFalse(run().isEnabled());
		for (String id : new String[] { "123456", "12345", "abc" }) {
			boolean enabled = onEdt(() -> {
				JTextField idField = field(0);
				idField.setText(id);
				// A key release is sent after setText so the id check runs as it would when
				// typing.
				idField.dispatchEvent(new KeyEvent(idField, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
						KeyEvent.VK_C, 'c'));
				return run().isEnabled();
			});
			// Only "123456" enables Run: "12345" has five digits and "abc" is not a number.
			assertEquals(id.equals("123456"), enabled, id);
		}
	}

	@Test
	void launchStartsProgramThroughStandInsAndSaves() throws Exception {
		Path mark = dir.resolve("mark");
		// The non-ASCII folder name puts an accented character in the launched path. The script
		// creates mark, so the test can see the program ran.
		Path program = Files.createDirectories(dir.resolve("Sé")).resolve("app");
		Files.writeString(program, "#!/bin/sh\ntouch '" + mark + "'\n");
		program.toFile().setExecutable(true);
		// The saved id 111111 is replaced in the field by 123456, which the storage file must then
		// record.
		save("/my/sql", "/sql/server", "111111");
		start();
		onEdt(() -> {
			field(1).setText(program.toString());
			field(0).setText("123456");
			button(JRadioButton.class, "Run MySQL").doClick();
			return null;
		});
		// checkPermission allows everything, while checkExit turns System.exit into a
		// SecurityException that the click on the event thread catches.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		boolean exited;
		try {
			exited = onEdt(() -> {
				try {
					run().doClick();
					return false;
				} catch (SecurityException e) {
					return true;
				}
			});
		} finally {
			// Removed in finally so that later tests can exit normally.
			System.setSecurityManager(null);
		}
		assertTrue(exited);
		// The batch file holds a runas command for student\123456 with the quoted program path.
		// Unlike save, the stored file ends in a newline.
		assertEquals("runas /netonly /user:student\\123456 \"" + program + "\"",
				new String(Files.readAllBytes(Path.of(home + "\\cofosql.bat"))));
		assertEquals("MySQL; " + program + "\nSQLServer; /sql/server\nVisualStudio; vs\nVisio; visio\nUser; 123456\n",
				Files.readString(storage()));
		// The program is started outside the click, so its mark file may appear later.
		await("the program to run", () -> Files.exists(mark));
	}

	@Test
	void launchRefusesMissingPath() throws Exception {
		// SQL Server is the default choice, so Run uses the missing path.
		save("/my/sql", dir.resolve("missing").toString(), "123456");
		start();
		onEdt(() -> { run().doClick(); return null; });
		await("the error", () -> all(frame.getContentPane(), JLabel.class).stream()
				.anyMatch(l -> l.getText().contains("Invalid file path!")));
		// The refused launch writes no batch file.
		assertFalse(Files.exists(Path.of(home + "\\cofosql.bat")));
	}

	@Test
	void searchHintFiltersTheFirstLevelOnly() throws Exception {
		save("", "", "");
		// The Gui is built on the event thread, but filePathFinder is called from the test thread.
		Gui gui = onEdt(Gui::new);
		Path wanted = Files.createDirectories(dir.resolve("MySQL Server/bin")).resolve("MySQLWorkbench.exe");
		Files.createFile(wanted);
		Files.createFile(Files.createDirectories(dir.resolve("Tools/MySQL")).resolve("MySQLWorkbench.exe"));
		// The hint "mysql" matches "MySQL Server" at the first level regardless of case. "Tools"
		// does not match, so the copy inside Tools/MySQL is never reached.
		assertEquals(wanted.toString(), gui.filePathFinder("MySQLWorkbench.exe", dir.toString(), "mysql"));
	}

	@Test
	void searchMatchesTheNameExactlyOrGivesEmpty() throws Exception {
		save("", "", "");
		Gui gui = onEdt(Gui::new);
		Files.createFile(Files.createDirectories(dir.resolve("MySQL")).resolve("mysqlworkbench.exe"));
		// A file named only differently in case is not returned, and a root that does not exist
		// gives "".
		assertEquals("", gui.filePathFinder("MySQLWorkbench.exe", dir.toString(), "MySQL"));
		assertEquals("", gui.filePathFinder("MySQLWorkbench.exe", dir.resolve("none").toString(), "MySQL"));
	}
}
