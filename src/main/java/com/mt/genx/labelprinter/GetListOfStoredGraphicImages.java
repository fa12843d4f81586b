/*
 * Asks the printer for its stored graphic files by sending STX, WG and a carriage return, then
 * collects the names from the reply. processResponse splits the reply on carriage returns, skips
 * lines starting with MODULE A, stops at the MEMORY AVAILABLE line, and keeps every other line as
 * a file name. getList then returns the collected names.
 */
package com.mt.genx.labelprinter;

import com.mt.genx.util.comm.Command;
import com.mt.genx.util.comm.FileTransferResponse;
import com.mt.genx.util.comm.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * <code>GetListOfStoredGraphicImages.java</code>
 */
public class GetListOfStoredGraphicImages implements Command{

	static final char STX = (char)0x02;	
	static final String COMMAND = STX + "WG" + '\r';
	/**
	 * The list is not cleared between responses, so repeated processResponse calls on one instance
	 * append to the same list.
	 */
	private List graphicFiles = new ArrayList();
	
	/**
	 * getNextCommand()
	 * This returns the constant COMMAND.
	 */
	 
	 public byte[] getNextCommand(){
		
		return COMMAND.getBytes();
	}

	public boolean processResponse(Response theResponse){
		if(theResponse.getResponse() != null){  
			String response = theResponse.getResponse();
			// StringTokenizer drops empty tokens, so consecutive carriage returns never produce an
			// empty file name.
			StringTokenizer st = new StringTokenizer(response, "\r");
			String data = "";
			
			while (st.hasMoreTokens()){
				
				data = st.nextToken();
				if(data.startsWith("MODULE A")){
				}  else if (data.startsWith("MEMORY AVAILABLE"))
					return true;
				else
					graphicFiles.add(data);
				
			}
		}
		return true;
	}

	public List getList(){
		// Returns the live list, not a copy.
		return this.graphicFiles;
	}	

	public void printList(){
	}

	/**
	 * getCommandTimeout()
	 */
	 public int getCommandTimeout(){
		 
		 return 100;
	 }
	 
		/**
		 * getResponseStartChar()
		 */
		public int getResponseStartChar(){
			return 0;
		}
	
		/**
		 * getResponseEndChar()
		 */
		public int getResponseEndChar(){
			return 0;
		}

		/**
		 * getExpectedCharCount()
		 */
		public int getExpectedCharCount(){
			return 1000;
		}	
		
		public boolean processFileTransferResponse(FileTransferResponse theResponse){
			return false;
		}	

}
