/*
 * Writes text lines to a numbered file in an app folder on external storage. Construction picks
 * the name head__N from the files already there and creates the folder if needed. It then opens
 * either a buffered text stream or a zip stream holding one text entry. writeln appends lines
 * ending in CRLF and flushes each one. A zip is written under a temporary .stop.writing name and
 * renamed to .zip only by close, so close must be called to finish it.
 */
package eu.taldenex.androidfragments.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Handle writing text information to external storage.
 *
 */
public class TextFileToWrite{
	
	private OutputStream outStream;
	private File fd;
	private String dir;
	private String workingFileName;
	
	/**
	 * Get file head name and file name open mode (should we over write file?) by calling WriteSettingsActivity.
	 * @param ctx
	 * @throws Exception
	 */
	public TextFileToWrite(Context ctx, String appDirectory) throws Exception{
		//read file settings chosen by user
		String headFilename = WriteSettingsActivity.getFilePrefix(ctx);
		final String postfix = WriteSettingsActivity.isZipFile(ctx) ? "zip" : "txt";
		boolean overwriteFile = WriteSettingsActivity.overwriteFile(ctx);
		init(appDirectory, headFilename, postfix, overwriteFile);
	}
	
	/**
	 * 
	 * @param appDirectory
	 * @param headFilename
	 * @param postfix
	 * @param overwriteFile
	 * @throws Exception
	 */
	public TextFileToWrite(String appDirectory, String headFilename, String postfix, boolean overwriteFile) throws Exception{
		init(appDirectory, headFilename, postfix, overwriteFile);
	}

	/**
	 * 
	 * @param appDirectory
	 * @return storage file name of specific app (not null).
	 */
	private static String getStorageDirectory(String appDirectory) {
		return Environment.getExternalStorageDirectory().toString() + "/" + appDirectory;
	}
	
	private String getNextDirFileNoSuffix(String dir, final String headFilename, boolean removeLast) {
		File f = new File(dir, "");
		String [] filesList = f.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (filename.startsWith(headFilename) && (filename.endsWith("txt") || filename.endsWith("zip")) ) {
					return true;
				}
				return false;
			}
		});
		// Group 1 captures the number after the double underscore. With data__1.txt and
		// data__3.zip present the maximum is 3, which gives data__4 for a new file or data__3 when
		// overwriting. With no matching files it gives data__1, or data__0 when overwriting.
		String prex = headFilename + "__([0-9]*).(txt|zip)";
		Pattern p = Pattern.compile(prex);
		Matcher m;

		int num = 0;
		int max_num = 0;
		String str;
		if ( filesList != null) {
			for ( int i = 0; i < filesList.length; i++) {
				m = p.matcher(filesList[i]);
				if (m.find() == true) {
					str = m.group(1);
					num = Integer.valueOf(str);
					if (num > max_num) {
						max_num = num;
					}
				}
			}
		}
		// Overwriting reuses the highest number, and the new FileOutputStream then truncates any
		// file of that exact name.
		if (removeLast == false) {
			max_num++;
		}
		return headFilename + "__" + max_num;
	}
	
	private OutputStream getFileStream(String dir, String filename, String postfix) throws Exception {
		OutputStream out;
		
		File d = new File(dir);
		if ( d.exists() == false) {
			// If the folder cannot be created, construction stops with an exception.
			if (d.mkdirs() == false) {
				throw new Exception("Cant create directory " + dir);
			}
		}

		if (postfix.equalsIgnoreCase("txt")){
			fd = new File(dir, filename + ".txt");
			out = new BufferedOutputStream(new FileOutputStream(fd));
		} else {
			//zip file
			fd = new File(dir, filename + ".zip" + ".stop.writing");
			// The temporary suffix marks the archive as incomplete until close renames it. The
			// single entry inside is filename.txt, e.g. data__4.txt inside data__4.zip.
			OutputStream fos = new FileOutputStream(fd);
			out = new ZipOutputStream(new BufferedOutputStream(fos));
			ZipEntry entry = new ZipEntry(filename + ".txt");
			((ZipOutputStream)out).putNextEntry(entry);
		}
		return out;
	}

	private void init(String appDirectory, final String headFilename, String postfix, boolean overwriteFile)  throws Exception{
		dir = getStorageDirectory(appDirectory);
		workingFileName = getNextDirFileNoSuffix(dir, headFilename, overwriteFile);
		outStream = getFileStream(dir, workingFileName, postfix);
	}

	/**
	 * 
	 * @param txt
	 * @throws IOException
	 */
	public void writeln(String txt) throws IOException {
		write(txt + "\r\n");
	}
	
	private void write(String txt) throws IOException {
		try {
			// getBytes uses the platform default charset. Flushing after each write pushes data
			// toward the file as it arrives. On failure the stream is closed before the exception
			// is rethrown.
			outStream.write(txt.getBytes());
			outStream.flush();
		} catch (IOException e) {
			close();
			throw e;
		}
	}
	
	/**
	 * 
	 * @return is current file in ZIP format.
	 */
	public boolean isZip() {
		// This is an exact class check, true only for the zip stream opened in getFileStream.
		return outStream.getClass() == ZipOutputStream.class;
	}
	
	/**
	 * 
	 * @return (not null) working file name.
	 */
	public String getWorkingFileName() {
		return workingFileName;
	}
	
	/**
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		try {
			// Flush errors are only printed, so closing still goes ahead.
			outStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (isZip()) {
			((ZipOutputStream)outStream).closeEntry();
			outStream.close();	
			// After the rename, fd points at the .zip name, so getAbsolutePath and getFd report
			// the finished file.
			File file2rename = new File(dir, workingFileName + ".zip");
			fd.renameTo(file2rename);
			fd = file2rename;
		} else {
			outStream.close();
		}
	}
	
	/**
	 * 
	 * @return (not null) absolute path of current file.
	 */
	public String getAbsolutePath() {
		return fd.getAbsolutePath();
	}

	public File getFd() {
		return fd;
	}

	
}
