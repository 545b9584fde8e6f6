/*
 * Static helpers that create, test, rename, move and delete files and folders on the local file
 * system, addressed by path strings. Each public method rejects null or empty paths, catches any
 * exception, logs its outcome through BALog and returns a Boolean that is true only when the
 * operation took effect. No state is kept between calls. Moves copy first and delete second: the
 * private recursive copier writes the whole tree to the target, then RemoveFile deletes the
 * source, through FileUtils.delete when it is a folder.
 */
package com.britedor.baseapplet.connection.ftp;

import com.britedor.utils.BALog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileOperation 
{
	/**
	 * A regular file is removed with File.delete. Any other path goes to FileUtils.delete, and
	 * that includes a path that does not exist. For a missing path that ends in File.delete, which
	 * returns false.
	 */
	public static Boolean RemoveFile(String in_filePath)
	{
		Boolean status = false;

		try
		{
			if( in_filePath != null )
			{
				if( !in_filePath.equals( "" ) )
				{
					File path = new File(in_filePath);
					if(path.isFile())
					{
						BALog.WriteToLog("[FileOperation] RemoveFile - Path: " + in_filePath + " successfully found");
						if(path.delete())
						{
							status = true;
							BALog.WriteToLog("[FileOperation] RemoveFile - File on Path: " + in_filePath + " successfully removed");
						}
						else
						{
							status = false;
							BALog.WriteToLog("[FileOperation] RemoveFile - File on Path: " + in_filePath + " NOT removed");
						}
					}
					else
					{
						// FileUtils.delete removes children depth-first and then deletes the
						// folder only if it is empty afterwards. If any child survives, the result
						// is false and the deleted children stay gone.
						BALog.WriteToLog("[FileOperation] RemoveFile - Path: " + in_filePath + " is a folder...deleting");
						status = FileUtils.delete(path);
					}
				}
				else
					BALog.WriteToLog("[FileOperation] RemoveFile - Empty Path");
			}
			else
				BALog.WriteToLog("[FileOperation] RemoveFile - Null Path");
		}
		catch(Exception ex)
		{
			status = false;
			BALog.WriteToLog("[FileOperation] RemoveFile - Exception: " + ex.getMessage());
		}

		return status;
	}

	/**
	 * File.renameTo reports failure only by returning false, with no reason given, so the log
	 * cannot tell why a rename did not happen.
	 */
	public static Boolean RenameFile(String in_filePath, String in_newFilePath)
	{
		Boolean status = false;

		try
		{
			if( in_filePath != null && in_newFilePath != null )
			{
				if( !in_filePath.equals( "" ) && !in_newFilePath.equals( "" ) )
				{				
					BALog.WriteToLog("[FileOperation] RenameFile - Path and new path exists...");
					File path = new File(in_filePath);
					File newPath = new File(in_newFilePath);
					
					if(path.renameTo(newPath))
					{
						status = true;
						BALog.WriteToLog("[FileOperation] RenameFile - File on Path: " + in_filePath + " renamed successfully to: " + in_newFilePath);
					}
					else
					{
						status = false;
						BALog.WriteToLog("[FileOperation] RenameFile - File on Path: " + in_filePath + " NOT renamed to: " + in_newFilePath);
					}
				}
				else
					BALog.WriteToLog("[FileOperation] RenameFile - Path or new path empty - Path:" + in_filePath + " newpath: " + in_newFilePath);			
			}
			else
				BALog.WriteToLog("[FileOperation] RenameFile - Path or new path null - Path:" + in_filePath + " newpath: " + in_newFilePath);
		}
		catch(Exception ex)
		{
			status = false;
			BALog.WriteToLog("[FileOperation] RenameFile - Exception: " + ex.getMessage());
		}

		return status;
	}

	/**
	 * exists() is true for both files and folders, so this answers "is anything there". A found
	 * path is not logged.
	 */
	public static Boolean FileExists(String in_filePath)
	{
		Boolean status = false;

		try
		{
			if( in_filePath != null )
			{
				if( !in_filePath.equals( "" ) )
				{
					File path = new File(in_filePath);
					if(path.exists())
						status = true;
				}
				else
					BALog.WriteToLog("[FileOperation] FileExists - Path empty - Path empty");
			}
			else
				BALog.WriteToLog("[FileOperation] FileExists - Path or new path null");
		}
		catch(Exception ex)
		{
			status = false;
			BALog.WriteToLog("[FileOperation] FileExists - Exception: " + ex.getMessage());
		}

		return status;
	}

	/**
	 * mkdir creates only the last path element, so "a/b" fails when "a" is missing. If anything
	 * already exists at the path, status stays false, so a false result does not by itself mean
	 * the folder is absent.
	 */
	public static Boolean NewFolder(String in_filePath)
	{
		Boolean status = false;

		try
		{
			if( in_filePath != null )
			{
				if( !in_filePath.equals( "" ) )
				{
					File path = new File(in_filePath);
					if(path.exists() == false)
					{
						if(path.mkdir())
						{
							status = true;
							BALog.WriteToLog("[FileOperation] NewFolder - Folder: " + in_filePath + " created successfully");
						}
						else
						{
							status = false;
							BALog.WriteToLog("[FileOperation] NewFolder - Folder: " + in_filePath + " NOT created");
						}
					}
					else
						BALog.WriteToLog("[FileOperation] NewFolder - Folder already exists");
				}
				else
					BALog.WriteToLog("[FileOperation] NewFolder - Path empty - Path empty");
			}
			else
				BALog.WriteToLog("[FileOperation] NewFolder - Path or new path null");
		}
		catch(Exception ex)
		{
			status = false;
			BALog.WriteToLog("[FileOperation] NewFolder - Exception: " + ex.getMessage());
		}

		return status;
	}

	public static Boolean FolderExists(String in_filePath)
	{
		Boolean status = false;

		try
		{
			if( in_filePath != null )
			{
				if( !in_filePath.equals( "" ) )
				{
					File path = new File(in_filePath);
					// isDirectory is already false for a missing path, so a missing folder takes
					// the "isn't a folder" branch and returns false.
					if(path.isDirectory())
					{
						if(path.exists())
						{
							status = true;
							BALog.WriteToLog("[FileOperation] FolderExists - Folder exists");
						}
						else
							BALog.WriteToLog("[FileOperation] FolderExists - Folder doesn't exists");
					}
					else
						BALog.WriteToLog("[FileOperation] FolderExists - Path:" + in_filePath + " isn't a folder");
				}
				else
					BALog.WriteToLog("[FileOperation] FolderExists - Path empty - Path empty");
			}
			else
				BALog.WriteToLog("[FileOperation] FolderExists - Path or new path null");
		}
		catch(Exception ex)
		{
			status = false;
			BALog.WriteToLog("[FileOperation] FolderExists - Exception: " + ex.getMessage());
		}

		return status;
	}
	
	public static Boolean RemoveFolder(String in_filePath)
	{
		Boolean status = false;

		try
		{
			if( in_filePath != null )
			{
				if( !in_filePath.equals( "" ) )
				{
					File path = new File(in_filePath);
					// Only directories are removed here. A regular file or a missing path returns
					// false without touching the disk.
					if(path.isDirectory())
					{
						BALog.WriteToLog("[FileOperation] RemoveFolder - Path: " + in_filePath + " successfully found");
						if(FileUtils.delete(path))
						{
							status = true;
							BALog.WriteToLog("[FileOperation] RemoveFile - Folder on Path: " + in_filePath + " successfully removed");
						}
						else
						{
							status = false;
							BALog.WriteToLog("[FileOperation] RemoveFile - Folder on Path: " + in_filePath + " NOT removed");
						}
					}
					else
					{
						BALog.WriteToLog("[FileOperation] RemoveFolder - Path: " + in_filePath + " is not a file...not removing...");
					}
				}
				else
					BALog.WriteToLog("[FileOperation] RemoveFolder - Empty Path");
			}
			else
				BALog.WriteToLog("[FileOperation] RemoveFolder - Null Path");
		}
		catch(Exception ex)
		{
			status = false;
			BALog.WriteToLog("[FileOperation] RemoveFolder - Exception: " + ex.getMessage());
		}

		return status;
	}
	
	public static Boolean MoveFolder(String in_filePath, String in_newFilePath)
	{
		Boolean status = false;

		try
		{
			if( in_filePath != null && in_newFilePath != null )
			{
				if( !in_filePath.equals( "" ) && !in_newFilePath.equals( "" ) )
				{
					File path = new File(in_filePath);
					File newPath = new File(in_newFilePath);
					// The copy runs first, then the source is deleted. A copy that fails throws, so
					// the source is kept and the status is false; else it is that of the delete.
					copyDirectoryOneLocationToAnotherLocation(path, newPath);
					status = RemoveFile(in_filePath);			
				}
				else
					BALog.WriteToLog("[FileOperation] MoveFolder - Paths are empty");
			}
			else
				BALog.WriteToLog("[FileOperation] MoveFolder - paths are null");
		}
		catch(Exception ex)
		{
			status = false;
			BALog.WriteToLog("[FileOperation] MoveFolder - Exception: " + ex.getMessage());
		}

		return status;
	}
	
	/**
	 * Same copy-then-delete order as MoveFolder. Example: MoveFile("in/a.txt", "out/a.txt") writes
	 * the bytes into out/a.txt, creating or truncating it, and then RemoveFile deletes in/a.txt.
	 * The second argument is the full new path, not a folder to drop the file into. If its parent
	 * folder is missing, FileOutputStream throws, the source is kept and the result is false.
	 */
	public static Boolean MoveFile(String in_filePath, String in_newFilePath)
	{
		Boolean status = false;

		try
		{
			if( in_filePath != null && in_newFilePath != null )
			{
				if( !in_filePath.equals( "" ) && !in_newFilePath.equals( "" ) )
				{
					File path = new File(in_filePath);
					File newPath = new File(in_newFilePath);
					copyDirectoryOneLocationToAnotherLocation(path, newPath);
					status = RemoveFile(in_filePath);
				}
				else
					BALog.WriteToLog("[FileOperation] MoveFile - Paths are empty");
			}
			else
				BALog.WriteToLog("[FileOperation] MoveFile - Paths are null");
		}
		catch(Exception ex)
		{
			status = false;
			BALog.WriteToLog("[FileOperation] MoveFile - Exception: " + ex.getMessage());
		}

		return status;
	}
	
	/**
	 * Recursively copies a file or a folder tree. Missing folders are created with mkdir, and
	 * existing target files are truncated and overwritten. Exceptions are logged and rethrown.
	 */
	private static void copyDirectoryOneLocationToAnotherLocation(File sourceLocation , File targetLocation) throws IOException
			{
		try 
		{
			if (sourceLocation.isDirectory()) 
			{
				// mkdir makes one level only, so the target's parent must already exist. An
				// existing target folder is reused, and files in it with matching names are
				// overwritten.
				if (!targetLocation.exists() && !targetLocation.mkdir()) 
					throw new IOException("Folder " + targetLocation + " NOT created");

				// Each child name is joined to both the source and the target, so the copy keeps
				// every relative path. Recursion goes as deep as the source tree.
				String[] children = sourceLocation.list();
				for (int i=0; i<sourceLocation.listFiles().length; i++) 
				copyDirectoryOneLocationToAnotherLocation(new File(sourceLocation, children[i]),
						new File(targetLocation, children[i]));
			} 
			else 
			{
		        // try-with-resources closes both streams even when a read or write throws, so a
		        // failed copy leaves no open handles behind.
		        try (InputStream in = new FileInputStream(sourceLocation);
		             OutputStream out = new FileOutputStream(targetLocation))
		        {
		            // Copy the bits from input stream to output stream
		            byte[] buf = new byte[1024];
		            int len;
		            // read returns -1 at end of file, which stops the loop. Example: a 2500-byte
		            // file is written in chunks of 1024, 1024 and 452 bytes.
		            while ((len = in.read(buf)) > 0) 
		            {
		                out.write(buf, 0, len);
		            }
		        }
			}
		}
		catch(Exception ex)
		{
			// The exception is logged here and then rethrown, so MoveFolder and MoveFile catch it,
			// return false and never reach the delete of the source.
			BALog.WriteToLog("[FileOperation] copyDirectoryOneLocationToAnotherLocation - Exception: " + ex.getMessage());
			throw ex;
		}
	}
	
	/**
	 * createNewFile creates the file only if nothing exists at the path, and returns false if
	 * something already does. A missing parent folder makes it throw IOException, which is caught
	 * below and returned as false.
	 */
	public static Boolean CreateFile(String in_filePath)
	{
		Boolean status = false;

		try
		{
			if( in_filePath != null )
			{
				if( !in_filePath.equals( "" ) )
				{
					File path = new File(in_filePath);
					path.setReadable(true); 
					path.setExecutable(true); 
					path.setWritable(true);
					status = path.createNewFile();
				}
				else
					BALog.WriteToLog("[FileOperation] CreateFile - Path are null");
			}
			else
				BALog.WriteToLog("[FileOperation] CreateFile - Path are null");
		}
		catch(Exception ex)
		{
			status = false;
			BALog.WriteToLog("[FileOperation] CreateFile - Exception: " + ex.getMessage());
		}

		return status;
	}
}
