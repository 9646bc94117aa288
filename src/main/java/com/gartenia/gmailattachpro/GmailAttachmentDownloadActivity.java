/*
 * An Android activity that takes a file URI from the launching intent, shows its name and size,
 * and copies the file into a folder the user picks. onCreate checks the storage permissions and
 * then calls showMainActivity, either directly or from onRequestPermissionsResult.
 * showMainActivity sets up the screen, reads the display name, refuses URIs inside the app's own
 * data directory, and measures the size. saveFile(View) starts an inner saveFile thread that
 * copies the bytes and posts progress back to the UI thread. If the target exists,
 * showOverWriteDialog starts a second thread with overwrite set. The shared running and saved
 * flags decide what each save tap does.
 */
package com.gartenia.gmailattachpro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.codekidlabs.storagechooser.StorageChooser;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class GmailAttachmentDownloadActivity extends Activity {

	/**
	 * When false, showMainActivity builds a banner into the adview layout; when true, that layout
	 * is hidden instead.
	 */
	boolean adFree=false;
	/**
	 * Shown until the intent supplies a name. The save thread replaces it with the edit field's
	 * text.
	 */
	String attachmentFileName="filename.ext";
	String filePath="";
	/**
	 * Full path of the last copy target; saveFile(View) opens it once saved is true.
	 */
	public String outputFileName;
	/**
	 * saved and running are written by the worker thread and read on the UI thread to choose what
	 * a save tap does.
	 */
	public boolean saved;
	public boolean running;
	/**
	 * Byte count kept as a float so that totalBytesWritten/fileSize gives a fractional progress
	 * weight.
	 */
	float fileSize=0;
	Intent theIntent;
	boolean isAlreadySaved=false;
	private ImageView progressBar;
	/**
	 * Updated by the worker and read inside posted runnables, so a runnable may show a later count
	 * than the one current when it was posted.
	 */
	public int totalBytesWritten,percentWritten;
    @Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// A 32-bit window format, paired with the dithered background set in showMainActivity.
		window.setFormat(PixelFormat.RGBA_8888);
	}
	    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // Both permissions are needed; if either is missing, both are requested and the answer
        // arrives in onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED)
        showMainActivity();
        else
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, getResources().getInteger(R.integer.file_permission));
    }
    
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The first two results follow the order in which the permissions were requested. An empty
        // result (a cancelled request) or any denial closes the activity.
        if(grantResults.length>1 && grantResults[0]== PackageManager.PERMISSION_GRANTED
                && grantResults[1]== PackageManager.PERMISSION_GRANTED)
            showMainActivity(); else
            finish();
    }
    public void showMainActivity()
    {
        findViewById(R.id.saveButton).setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN)
                    ((ImageView)findViewById(R.id.saveButtonImage)).setImageResource(R.drawable.button_overlay);
                if(event.getAction()==MotionEvent.ACTION_UP)
                    ((ImageView)findViewById(R.id.saveButtonImage)).setImageResource(R.drawable.button);
                // Returning false leaves the event unconsumed, so the view's other handling still
                // runs; the listener only swaps the pressed image.
                return false;
            }

        });

        findViewById(R.id.cancelButton).setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN)
                    ((ImageView)findViewById(R.id.cancelButtonImage)).setImageResource(R.drawable.button_overlay);
                if(event.getAction()==MotionEvent.ACTION_UP)
                    ((ImageView)findViewById(R.id.cancelButtonImage)).setImageResource(R.drawable.button);
                return false;
            }

        });

        findViewById(R.id.selectFolder).setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN)
                    ((ImageView)findViewById(R.id.selectFolderImage)).setImageResource(R.drawable.button_overlay);
                if(event.getAction()==MotionEvent.ACTION_UP)
                    ((ImageView)findViewById(R.id.selectFolderImage)).setImageResource(R.drawable.button);
                return false;
            }

        });
        findViewById(R.id.main_layout).getBackground().setDither(true);
        progressBar=findViewById(R.id.fileProgress);
        
  	   if(!adFree)
  	   {
	        ((LinearLayout)findViewById(R.id.adview)).removeAllViews();
	  	    AdView adView = new AdView(this);
	  	   	adView.setAdSize(AdSize.BANNER);
	  	    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	  	    LinearLayout layout = this.findViewById(R.id.adview);
	  	    layout.addView(adView);
	  	    AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
  	   }
  	   else
  		   findViewById(R.id.adview).setVisibility(View.GONE);  	   
  	   
  	   theIntent=getIntent();
       System.out.println(theIntent.toString());
  	   if(theIntent!=null && theIntent.getData()!=null)
  	   {
  		 try
  		 {
  		   Cursor c=getContentResolver().query(theIntent.getData(), null, null, null, null);
  		   if(c!=null)
  		   {
	  		   // The result of moveToFirst is not checked. An empty cursor makes getString throw,
	  		   // and the catch below keeps the default name.
	  		   c.moveToFirst();
	  		   int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
	
	  		   if (nameIndex >= 0)
	  		   {
	  			   String displayName = c.getString(nameIndex);
	  			   // getName strips any path parts, so a display name of "a/b.txt" becomes
	  			   // "b.txt".
	  			   attachmentFileName = displayName == null ? null : new File(displayName).getName();
	  		   }
	  		   c.close();
  		   }
  		   else
  		   {
  			 if(!theIntent.getData().toString().startsWith("content://"))
  			 {
	  			attachmentFileName=theIntent.getData().toString().substring(theIntent.getData().toString().lastIndexOf("/")+1);
	            System.out.println(attachmentFileName);
  				isAlreadySaved=true;
  			 }
  		   }
  		 }
  		 catch(Exception e)
  		 {
             e.printStackTrace();  			
  		 }
  	   }
  	   // Runs before sizing or saving; finish plus return stops the rest of the setup.
  	   if(theIntent!=null && isAppPrivateFile(theIntent.getData()))
  	   {
  		   Toast.makeText(this,"This file cannot be saved",Toast.LENGTH_LONG).show();
  		   finish();
  		   return;
  	   }
  	    try {
            // Size comes from the plain file path first. A zero or failed result falls back to
            // counting the stream's bytes.
            fileSize=new File(theIntent.getData().toString().replace("file://","")).length();
            if (fileSize==0)
                throw new Exception();
        } catch (Exception e1) {
            e1.printStackTrace();
            try {
                // available() is only what can be read without blocking, so count the whole stream
                InputStream sizeStream = getContentResolver().openInputStream(getIntent().getData());
                long total = 0;
                int bytesRead;
                byte[] buffer = new byte[8192];
                while((bytesRead=sizeStream.read(buffer))>0)
                    total+=bytesRead;
                sizeStream.close();
                fileSize = total;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this,"Your GMail version is not supported",Toast.LENGTH_LONG).show();
                finish();
            }
        }
        DecimalFormat df=new DecimalFormat("#.00");
  	   // Defaults to the external storage root until openDialog stores a chosen folder under
  	   // "filepath".
  	   filePath=getSharedPreferences("gmailattachment", MODE_PRIVATE).getString("filepath", Environment.getExternalStorageDirectory().toString());
  	   ((TextView)findViewById(R.id.currentFolder)).setText(filePath);
  	   ((EditText)findViewById(R.id.fileName)).setText(attachmentFileName);
  	   // Examples: 512 bytes shows as "512.0 B"; 1536 gives 1.5, shown as "1.50 KB"; 3145728 shows
  	   // as "3.00 MB".
  	   if(fileSize<1024)
  		 ((TextView)findViewById(R.id.fileSize)).setText(String.valueOf(fileSize)+" B");
  	   else if (fileSize<1024*1024)
  		 ((TextView)findViewById(R.id.fileSize)).setText(df.format(fileSize/(1024.0f))+" KB");
  	   else 
  		 ((TextView)findViewById(R.id.fileSize)).setText(df.format(fileSize/(1024*1024.0f))+" MB");
    }
    
    public void openDialog(View v)
    {
        // A directory-only chooser that also allows typing a custom path.
        StorageChooser chooser = new StorageChooser.Builder()
                .withActivity(GmailAttachmentDownloadActivity.this)
                .withFragmentManager(getFragmentManager())
                .withMemoryBar(true)
                .allowCustomPath(true)
                .shouldResumeSession(true)
                .setType("dir")
                .build();

        chooser.show();
// get path that the user has chosen
        chooser.setOnSelectListener(new StorageChooser.OnSelectListener() {
            @Override
            public void onSelect(String path) {
            ((TextView)findViewById(R.id.currentFolder)).setText(path);
      	    // commit writes synchronously. filePath is updated as well, so the next save thread
      	    // uses the new folder.
      	    SharedPreferences.Editor spe= getSharedPreferences("gmailattachment", MODE_PRIVATE).edit();
      	    spe.putString("filepath", path);
      	    spe.commit();
            filePath=path;
            }
        });
    }
    public void saveFile(View v)
    {
    	// The first tap starts a worker with overwrite off, and running blocks a second copy. A
    	// tap during a copy does nothing, because saved is still false.
    	if(!running&&!saved)
    	{
    		running=true;
    		saveFile save=new saveFile();
    		save.setOverwrite(false);
    		save.start();
    	}
    	if(saved)
    	{
    		try
    		{
    		// No MIME type is set, so the receiving app works from the URI. getUriForFile throws
    		// for paths outside the provider's configured roots, and that lands in the toast
    		// below.
    		Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
    		intent.setData(FileProvider.getUriForFile(this, "com.gartenia.attachmentdownload.provider",
    				new File(outputFileName)));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    		startActivity(intent);	
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    			Toast.makeText(this, "No applications found to handle this file type",Toast.LENGTH_LONG).show();
    		}
    	}
    }
    
    public void showOverWriteDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so only Yes or No closes it. No just dismisses the dialog; running was
        // already cleared by the first thread, so save can be tapped again.
        alertDialogBuilder.setMessage("Are you sure you want to overwrite the file?")
        .setTitle("File already exists!")
        .setCancelable(false)
        .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                	// running is not set here because run() sets it as its first step.
                	saveFile save=new saveFile();
            		save.setOverwrite(true);
            		save.start();                }
                })
        .setNegativeButton("No",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    dialog.cancel();
                }
            });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
    }
    public void exit(View v)
    {
    	finish();
    }

    private boolean isAppPrivateFile(Uri uri)
    {
    	if(uri==null)
    		return false;
    	return isInsideAppData(uri.toString().replace("file://",""))
    			|| ("file".equalsIgnoreCase(uri.getScheme()) && isInsideAppData(uri.getPath()));
    }

    private boolean isInsideAppData(String path)
    {
    	if(path==null)
    		return false;
    	try
    	{
    		// Canonical paths resolve ".." and links, so a path that climbs back into the data
    		// directory still matches.
    		String canonical=new File(path).getCanonicalPath();
    		String dataDir=new File(getApplicationInfo().dataDir).getCanonicalPath();
    		// Adding the separator stops a sibling with a common prefix from matching: with
    		// dataDir /data/user/0/com.a, the path /data/user/0/com.ab/f is outside.
    		return canonical.equals(dataDir) || canonical.startsWith(dataDir+File.separator);
    	}
    	catch(IOException e)
    	{
    		// A path that cannot be canonicalized is treated as private, so it is refused.
    		return true;
    	}
    }
    
    /**
     * One instance runs per save attempt. overwrite decides whether an existing non-empty target
     * triggers the prompt or gets replaced.
     */
    class saveFile extends Thread
    {
    	private boolean overwrite;
    	public void setOverwrite(boolean over)
    	{
    		overwrite=over;
    	}
    	public void run()
		{
	    	running=true;
    		// The name is read from the edit field when the thread runs, so renames typed before
    		// the tap are used.
    		attachmentFileName=((EditText)findViewById(R.id.fileName)).getText().toString();
	    		if(filePath==null||filePath.length()<2)
	    			filePath=Environment.getExternalStorageDirectory().toString();
	    		// Joins with exactly one '/': both "/sdcard/" and "/sdcard" with "a.pdf" give
	    		// "/sdcard/a.pdf". A folder shorter than two characters is first replaced by the
	    		// storage root.
	    		if(filePath.endsWith("/"))
	    			outputFileName=filePath+attachmentFileName;
	    		else
	    			outputFileName=filePath+"/"+attachmentFileName;
	    		File outputFile;
	    		long length = 0;
	    		try
	    		{
	    			 System.out.println(outputFileName);
	    			 outputFile=new File(outputFileName);
	    			 // length() returns 0 for a missing file, so only an existing non-empty file
	    			 // prompts; an empty existing file is overwritten without asking.
	    			 length=outputFile.length();
	    		}
    			catch(Exception e)
    			{
    				e.printStackTrace();        			
    			}
	    		System.out.println("File exists:" + length);
	    		if(length>0&&!overwrite)
	    		{
	    			// This thread then ends and clears running; the dialog's Yes path does the
	    			// copy.
	    			runOnUiThread(new Runnable(){
					    public void run(){
					    	showOverWriteDialog();
					    }
	    			});
	    		}
	    		else
	    		{
	    		saved=false;
	    		FileOutputStream outputStream=null;
	    		InputStream dataStream=null;
	    		InputStream is=null;
	    		try {
				// The private-file check is repeated at copy time and thrown as
				// FileNotFoundException, so it shows the same toast.
				if(isAppPrivateFile(getIntent().getData()))
					throw new FileNotFoundException(outputFileName);
				if(filePath==null||filePath.length()<2)
					filePath=Environment.getExternalStorageDirectory().toString();
				attachmentFileName=((EditText)findViewById(R.id.fileName)).getText().toString();
				if(filePath.endsWith("/"))
				{
				  // The target is created or truncated before the source stream is opened.
				  outputStream = new FileOutputStream(filePath+attachmentFileName);
				  outputFileName=filePath+attachmentFileName;
				}
				else
				{
				  outputStream = new FileOutputStream(filePath+"/"+attachmentFileName);
				  outputFileName=filePath+"/"+attachmentFileName;
				}
               dataStream=getContentResolver().openInputStream(getIntent().getData()); 			   
    		   byte[] buffer=new byte[1024];
    		   totalBytesWritten=0;
    		   int bytesRead;
			   
			   
			 // Copies 1 KB at a time and posts a progress update per chunk. For example, after 512
			 // of 2048 bytes the bar's layout weight becomes 0.25.
			 while((bytesRead=dataStream.read(buffer))>0)
			 {
			   outputStream.write(buffer,0,bytesRead);
			   totalBytesWritten+=bytesRead;
			   runOnUiThread(new Runnable(){
				    public void run(){
					    	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
					    	params.weight = totalBytesWritten/fileSize;
					    	progressBar.setLayoutParams(params);
					    }
    			});
			 }
			 System.out.println(totalBytesWritten);
// nothing came through the content resolver, so read the URI as a plain file path
if(totalBytesWritten==0)
{
	// A second pass reads the URI as a plain path. A progress update is posted only when the whole
	// percent changes, so a file sends at most about a hundred updates.
	File inputFile=new File(theIntent.getData().toString().replace("file://",""));
	is = new FileInputStream(inputFile);
	totalBytesWritten=0;
	while((bytesRead=is.read(buffer))>0)
	{
	   outputStream.write(buffer,0,bytesRead);
	   totalBytesWritten+=bytesRead;
	   if(percentWritten!=(int)(((float)totalBytesWritten*100.0)/fileSize))
		 runOnUiThread(new Runnable(){
			    public void run(){
		    	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
		    	params.weight = totalBytesWritten/fileSize;
		    	progressBar.setLayoutParams(params);
			    }
			   });
	   // Stores the percent just reached, so the next chunk posts only when that value moves.
	   percentWritten=(int)(((float)totalBytesWritten*100.0)/fileSize);
	}
}			 
				outputStream.flush();
				outputStream.close();          
				// Reached only after a full copy and close; any exception leaves saved false.
				saved=true;
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					runOnUiThread(new Runnable(){
					    public void run(){
					        Toast toast = Toast.makeText(GmailAttachmentDownloadActivity.this, "Please specify a valid output location or file name", Toast.LENGTH_LONG);
					        toast.show();
					    }
					});
				} catch (IOException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable(){
					    public void run(){
					        Toast toast = Toast.makeText(GmailAttachmentDownloadActivity.this, "Please specify a valid output location or file name", Toast.LENGTH_LONG);
					        toast.show();
					    }
					});
				} finally {
					// Closes whichever streams were opened. The output stream is closed again even
					// after the earlier close on success.
					try {
						if(dataStream!=null)
							dataStream.close();
						if(is!=null)
							is.close();
						if(outputStream!=null)
							outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(saved)
				{
					// The save button now reads "Open file" and, since saved is true,
					// saveFile(View) opens the copy. The name is locked and the folder picker is
					// hidden.
					runOnUiThread(new Runnable(){
					    public void run(){
					        Toast toast = Toast.makeText(GmailAttachmentDownloadActivity.this, "File saved!", Toast.LENGTH_LONG);
					        toast.show();
							 ((TextView)findViewById(R.id.saveButtonText)).setText("Open file");
							 ((TextView)findViewById(R.id.saveButtonText)).setText("Open file");
							 ((TextView)findViewById(R.id.cancelButtonText)).setText("Close");  
							 ((EditText)findViewById(R.id.fileName)).setFocusable(false);
							 findViewById(R.id.selectFolder).setVisibility(View.GONE);
					    }
					});					
				}
				}
	    		// Cleared on every path through run, including the prompt branch, so the next tap
	    		// can start a new thread.
	    		running=false;
	    		
    	}
    }
}
