package com.gartenia.attachmentdownload;

public class SelectionMode {
	/** Signifies the use of the FileDialog to create a new file */
	public static final int MODE_CREATE = 0;
	/** Signifies the use of the FileDialog to select a file to open */
	public static final int MODE_OPEN = 1;
	
}
