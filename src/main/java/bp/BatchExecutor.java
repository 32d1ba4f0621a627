package bp;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * This class creates a .bat file, writes the code provided in the constructor,
 * and executes that code.
 *
 */
public class BatchExecutor {

	private File bat;
		
	/**
	 * Constructor which will create a .bat file in the user directory and write the file
	 * with the provided code.
	 * 
	 * @param source the batch code
	 */
	public BatchExecutor(String source){
		// The script always lives at this one path in the home directory, so every instance
		// overwrites the same file, and executeBatch runs it from the same path.
		String path = System.getProperty("user.home") + "\\cofosql.bat";
		bat = new File(path);
		modifyBatch(source);
	}
	/**
	 * Take some input string and write it to the .bat file
	 * 
	 * @param source your new batch code
	 */
	public void modifyBatch(String source){
		try(FileOutputStream fos = new FileOutputStream(bat);
			DataOutputStream dos = new DataOutputStream(fos)){
			// The code is written as typed, in the platform's encoding.
			dos.write(source.getBytes());
		} catch (IOException e){
			// Thrown, so that no caller goes on to run what the file held before.
			throw new UncheckedIOException(e);
		}
	}
	/**
	 * Run the batch file!
	 * 
	 * @return whether or not the batch executed in some fashion.  Does not mean that
	 * the batch executed correctly.
	 */
	public boolean executeBatch(){
		try {	
			// The path goes as one argument, so a space in it stays. start takes a first argument in
			// quotes as the window title, so an empty title comes before it.
			Runtime.getRuntime().exec(new String[]{"cmd", "/c", "start", "\"\"", bat.getPath()});
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
