package com.selnevik.egoTimer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.selnevik.egoTimer.Helpers.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;

public class DbBackupHelper {
	AppController dateFormatter;
	
	EgoTimerDatabase dbHelper;
	
	Context context;
	
	/**
	 * The helper is opened at once and stays open, because getDatabasePath and insertBackup are
	 * called on it later.
	 */
	public DbBackupHelper(Context _con) {
		context = _con;
		dateFormatter = new AppController(_con);
		
		dbHelper = new EgoTimerDatabase(_con);
		dbHelper.open();
		
	}
	
/**
 * Overwrites the live database with the bytes of _pathToDbFile. It returns silently when the
 * helper gives no path or no live file exists there. Any failure while copying is rethrown as an
 * IOException.
 */
public void restoreDatabase(Context _con, File _pathToDbFile) throws IOException {

	dbHelper.open();
	
	
	String filePath = dbHelper.getDatabasePath();

	if (!CommonUtils.isNotEmpty(filePath)) {
		CommonUtils.logDebug("DB filePath IS NULL");
		return;
	}
	
	CommonUtils.logDebug("DB PATH: " + filePath);
	

	File myDbFile = new File(filePath);
	File tempDbFile = _pathToDbFile;
	
	if (myDbFile.exists()) {
		// The helper is closed before the file is replaced, and the finally block swaps in a new
		// open helper, so no old connection keeps working on the replaced file.
		dbHelper.close();

		
		FileChannel src = null;
		
		FileChannel dst = null;
				
		try {
			
			src = new FileInputStream(tempDbFile).getChannel();
			// Opening a FileOutputStream truncates the live file, so a shorter backup leaves none
			// of the old bytes at its end.
			dst = new FileOutputStream(myDbFile).getChannel();
			src.transferTo(0, src.size(), dst);
			
			// The restored database is opened by name through the context, and its user_version is
			// set to 3 before the helper below reopens it.
			SQLiteDatabase db = _con.openOrCreateDatabase("data", Context.MODE_PRIVATE, null);
			db.execSQL("PRAGMA user_version = 3");
			db.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
			
		} finally {

			if (src != null)
				src.close();
			if (dst != null)
				dst.close();

			dbHelper = new EgoTimerDatabase(context);
			dbHelper.open();
		}
		
		
	} else {
		CommonUtils.logDebug("myDbFile does not exist ");
	}
	
}
	

/**
 * Copies file from source to target.
 * 
 * @param src
 *            source file
 * @param dst
 *            target file
 * @throws IOException
 */
public void copyFile(File src, File dst) throws IOException {
	// dst is truncated or created by its FileOutputStream before anything is copied into it.
	FileChannel inChannel = new FileInputStream(src).getChannel();
	FileChannel outChannel = new FileOutputStream(dst).getChannel();
	try {
		inChannel.transferTo(0, inChannel.size(), outChannel);
	} catch (Exception e) {
		e.printStackTrace();
		throw new IOException(e);
	} finally {
		if (inChannel != null)
			inChannel.close();
		if (outChannel != null)
			outChannel.close();
	}
}


/**
 * Copies the "data" file into _out in 1024-byte chunks. It closes both streams in finally, so the
 * caller cannot write to _out afterwards.
 */
public void writeDatabaseTo(OutputStream _out) throws IOException {
	
    File dbFile = context.getDatabasePath("data");
    InputStream input = new FileInputStream(dbFile);
    try {
        byte[] buffer = new byte[1024];
        int byteCount;
        while ((byteCount = input.read(buffer)) != -1) {
            _out.write(buffer, 0, byteCount);
        }
    } catch (Exception e) {
    	e.printStackTrace();
    	throw new IOException(e);
    } finally {
        input.close();
	    if (_out != null) {
	    	_out.close();
	    }
    }
}

/**
 * Returns false on an empty path, a missing live file, a stream without the SQLite header, a
 * failed delete or an exception while copying. It returns true only after the whole stream has
 * been written. IOExceptions raised before the copy propagate instead.
 */
public boolean restoreDatabaseFromStream(Context _con, InputStream _in) throws IOException {
	
	File myDbFile;
	String filePath;
	dbHelper.open();
	
	
	filePath = dbHelper.getDatabasePath();

	if (!CommonUtils.isNotEmpty(filePath)) {
		return false;
	}
	myDbFile = new File(filePath);
	
	if (!myDbFile.exists()) {
		CommonUtils.logDebug("myDbFile does not exist ");
		return false;
	}
	
	CommonUtils.logDebug("DB FILE PATH: " + filePath);
	CommonUtils.logDebug("file_size: " + String.valueOf(myDbFile.length() / 1024));
	
	byte[] buffer = new byte[1024]; // 1024 byte buffer
	int length = 0;
	int count;
	// read may return fewer bytes than asked for. For example, reads of 4 and then 1020 bytes
	// leave length at 1024. The loop stops once at least 6 bytes are present or the stream ends.
	while (length < 6 && (count = _in.read(buffer, length, buffer.length - length)) > 0) {
		length += count;
	}
	// the SQLite file header must be present before the live file is touched
	if (length < 6 || buffer[0] != 'S' || buffer[1] != 'Q' || buffer[2] != 'L' ||
			buffer[3] != 'i' || buffer[4] != 't' || buffer[5] != 'e') {
		_in.close();
		return false;
	}

// The live file is deleted only after the stream has passed the header test.
boolean isDeleted = myDbFile.delete();
if (!isDeleted) {
	CommonUtils.logDebug("zzz FILE IS NOT DELETED");
	return false;
} else {
	CommonUtils.logDebug("zzz FILE IS DELETED");
}

dbHelper.close();

	// This recreates the file at the same path that was just deleted.
	OutputStream myOutput = new FileOutputStream(myDbFile);
	
	try {
		// buffer and length hold the header bytes read before the delete.

		  // only accept data that starts with the SQLite file header
		  if (length > 0 && buffer[0] == 'S' && buffer[1] == 'Q' && buffer[2] == 'L' && 
				  buffer[3] == 'i' && buffer[4] == 't' && buffer[5] == 'e') {
			  
				// buffer can hold up to 1024 bytes already taken from the stream, not just the 6
				// header bytes, so all of them are written before the loop continues.
				myOutput.write(buffer, 0, length);
				
		        while (true) {
		        	
		        	CommonUtils.logDebug("WRITE 1024 bytes");
		        	// A return of -1 at end of stream, or of 0, ends the copy.
		        	length = _in.read(buffer);
		        	if (length <= 0) {
		        		break;
		        	}
		            myOutput.write(buffer, 0, length);
		        }
			  
			SQLiteDatabase db = _con.openOrCreateDatabase("data", Context.MODE_PRIVATE, null);
			db.execSQL("PRAGMA user_version = 3");
			db.close();
			} else {
			  return false;
			}
			
	} catch (Exception e) {
		e.printStackTrace();
		return false;
	} finally {
		// This also runs for the false returns inside try. It reopens the helper whether or not
		// the copy succeeded.
		if (_in != null) {
		_in.close();
		}
        myOutput.close();
        
        myDbFile = new File(filePath);
        
    	CommonUtils.logDebug("DB FILE PATH AFTER COPY: " + filePath);
    	CommonUtils.logDebug("file_size AFTER COPY: " + String.valueOf(myDbFile.length() / 1024));
        
        dbHelper = new EgoTimerDatabase(context);
    	dbHelper.open();
	}
	// Reached only when the copy finished without an exception.
	return true;
}
	
/**
 * Returns File.delete's result, which is false when the file does not exist.
 */
public boolean deleteFile(String _pathToDbFile) {
	boolean isDeleted = false;
	File fi = new File(_pathToDbFile);
	isDeleted = fi.delete();
	return isDeleted;
}
	

public boolean createBackup(boolean _bIsAutoBackup) {
    File currentDB = context.getDatabasePath("data");
    // The external app folder is tried first. If it cannot be created, the internal files folder
    // is used instead.
    File backupDir = new File(context.getExternalFilesDir(null), "/isoTimer/Backups/");
    if (!backupDir.exists()) {
    	backupDir.mkdirs();
    }
    if (!backupDir.exists()) {
        backupDir = new File(context.getFilesDir(), "/isoTimer/Backups/");
    }
    if (!backupDir.exists()) {
    	backupDir.mkdirs();
    }
    

    String sStartsWith = "isoTimer_Backup_";
    if (_bIsAutoBackup) {
        sStartsWith = "isoTimer_AutoBackup_";
    } 
    
    // The name is the prefix plus another underscore, giving two in a row. Then come the
    // four-digit year, an underscore, the month name from AppController directly followed by the
    // two-digit day, an underscore, and the time as HH_mm_ss.
    String sDateTime = sStartsWith + "_";
	sDateTime += CommonUtils.currentDateFormatted("yyyy", false);
	sDateTime += "_";
	sDateTime += dateFormatter.getMonthName(CommonUtils.getCalendarField(Calendar.MONTH, false), false);
	sDateTime += CommonUtils.currentDateFormatted("dd", false);
	sDateTime += "_";
	
	sDateTime += CommonUtils.currentDateFormatted("HH_mm_ss", false);

    File backupFile = new File(backupDir, sDateTime);
    try {
    	// If the file already exists, createNewFile just returns false, and copyFile then
    	// truncates and overwrites it.
    	backupFile.createNewFile();
        copyFile(currentDB, backupFile);
        
        
        
        // The backup is recorded only after the copy has finished. Only IOException is caught
        // here.
        dbHelper.insertBackup(sDateTime, backupFile.getAbsolutePath());
        
        return true;
    } catch (IOException e) {
        e.printStackTrace();
        return false;
    }
}

}
