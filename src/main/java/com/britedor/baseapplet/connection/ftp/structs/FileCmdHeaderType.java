/*
 * Plain mutable holder of five int values, all starting at zero and read or written through
 * matching getters and setters; unlike most types in this package it has no method that writes
 * itself into bytes.
 */
package com.britedor.baseapplet.connection.ftp.structs;

public class FileCmdHeaderType {

	/**
	 * These fields are package-private, so code in this package can also set them directly without
	 * the setters.
	 */
	int command = 0;
	int filenamesize = 0;
	int newfilenamesize = 0;
	int command_crc = 0;
	int cmd_value = 0;
	
	public int getCommand() {
		return command;
	}
	public void setCommand(int command) {
		this.command = command;
	}
	public int getFilenamesize() {
		return filenamesize;
	}
	public void setFilenamesize(int filenamesize) {
		this.filenamesize = filenamesize;
	}
	public int getNewfilenamesize() {
		return newfilenamesize;
	}
	public void setNewfilenamesize(int newfilenamesize) {
		this.newfilenamesize = newfilenamesize;
	}
	public int getCommand_crc() {
		return command_crc;
	}
	public void setCommand_crc(int command_crc) {
		this.command_crc = command_crc;
	}
	public int getCmd_value() {
		return cmd_value;
	}
	public void setCmd_value(int cmd_value) {
		this.cmd_value = cmd_value;
	}
}
