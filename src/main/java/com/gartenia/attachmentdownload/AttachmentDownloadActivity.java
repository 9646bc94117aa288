/*
 * Lets the user save a file handed to the app through a view Intent into a chosen folder under a
 * name they can edit, then open it. onCreate works out the attachment's display name and byte size
 * from the Intent's URI, fills in the remembered target folder, and shows the size. Tapping save
 * starts a background saveFile thread that copies the data and drives a weighted progress bar
 * through runOnUiThread. If the target already holds data, the thread stops and asks through
 * showOverWriteDialog, whose Yes starts a second thread that overwrites. Once saved is true, the
 * same button opens the copy in a viewer app, and folder choices made in FileDialog are stored in
 * shared preferences for the next launch.
 */
package com.gartenia.attachmentdownload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class AttachmentDownloadActivity extends Activity {
	/**
	 * Chooses whether onCreate loads the ad banner or hides its view.
	 */
	boolean adFree = false;
	
    /**
     * Asks for a 32-bit RGBA window surface; the main layout's background also gets dithering in
     * onCreate.
     */
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

	/**
	 * Placeholder name shown in the name field until the URI yields a real name.
	 */
	String attachmentFileName = "filename.ext";
	String filePath = "";
	/**
	 * Attachment size in bytes, worked out in onCreate; the copy thread divides by it to scale the
	 * progress bar.
	 */
	float fileSize = 0;
	boolean isAlreadySaved = false;
	/**
	 * Written by the copy thread and read by the UI-thread runnables it posts, so a runnable may
	 * show a later count than the one that queued it.
	 */
	public int totalBytesWritten;
	public int percentWritten;
	private ImageView progressBar;
	/**
	 * Guards saveFile so that only one copy thread is started from the button at a time.
	 */
	public boolean running;
    // Request code for the folder picker
	private static final int REQUEST_SELECTION = 1512;
    
	Intent theIntent; 
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
        
        findViewById(R.id.saveButton).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView)findViewById(R.id.saveButtonImage)).setImageResource(R.drawable.button_overlay);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView)findViewById(R.id.saveButtonImage)).setImageResource(R.drawable.button);
				}
        		// Returning false leaves the touch unconsumed, so the button's normal click
        		// handling still runs after the image swap.
        		return false;
			}
		});
        findViewById(R.id.cancelButton).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView)findViewById(R.id.cancelButtonImage)).setImageResource(R.drawable.button_overlay);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView)findViewById(R.id.cancelButtonImage)).setImageResource(R.drawable.button);
				}
        		return false;
			}
		});
        findViewById(R.id.selectFolder).setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							((ImageView)findViewById(R.id.selectFolderImage)).setImageResource(R.drawable.button_overlay);
						}
						if (event.getAction() == MotionEvent.ACTION_UP) {
							((ImageView)findViewById(R.id.selectFolderImage)).setImageResource(R.drawable.button);
						}
                		return false;
					}
				});
        findViewById(R.id.main_layout).getBackground().setDither(true);
 		
        
        progressBar = findViewById(R.id.fileProgress);
        
        if (!adFree) {
	        // Look up the AdView as a resource and load a request.
	        AdView mAdView = this.findViewById(R.id.adview);
	        AdRequest adRequest = new AdRequest.Builder().build();
	        mAdView.loadAd(adRequest); 
        } else {
        	findViewById(R.id.adview).setVisibility(View.GONE);
        }
        
        theIntent = getIntent();
        
        if (theIntent != null && theIntent.getData() != null) {
        	try {
	            // A provider that answers the query supplies DISPLAY_NAME; a null cursor sends
	            // control to the plain-URI branch instead.
	            final Cursor c = getContentResolver().query(theIntent.getData(), null, null, null, null);
	            
	            if (c != null) {
	                // Retrieve cursor information.
	                c.moveToFirst();
	                final int fileNameColumnId = c.getColumnIndex(
	                        MediaStore.MediaColumns.DISPLAY_NAME);
	                if (fileNameColumnId >= 0)  {
						// Get the name of the attachment.
	                	attachmentFileName = lastPathSegment(c.getString(fileNameColumnId));
	                }    
	                c.close();
	            } else if (!theIntent.getData().toString().startsWith("content://")) {
	            	// Attachment has already been saved, get filename
	            	attachmentFileName = theIntent.getData().toString().substring(theIntent.getData().toString().lastIndexOf("/") + 1);
	            	System.out.println(attachmentFileName);
	            	isAlreadySaved = true;
	            }
        	} catch (Exception e) {
        		
        	}
        }
        
        try {
	        File f = new File(theIntent.getData().toString().replace("file://", ""));
	        fileSize = f.length();
	        if (fileSize == 0f) {
	        	// A zero length is treated like a failure so the size is measured through the
	        	// content resolver instead.
	        	throw new Exception();
	        }
        } catch (Exception e) {
	    	try {
	    		// If even the content resolver cannot open the URI, the app shows a message and
	    		// closes.
	    		InputStream inputStream = getContentResolver().openInputStream(getIntent().getData());
	    		// available() is only what can be read without blocking, so count the whole stream
	    		long total = 0;
	    		int numBytesRead;
	    		byte[] buffer = new byte[8192];
	    		while ((numBytesRead = inputStream.read(buffer)) > 0) {
	    			total += numBytesRead;
	    		}
	    		inputStream.close();
	    		fileSize = total;
	    	} catch (Exception ex) {
	    		Toast.makeText(this, "Your Email application is not supported", Toast.LENGTH_LONG).show();
	    		finish();
	    	}
        } 
        
        
        // With "#.00", 1536 bytes falls in the KB branch as 1536/1024 = 1.5 and shows "1.50 KB";
        // under 1024 bytes the raw float is shown, e.g. "512.0 B".
        DecimalFormat df = new DecimalFormat("#.00");
        
        // Uses the folder last picked in FileDialog, or external storage when none has been stored
        // yet.
        filePath = getSharedPreferences("emailattachment", MODE_PRIVATE).getString("filepath", Environment.getExternalStorageDirectory().toString());
        ((TextView)findViewById(R.id.currentFolder)).setText(filePath);
        ((EditText)findViewById(R.id.fileName)).setText(attachmentFileName);
        if (fileSize < 1024) {
        	((TextView)findViewById(R.id.fileSize)).setText(String.valueOf(fileSize)+ " B");
        }
        else if (fileSize < 1024*1024) {
        	((TextView)findViewById(R.id.fileSize)).setText(df.format(fileSize/1024f) + " KB");
        } else {
        	((TextView)findViewById(R.id.fileSize)).setText(df.format(fileSize/(1024f*1024f)) + " MB");
        }
        
    }
    
	/**
	 * Returns the part after the last '/', e.g. "dir/report.pdf" gives "report.pdf"; with no
	 * slash, lastIndexOf gives -1, so the whole name is kept.
	 */
	private static String lastPathSegment(String name) {
		if (name == null) {
			return null;
		}
		return name.substring(name.lastIndexOf('/') + 1);
	}

	/**
	 * The chosen folder comes back through onActivityResult under REQUEST_SELECTION.
	 */
	public void openDialog(View v) {
		Intent intent = new Intent(getBaseContext(), FileDialog.class);
		intent.putExtra("START_PATH", filePath);
		
		//can user select directories or not
		intent.putExtra("CAN_SELECT_DIR", true);
		
		startActivityForResult(intent, REQUEST_SELECTION);
	}
    
    /**
     * The first tap starts the copy; saved is still false during that call, so the viewer is
     * opened only on a later tap after the thread has finished.
     */
    public void saveFile(View v) {
    	if (!running && !saved) {
    		running = true;
	    	saveFile save = new saveFile();
	    	save.setOverwrite(false);
	    	save.start();
    	}
    	
    	if (saved) {
    		Intent intent = new Intent();
    		intent.setAction(android.content.Intent.ACTION_VIEW);
    		File file = new File(outputFileName);
    		MimeTypeMap mime = MimeTypeMap.getSingleton();
    		
    		// "Report.PDF" gives the extension "pdf"; a name without a dot yields the whole name
    		// in lower case, which may map to no MIME type.
    		String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
    		String type = mime.getMimeTypeFromExtension(ext);
    		
    		intent.setDataAndType(Uri.fromFile(file), type);
    		try {
    			startActivity(intent);
    		} catch (Exception e) {
    			Toast.makeText(this, "No applications found to handle this file type", Toast.LENGTH_LONG).show();
    		}
    	}
    }

	/**
	 * Full target path built by the copy thread and later opened by saveFile.
	 */
	public String outputFileName;
	public boolean saved;

	/**
	 * Copy worker: reads the current name field and folder, checks for an existing file, and
	 * either defers to the overwrite dialog or copies the data.
	 */
	class saveFile extends Thread {
		private boolean overwrite;
		
		public void setOverwrite(boolean over) {
			overwrite = over;
		}
		public void run() {
			running = true;
			long length = 0;
			
			attachmentFileName = ((EditText)findViewById(R.id.fileName)).getText().toString();
			// A missing or one-character folder falls back to external storage.
			if (filePath == null || filePath.length() < 2) {
				filePath = Environment.getExternalStorageDirectory().toString();
			}
			
			if(filePath.endsWith("/"))
				outputFileName = filePath + attachmentFileName;
			else
				outputFileName = filePath + "/" + attachmentFileName;
			
			try {
		    	System.out.println(outputFileName);
		    	File f = new File(outputFileName);
		    	// Non-zero only when a file with data already exists at the target.
		    	length = f.length();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
			
			System.out.println("File exists:" + length);
			
			// The dialog runs on the UI thread while this thread ends and clears running, so the
			// user can still press save again.
			if (length > 0 && !overwrite) {
		        runOnUiThread(new Runnable() {
	    			public void run() {
	    				showOverWriteDialog();
	    			}
		        });
			} else {
				saved = false;
				FileOutputStream outStream = null;
				InputStream inputStream = null;
				InputStream inputStream2 = null;
				try {
					if (filePath == null || filePath.length() < 2) {
						filePath = Environment.getExternalStorageDirectory().toString();
					}
		    		// The name and path are read again here because the overwrite thread runs
		    		// separately from the one that did the check.
		    		attachmentFileName = ((EditText)findViewById(R.id.fileName)).getText().toString();
		    		if(filePath.endsWith("/")) {
		    			outStream = new FileOutputStream(filePath + attachmentFileName);
		    			outputFileName = filePath + attachmentFileName;
		    		} else {
		    			outStream = new FileOutputStream(filePath + "/" + attachmentFileName);
		    			outputFileName = filePath + "/" + attachmentFileName;
		    		}
		    		inputStream = getContentResolver().openInputStream(getIntent().getData());
		    		byte[] buffer = new byte[1024];
		    		int numBytesRead = 0;
		    		// Reset the total bytes written counter
		    		totalBytesWritten = 0;
		    		// The copy stops when read returns 0 or -1.
		    		while ((numBytesRead = inputStream.read(buffer)) > 0) {
		    			// Write the bytes that were just read
		    			outStream.write(buffer, 0, numBytesRead);
		    			// Add the bytes to the total bytes written counter
		    			totalBytesWritten += numBytesRead;
		    			
		    			// Scale our progressbar according to the number of bytes copied
		    			runOnUiThread(new Runnable() {
			    			public void run() {
			    		        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)progressBar.getLayoutParams();
			    		        // The bar's layout weight is the fraction copied, e.g. 512 of 2048
			    		        // bytes gives 0.25.
			    		        params.weight = totalBytesWritten / fileSize;
			    		        progressBar.setLayoutParams(params);
			    			}
			    		});
		    		}
		    		System.out.println(totalBytesWritten);
		    		// When the content resolver delivers nothing, the data is read straight from
		    		// the file path in the URI.
		    		if (totalBytesWritten == 0) {
		    			// Nothing came through the content resolver, read the file directly
		    			File f = new File(theIntent.getData().toString().replace("file://", ""));
		    			inputStream2 = new FileInputStream(f);
		    			// Reset the total bytes written counter
		    			totalBytesWritten = 0;
		    			while ((numBytesRead = inputStream2.read(buffer)) > 0) {
		    				// Write the bytes that were just read
		    				outStream.write(buffer, 0, numBytesRead);
		    				// Add the bytes to the total bytes written counter
		    				totalBytesWritten += numBytesRead;
		    				
		    				// A UI update is posted only when the whole percentage changes, e.g.
		    				// with 10000 bytes, going from 1024 to 2048 bytes moves 10% to 20%.
		    				if (percentWritten != (int)(100.0 * (float)totalBytesWritten / fileSize)) {
		    					// Scale our progressbar according to the number of bytes copied
				    			runOnUiThread(new Runnable() {
					    			public void run() {
					    		        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)progressBar.getLayoutParams();
					    		        params.weight = totalBytesWritten / fileSize;
					    		        progressBar.setLayoutParams(params);
					    			}
					    		});
		    				}
		    				percentWritten = (int)(100.0 * (float)totalBytesWritten / fileSize);
		    			}
		    		}
		    		// The stream is closed here before saved is set; the finally block closes all
		    		// three streams again on every path.
		    		outStream.flush();
		    		outStream.close();
		    
		    		saved = true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
		    			public void run() {
		    				Toast.makeText(AttachmentDownloadActivity.this, "Please specify a valid output location or file name", Toast.LENGTH_LONG).show();
		    			}
		    		});
		    			
				} catch (IOException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
		    			public void run() {
		    				Toast.makeText(AttachmentDownloadActivity.this, "Please specify a valid output location or file name", Toast.LENGTH_LONG).show();
		    			}
		    		});
				} finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
						if (inputStream2 != null) {
							inputStream2.close();
						}
						if (outStream != null) {
							outStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Switches the screen into its opened-file state: the save button now opens the
				// file, cancel closes, the name is locked and folder picking is hidden.
				if (saved) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(AttachmentDownloadActivity.this, "File saved!", Toast.LENGTH_LONG).show();
							((TextView)findViewById(R.id.saveButtonText)).setText("Open file");
							((TextView)findViewById(R.id.saveButtonText)).setText("Open file");
							((TextView)findViewById(R.id.cancelButtonText)).setText("Close");
							((EditText)findViewById(R.id.fileName)).setFocusable(false);
							findViewById(R.id.selectFolder).setVisibility(View.GONE);
						}
					});
				}
			}
			running = false;
		}
	}
	
	public void showOverWriteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to overwrite the file?")
		       .setTitle("File already exists!")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Starts a fresh copy thread that skips the existence check.
		        	   saveFile save = new saveFile();
		        	   save.setOverwrite(true);
		        	   save.start();
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                // Leaves the existing file untouched; nothing is written.
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
    public void exit(View v) {
    	finish();
    }
    
    /**
     * Only a RESULT_PATH longer than two characters is accepted; it is stored so onCreate shows it
     * on the next launch.
     */
    @Override
    public synchronized void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		if (requestCode == REQUEST_SELECTION && data != null) {
			if(data.getStringExtra("RESULT_PATH") != null && data.getStringExtra("RESULT_PATH").length() > 2) {
				// Get the file path
				filePath  = data.getStringExtra("RESULT_PATH");
				((TextView)findViewById(R.id.currentFolder)).setText(filePath);
				// Update the SharedPreferences
				SharedPreferences prefs = getSharedPreferences("emailattachment", MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("filepath", filePath);
				edit.commit();
			}
		}
	}
}
