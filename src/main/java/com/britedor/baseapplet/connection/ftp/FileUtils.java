package com.britedor.baseapplet.connection.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/* 
Use FileUtils.copyFolder() to copy a folder or a file from one destination to another.
Use FileUtils.delete() to delete a folder or a file.
Use FileUtils.getFileProperties() to get a File for an existing regular file, or null otherwise.
*/
public class FileUtils
{
	  /**
	   * Deletes depth-first, removing children before their folder, because File.delete only
	   * removes empty folders. If any child remains, the folder is kept and false is returned.
	   */
	  public static boolean delete(File location) throws IOException
      {
         if(location.isDirectory())
         {
        	 if(location.list().length==0)
                return(location.delete());
        	 else
        	 {
        		 for (String element : location.list())
                 {
                   delete(new File(location, element));
                 }
        		 
        		 if(location.list().length==0)
                    return( location.delete() );
        		 else
        			return false;
        	 }
         }
         else
         { 
        	// This covers regular files and missing paths; a missing path returns false.
        	return(location.delete());
         }
      }  
	  
	  /**
	   * Mirrors src into dest recursively, creating folders with mkdir and overwriting existing
	   * files.
	   */
	  public static Boolean copyFolder(File src, File dest) throws IOException{

	    	if(src.isDirectory()){

	    		//if directory not exists, create it
	    		if(!dest.exists()){
	    		   dest.mkdir();
	    		   System.out.println("Directory copied from " 
	                              + src + "  to " + dest);
	    		}

	    		//list all the directory contents
	    		String files[] = src.list();

	    		for (String file : files) {
	    		   //construct the src and dest file structure
	    		   File srcFile = new File(src, file);
	    		   File destFile = new File(dest, file);
	    		   //recursive copy
	    		   copyFolder(srcFile,destFile);
	    		}
	    		
	    		return true;

	    	}else{
	    		//if file, then copy it
	    		//Use bytes stream to support all file types
	    		try (InputStream in = new FileInputStream(src);
	    	        OutputStream out = new FileOutputStream(dest)) {

	    	        byte[] buffer = new byte[1024];

	    	        int length;
	    	        //copy the file content in bytes 
	    	        while ((length = in.read(buffer)) > 0){
	    	    	   out.write(buffer, 0, length);
	    	        }

	    	        }
	    	        System.out.println("File copied from " + src + " to " + dest);
	    	        
	    	}   
	    	
	    	return false;

	     }
	  
	    	public static File getFileProperties(String path)
	    	{
	    		File aFile = new File(path);
	    		// Returns null for folders and for paths that do not exist.
	    		if(aFile.exists() && aFile.isFile())
	    			return aFile;
	    		return null;
	    	}
	    	
	    	public static int GenerateMagicId()
	    	{
	    		// The range is 0 to Integer.MAX_VALUE - 1, so the id is never negative.
	    		return new Random().nextInt(Integer.MAX_VALUE);
	    	}
	    	
}
