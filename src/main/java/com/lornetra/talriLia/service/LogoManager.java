/*
 * Fetches a co-brand logo bitmap in the background, caches it in a single file under the app's
 * logo path, and reports it to a listener. Requests go through a shared queue, and the latest task
 * is held in a static field. The task reads the member's first saved insurance item. It then
 * tries, in order, a co-brand logo URL, the employer's logo and the carrier's logo, stops at the
 * first bytes obtained and writes them over the cached file. When a task was allowed to use the
 * cached file, its completion enqueues a second task that must fetch from the network.
 */
package com.lornetra.talriLia.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.common.util.RemoteUtil;
import com.lornetra.talriLia.model.NarrowNetworkCoBrandData;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.ExecutorAsyncTask;
import com.lornetra.talriLia.my.InsuranceDataItem;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaQueueManager;
import com.talrilia.auth.AuthCore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

import org.apache.http.NoHttpResponseException;
import org.json.JSONObject;

public class LogoManager {
    /**
     * Latest task created; each request overwrites it, as does the follow-up task queued after a
     * completion that allowed the cached file.
     */
    private static LogoTask mLogoTask;

    public interface LogoListener {
        void onLogoFetched(Bitmap b);
    }

    /**
     * Queues a fetch only, and the listener is called later from onPostExecute. waitForNetwork
     * becomes the task's allow-existing flag, so true lets the cached file be delivered first and
     * then triggers a network-only follow-up fetch.
     */
    public static void getCobrandLogo(
        Context context,
        LogoListener listener,
        boolean waitForNetwork,
        NarrowNetworkCoBrandData coBrandData
    ) {
        mLogoTask = new LogoTask(context, listener, waitForNetwork, coBrandData);
        MyTalriliaQueueManager.enqueue(mLogoTask);
    }

    /**
     * Queues the same fetch as getCobrandLogo. If the cached file is already on disk, it also
     * decodes it and calls the listener at once on the caller's thread, so the listener can be
     * called more than once.
     */
    public static void getCobrandLogoSyncAndAsync(
        Context context,
        LogoListener listener,
        boolean waitForNetwork,
        NarrowNetworkCoBrandData coBrandData
    ) {
        mLogoTask = new LogoTask(context, listener, waitForNetwork, coBrandData);
        MyTalriliaQueueManager.enqueue(mLogoTask);
        // Same name the task builds from two literals; both must stay equal for the cached logo to
        // be found.
        File coBrandLogoFile = new File(
            NonDbConstants.file.getLogoPath(context) + "lornetra.talriLia.logo"
        );
        if (coBrandLogoFile.exists()) {
            listener.onLogoFetched(
                BitmapFactory.decodeFile(coBrandLogoFile.getPath())
            );
        }
    }

    /**
     * Background fetch whose result stays in mBitmap until onPostExecute hands it to the listener;
     * a null bitmap is delivered when nothing was loaded.
     */
    public static class LogoTask extends ExecutorAsyncTask<Void, Void, Void> {
        private Context mContext;
        private LogoListener mListener;
        private Bitmap mBitmap;
        /**
         * When true, the cached file may seed mBitmap, and the completed task enqueues a copy of
         * itself with this flag set to false.
         */
        private boolean mAllowUseExisting;
        private NarrowNetworkCoBrandData mCoBrandData;

        public LogoTask(
            Context context,
            LogoListener l,
            boolean allowExisting,
            NarrowNetworkCoBrandData coBrandData
        ) {
            mCoBrandData = coBrandData;
            mContext = context;
            mListener = l;
            mAllowUseExisting = allowExisting;
        }

