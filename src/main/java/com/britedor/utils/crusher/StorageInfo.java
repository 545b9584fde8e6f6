/*
 * Reports free bytes as decimal strings from File.getFreeSpace, once for the primary storage and
 * once for a secondary or removable card. When the primary external storage is built in,
 * getExternalStorage gets candidate mount points from StorageOptions.determineStorageOptions.
 */
package com.britedor.utils.crusher;

import android.os.Environment;
import android.os.StatFs;

import com.britedor.utils.BALog;

import java.io.File;
import java.util.ArrayList;

public class StorageInfo {
	/**
	 * Built-in primary external storage is measured as the device's main storage; if it is
	 * removable, the data directory is measured instead. Any exception is logged and gives "".
	 */
	public static String getStorage(){
		
		try{
		
			String dir;
			if(!Environment.isExternalStorageRemovable()){
			    dir = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			else{
			    dir = Environment.getDataDirectory().getAbsolutePath();
			}
			
			File path = new File(dir);
			StatFs stat = new StatFs(dir);
			
			return String.valueOf(path.getFreeSpace());
			
		}catch(Exception e){
			BALog.WriteToLog("[StorageInfo] - Error getting free space: "+e.getMessage());
			return "";
		}
		
		
		
		
	}
	
	public static String getExternalStorage(){
		String aux="";
		try{
			String extra_option1="";
			ArrayList<String> path = new ArrayList<String>();
		
				// Removable primary external storage is treated as the card itself. Otherwise, the
				// listed mount points are filtered to drop two fixed built-in paths.
				if(Environment.isExternalStorageRemovable()){
				    extra_option1 = Environment.getExternalStorageDirectory().getAbsolutePath();
				}
				else{
					// collect storage mount points other than the built-in sdcard paths
					ArrayList<String> options = StorageOptions.determineStorageOptions();
					if (options.size() > 0){
					    for (int i = 0; i < options.size(); i++){
					    	if (!options.get(i).equals("/mnt/sdcard") &&
					    		!options.get(i).equals("/storage/sdcard0") ){
					    		path.add(options.get(i));
					    	}
					    }
					 
				    }	
					
				}
			
			if(!extra_option1.equals("")){
				
			    File extra_sdcard = new File(extra_option1);
			    StatFs stat_extraSDcard = new StatFs(extra_option1);
			    long extra_sdcard_size = extra_sdcard.getTotalSpace();
			    aux = String.valueOf(extra_sdcard.getFreeSpace());
			    
			}else if(path.size() >0){
				// the free space of the last listed path is reported
				for (int i = 0; i < path.size(); i++){
					
					File extra_sdcard = new File(path.get(i));
				    StatFs stat_extraSDcard = new StatFs(path.get(i));
				    long extra_sdcard_size = extra_sdcard.getTotalSpace();
				    aux = String.valueOf(extra_sdcard.getFreeSpace());
					
				}
				
			}else{
				// "0" means no card was found. This differs from the exception path below, which
				// returns aux as it stood when the error occurred: "" or an earlier computed
				// value.
				aux = "0";
			}
			
			return aux;
		}catch(Exception e){
			BALog.WriteToLog("[StorageInfo::getExternalStorage]- Coudln't get sdcard info: "+e.getMessage());
			return aux;
		}
	}
}
