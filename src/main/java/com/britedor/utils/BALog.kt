/*
 * Keeps a daily, append-only text log under the app's external files directory and echoes each
 * line to Logcat. LogInitialInfo must run first: it sets the shared directory and filename fields
 * from the package name, writes a header block, then prunes old logs. Every WriteToLog call goes
 * through Start, which creates the folder and today's file on demand. GetPath hands those two
 * fields to callers so they can find the logs.
 */
package com.britedor.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

object BALog {

    /**
     * Both fields are set only by LogInitialInfo, and file paths are built by plain concatenation
     * of directory, filename, a space and the date, so directory must end with a separator.
     */
    var directory: String = ""
    var filename: String  = ""
    var TC_APPLET = "com.solarwinds.takecontrolapplet"
    var DRE_APPLET = "com.britedor.baseapplet.dameware"
    var TC_CONSOLE = "org.nable.mspa.console"
    var DRE_CONSOLE = "org.nable.mspa.console.dameware"
    var N_CENTRAL = "com.n_able.www.ncentral"
    var TAKE_CONTROL_VIEWER = "sw.androidviewer"

    fun Start(): File? {
        var file: File? = null
        try {
            val dateFormat = SimpleDateFormat("dd-MM-yyyy")
            val date = Date()

            val mydir = File(directory)
            mydir.mkdirs()

            // The day-level date pattern yields one file per calendar day, and an existing file is
            // reused, never truncated.
            file = File(directory + filename + " " + dateFormat.format(date) + ".log")

            if (!file.exists())
                file.createNewFile()

        }
        catch (e : IOException) {
        }
        return file
    }

    @JvmStatic
    fun LogInitialInfo(context: Context) {
        try {
            // If getExternalFilesDir returns null, the path falls back to "/Logs/" at the
            // filesystem root.
            directory = (context.getExternalFilesDir("")?.getPath() ?: "") + "/Logs/"
            var packageName = context.packageName
            // A package matching none of these names leaves filename as it was, so the prefix
            // filter in ControlLogs matches every file in the folder.
            if (packageName == TC_APPLET)
                filename = "Take Control Applet"
            else if (packageName == DRE_APPLET)
                filename = "Dameware Remote Everywhere Applet"
            else if (packageName == TC_CONSOLE)
                filename = "Take Control Console"
            else if (packageName == DRE_CONSOLE)
                filename = "Dameware Remote Everywhere Console"
            else if (packageName == N_CENTRAL)
                filename = "N-Central Android"
            else if (packageName == TAKE_CONTROL_VIEWER){
                filename = "Take Control Viewer"
            }

            // A NameNotFoundException skips the header lines but still lets ControlLogs run.
            var pInfo = context.getPackageManager().getPackageInfo(context.packageName, 0)
            var version = pInfo.versionName
            var versioncode = pInfo.versionCode

            BALog.WriteToLog("_________________________________________________________")
            BALog.WriteToLog(filename + " Version - " + version + " - " + versioncode)
            BALog.WriteToLog("Android Version - " + Build.VERSION.RELEASE)
            BALog.WriteToLog("Device - " + Build.MANUFACTURER + " - " + Build.MODEL)
        }
        catch (e : PackageManager.NameNotFoundException) {BALog.WriteToLog("[BALog] - Error getting package info")}
        // Pruning happens after the header write, so today's file is among the 15 kept.
        ControlLogs()
    }

    // Deletes this app's log files beyond the 15 most recent
    private fun ControlLogs() {
        try {
            val dir = File(directory)
            // If listFiles returns null, assigning it to a non-null array throws, and the generic
            // catch below logs it.
            var children: Array<File> = dir.listFiles({ dir, name -> name.startsWith(filename) })
            children.sortByDescending { it.lastModified() }
            if (children.size > 15){
                // With 18 matches, indices 15, 16 and 17 (the three oldest) are deleted.
                for (i in 15..children.size-1){
                    val deletedFile = children[i].delete()
                    if (!deletedFile)
                        BALog.WriteToLog("[BALog] - Error deleting old logs - " + children[i].name)
                }
            }

        }
        catch (e : Exception) {
            BALog.WriteToLog("[BALog] - ControlLogs - " + e.localizedMessage) }
    }

    @JvmStatic
    fun WriteToLog(text : String) {
        try {
            // Calling Start on every write is what moves logging to a new file once the date
            // changes.
            val file = BALog.Start()
            if (file != null) {
                Log.e("BAWriteToLog", text)
                var format = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
                val date = Date()
                val dateString =  format.format(date) + " - "
                // The true flag opens the file in append mode, and the writer is closed after each
                // line.
                val buf = BufferedWriter(FileWriter(file, true))
                buf.append(dateString + text)
                buf.newLine()
                buf.close()
            }

        } catch (e: IOException) {
            Log.e("LogException", "[BALog] - WriteToLog - Exception: " + e.localizedMessage)
        }
    }

    @JvmStatic
    fun GetPath() : Array<String>?{
        try {
            // Returns the fields as they stand, so before LogInitialInfo they are unset.
            return arrayOf(directory, filename)
        }
        catch (e : Exception) {
            BALog.WriteToLog("[BALog] - GetPath - " + e.localizedMessage)
            return null
        }
    }
}