        @Override
        protected Void doInBackground(Void... args) {
            File coBrandLogoFile = new File(
                NonDbConstants.file.getLogoPath(mContext) + "lornetra.talriLia" + ".logo"
            );
            if (!this.isCancelled()) {
                // Seeds the result from the cache; a later successful download replaces it,
                // otherwise the listener gets this cached bitmap.
                if (coBrandLogoFile.exists() && mAllowUseExisting) {
                    mBitmap = BitmapFactory.decodeFile(coBrandLogoFile.getPath());
                }

                // Makes sure the logo directory exists before the file is written below.
                coBrandLogoFile.getParentFile().mkdirs();
                if (!this.isCancelled()) {
                    DocumentDatabase documentDatabase = new DocumentDatabase(mContext);
                    // The member id is the document key for the saved insurance data.
                    String documentId = AuthCore.getInstance().getMemberId();
                    List<MyTalriliaDataItem> dataItems = null;

                    try {
                        dataItems = documentDatabase.getSavedDataItemsSync(
                            documentId, MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE
                        );
                    } catch (Exception e) {
                        // whatever failure there was, a null dataItems will be picked up
                    }

                    InsuranceDataItem insurance;
                    // Only the first saved item is used; with none, a new item is built so the id
                    // checks below still run.
                    if ((dataItems != null) && (dataItems.size() > 0)) {
                        insurance = (InsuranceDataItem) dataItems.get(0);
                    } else {
                        insurance = new InsuranceDataItem();
                    }

                    int carrierId = insurance.getCarrierId();
                    int employerId = insurance.getEmployerId();
                    // Set true when the co-brand fetch fails with a malformed URL or the employer
                    // URL is malformed. It is read only when the carrier URL is also malformed, to
                    // decide whether to delete the cached file.
                    boolean naughtyId = false;
                    // With neither id positive the cached file is removed, though mBitmap may
                    // still hold the copy decoded above.
                    if ((carrierId <= 0) && (employerId <= 0)) {
                        coBrandLogoFile.delete();
                    }

                    byte[] bytes = null;
                    // The co-brand URL is tried first, and its bytes are used directly as the
                    // image with no JSON lookup.
                    if ((mCoBrandData != null) && (mCoBrandData.getLogo() != null)) {
                        Uri.Builder coBrandLogoUri = Uri.parse(mCoBrandData.getLogo()).buildUpon();
                        String coBrandLogoUrl = coBrandLogoUri.build().toString();
                        naughtyId = true;
                        try {
                            bytes = RemoteUtil.readUrlToByteBuffer(coBrandLogoUrl);
                            naughtyId = false;
                        } catch (NoHttpResponseException nhre) {
                            // No HTTP response cancels the whole task, so no later source is tried
                            // and onCancelled runs instead of onPostExecute.
                            this.cancel(true);
                            return null;
                        } catch (MalformedURLException murle) {
                            // fall off down the rathole
                        } catch (Exception e) {
                            e.printStackTrace();
                            naughtyId = false;
                        }
                    }

                    // the employer logo is tried before the carrier logo
                    if ((bytes == null) && (employerId > 0)) {
                        Uri.Builder employerUrl = Uri.parse(
                            NonDbConstants.url.EMPLOYERS_SOLUTIONS_URL
                        ).buildUpon();

                        // Builds base/employers/<id>.json?logo_size=android; for example, id 42
                        // gives .../employers/42.json?logo_size=android, whose JSON logo field
                        // names the image.
                        employerUrl.appendEncodedPath("employers");
                        employerUrl.appendEncodedPath(employerId + ".json");
                        employerUrl.appendQueryParameter("logo_size", "android");
                        String urlStr = employerUrl.build().toString();
                        try {
                            bytes = this.getLogoBytes(urlStr);
                        } catch (NoHttpResponseException nhre) {
                            this.cancel(true);
                            return null;
                        } catch (MalformedURLException murle) {
                            // fall off down the rathole
                            naughtyId = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Carrier logo is the last fallback, tried only when neither earlier source
                    // produced bytes.
                    if ((bytes == null) && (carrierId > 0)) {
                        Uri.Builder carrierUrl = Uri.parse(
                            NonDbConstants.url.EMPLOYERS_SOLUTIONS_URL
                        ).buildUpon();

                        carrierUrl.appendEncodedPath("carriers");
                        carrierUrl.appendEncodedPath(carrierId + ".json");
                        carrierUrl.appendQueryParameter("logo_size", "android");
                        String urlStr = carrierUrl.build().toString();
                        try {
                            bytes = this.getLogoBytes(urlStr);
                        } catch (NoHttpResponseException nhre) {
                            this.cancel(true);
                            return null;
                        } catch (MalformedURLException murle) {
                            // fall off down the rathole
                            if (naughtyId) {
                                // Deletes the cached file only if naughtyId is still set from an
                                // earlier malformed URL.
                                coBrandLogoFile.delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Downloaded bytes replace the cached file and are then decoded for the
                    // listener; a write failure is only logged, and decoding still proceeds.
                    if (!this.isCancelled() && (bytes != null)) {
                        try {
                            coBrandLogoFile.delete();
                            BufferedOutputStream logoFileOutputStream = new BufferedOutputStream(
                                new FileOutputStream(coBrandLogoFile)
                            );
                            logoFileOutputStream.write(bytes);
                            logoFileOutputStream.flush();
                            logoFileOutputStream.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }

                        // Checked again because cancellation can arrive while the file is being
                        // written.
                        if (!this.isCancelled()) {
                            mBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Get a URL, decode the result's JSON "logo" property, then follow that URL
         * to return the actual bytes of the logo.
         * @param urlStr the service URL
         * @return bytes of the logo destination resource or null if no logo property value
         * @throws Exception if reading or parsing fails
         */
        private static byte[] getLogoBytes(String urlStr) throws Exception {
            String contents = RemoteUtil.readUrl(urlStr);
            JSONObject logoObject = new JSONObject(contents);
            // A missing or empty logo field yields null, which lets the caller fall through to the
            // next source.
            String logoUrl = logoObject.optString("logo", "");
            return !TextUtils.isEmpty(logoUrl)
                ? RemoteUtil.readUrlToByteBuffer(logoUrl)
                : null;
        }

        @Override
        protected void onCancelled() {
            // Reports completion to the queue on the cancel path as well, since onPostExecute does
            // not run after a cancel.
            MyTalriliaQueueManager.reportDone(this);
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mListener != null) {
                // mBitmap may be null when no source produced a decodable image.
                mListener.onLogoFetched(mBitmap);
            }

            if (mAllowUseExisting) {
                // The follow-up task has the flag false, so it neither reads the cache nor queues
                // another task, which ends the chain.
                mLogoTask = new LogoTask(mContext, mListener, false, mCoBrandData);
                MyTalriliaQueueManager.enqueue(mLogoTask);
            }

            MyTalriliaQueueManager.reportDone(this);
            super.onPostExecute(aVoid);
        }
    }

}
