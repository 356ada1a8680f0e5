/*
 * Unpacks the zipped main database, bundled as a raw resource, into a ".tmp" file in the app's
 * database directory on a background thread, then reports to a DatabaseInitializationListener on
 * the UI thread. ZipUtil.unzip is given this task as its ProgressListener. onPublishProgress feeds
 * counts through publishProgress to onProgressUpdate, and onProgressCancel cancels the task.
 * doInBackground returns 0 on success or -1 on an I/O exception, which onPostExecute maps to the
 * completion or error callback. The listener is called without a null check, so one must be
 * supplied.
 */
package com.lornetra.talriLia.db;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lornetra.talriLia.common.R;
import com.lornetra.talriLia.common.util.ProgressListener;
import com.lornetra.talriLia.common.util.ZipUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

public class InitMainDatabaseTask extends AsyncTask<Void, Long, Integer> implements ProgressListener
{
	private static final String TAG = InitMainDatabaseTask.class.getSimpleName();

	private static final String DATABASE_NAME = Constants.database.MAIN_DATABASE_NAME;

	private DatabaseInitializationListener mListener;
	private Context mContext;

	public InitMainDatabaseTask(Context context, DatabaseInitializationListener listener)
	{
		super();

		mContext = context;
		mListener = listener;
	}

	@Override
	protected Integer doInBackground(Void... unused)
	{
		// load the file
		{
			InputStream inputStream = mContext.getResources().openRawResource(R.raw.lornetra);
			ZipInputStream zipInputStream = new ZipInputStream(inputStream);

			// create the databases directory
			{
				File file = new File(Constants.database.getDatabasePath(mContext));

				if (!file.exists())
				{
					// mkdir creates only the last directory of the path, so its parent, the app's
					// data directory, has to exist already.
					file.mkdir();
				}
			}

			// unzip the file to a temporary file name
			String tmpFilePath = String.format("%s%s.tmp", Constants.database.getDatabasePath(mContext), DATABASE_NAME);

			try
			{
				// unzip writes the target file, for example
				// "/data/data/a.b/databases/lornetra.talrilia.db.tmp". Any progress it reports
				// arrives at onPublishProgress, and any cancel request at onProgressCancel.
				ZipUtil.unzip(zipInputStream, tmpFilePath, this);

				// remove any existing copy on the sd card
				{
					File tmpFile = new File(tmpFilePath);
					// Builds a path on external storage from the temp file's name, e.g.
					// "/mnt/sdcard/lornetra.talrilia.db.tmp".
					File sdFile = new File(String.format("/mnt/sdcard/%s", tmpFile.getName()));

					// The external copy is deleted only if it exists and is writable. Otherwise it
					// is left in place, and the task still returns 0.
					if (sdFile.exists() && sdFile.canWrite())
					{
						sdFile.delete();
					}
				}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				// -1 makes onPostExecute call the error callback instead of the completion
				// callback.
				return -1;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return -1;
			}
		}

		// This return is reached only when unzip finished without throwing.
		return 0;
	}
	
	@Override
	protected void onProgressUpdate(Long... progressValues)
	{
		// progressValues[0] is the current count and [1] the total, in the order onPublishProgress
		// passes them.
		mListener.onUpdateDatabaseInitializationProgress(DATABASE_NAME, progressValues[0], progressValues[1]);
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		if (result == 0)
		{
			Log.v(TAG, String.format("Main database unpack complete"));
			mListener.onDatabaseInitializationComplete(DATABASE_NAME);
		}
		else
		{
			Log.v(TAG, String.format("Main database unpack error"));
			mListener.onDatabaseInitializationError(DATABASE_NAME);
		}
	}

	@Override
	public void onPublishProgress(long currentCount, long totalCount)
	{
		// publishProgress is called on the background thread, and AsyncTask delivers the values to
		// onProgressUpdate on the UI thread.
		super.publishProgress(currentCount, totalCount);
	}

	@Override
	public void onProgressCancel()
	{
		// Once the task is cancelled, AsyncTask runs onCancelled instead of onPostExecute, so the
		// listener gets neither the completion nor the error callback.
		this.cancel(true);
	}

	@Override
	public void onProgressComplete()
	{
	}
}
