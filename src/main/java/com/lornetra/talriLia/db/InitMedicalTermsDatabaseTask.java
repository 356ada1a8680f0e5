/*
 * Unpacks the zipped medical terms database, bundled as a raw resource, into a ".tmp" file beside
 * the main database, reporting to an optional listener. It follows the same path as the main
 * database task. ZipUtil.unzip calls back into onPublishProgress and onProgressCancel,
 * doInBackground returns 0 or -1, and onPostExecute turns that result into a callback. Unlike that
 * task, it doesn't create the database directory, and it checks the listener for null, so passing
 * null runs the unpack silently.
 */
package com.lornetra.talriLia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.lornetra.talriLia.common.R;
import com.lornetra.talriLia.common.util.ProgressListener;
import com.lornetra.talriLia.common.util.ZipUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

public class InitMedicalTermsDatabaseTask extends AsyncTask<Void, Long, Integer> implements ProgressListener
{
	private static final String TAG = InitMedicalTermsDatabaseTask.class.getSimpleName();

	private static final String DATABASE_NAME = Constants.database.MEDICAL_TERMS_DATABASE_NAME;

	private Context mContext;
	private SQLiteDatabase mDatabase;
	private DatabaseInitializationListener mListener;

	public InitMedicalTermsDatabaseTask(Context context, SQLiteDatabase database, DatabaseInitializationListener listener)
	{
		super();

		mContext = context;
		mDatabase = database;
		mListener = listener;
	}

	@Override
	protected Integer doInBackground(Void... unused)
	{
		// load the file
		{
			InputStream inputStream = mContext.getResources().openRawResource(R.raw.medical_terms);
			ZipInputStream zipInputStream = new ZipInputStream(inputStream);

			// get a temporary filename
			String tmpFilePath = String.format("%s%s.tmp", Constants.database.getDatabasePath(mContext), DATABASE_NAME);

			try
			{
				// The target is "<database directory>medical_terms.db.tmp". This task doesn't
				// create that directory.
				ZipUtil.unzip(zipInputStream, tmpFilePath, this);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				// Both kinds of failure return -1, which leads to the error callback.
				return -1;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return -1;
			}
		}

		return 0;
	}

	@Override
	protected void onProgressUpdate(Long... progressValues)
	{
		// With a null listener, progress updates are dropped.
		if (null != mListener)
		{
			mListener.onUpdateDatabaseInitializationProgress(DATABASE_NAME, progressValues[0], progressValues[1]);
		}
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		// Both branches need a listener, so without one the result is discarded. Any non-zero
		// result, here -1, goes to the error branch.
		if (null != mListener && result == 0)
		{
			Log.v(TAG, String.format("Med terms database unpack complete"));
			mListener.onDatabaseInitializationComplete(DATABASE_NAME);
		}
		else if (null != mListener)
		{
			Log.v(TAG, String.format("Med terms database unpack error"));
			mListener.onDatabaseInitializationError(DATABASE_NAME);
		}
	}

	@Override
	public void onPublishProgress(long currentCount, long totalCount)
	{
		// This runs on the background thread, and AsyncTask hands the two values to
		// onProgressUpdate on the UI thread.
		publishProgress(currentCount, totalCount);
	}

	@Override
	public void onProgressCancel()
	{
		// A cancelled AsyncTask skips onPostExecute, so no completion or error callback follows.
		this.cancel(true);
	}

	@Override
	public void onProgressComplete()
	{
	}
}
