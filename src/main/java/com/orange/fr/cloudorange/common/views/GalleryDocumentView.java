/*
 * Displays one document in the gallery and picks one of four layouts from the FileDto: an
 * infected-file notice, an inline text viewer for names ending in ".txt" or ".TXT", an icon with
 * an open button when a MIME type is known, or a generic layout otherwise. For text files, setFile
 * starts LoadFileInfoTask, which reads the stored file record off the UI thread. Its result either
 * loads the local copy into the WebView or calls downloadFile to fetch it behind a loading popup.
 * activate reads fileId, isTextFile and isDownloaded, so it shows the popup again until the task
 * has marked the file as downloaded.
 */
package com.orange.fr.cloudorange.common.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.database.FileDao;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.DownloadFileDto;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.model.DownloadState;
import com.orange.fr.cloudorange.common.services.manager.CacheUpdaterServiceManager;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;

public class GalleryDocumentView extends OneFileViewBaseView implements ItemCallback  {

    static final AppLogger log = AppLogger.forClass(GalleryDocumentView.class);
    private FileDto file;
    private String fileId;
    private String fileName;

    private ImageView iconView;
    /**
     * Set to true only by setFile, for names with a .txt or .TXT suffix; activate reads it to
     * decide whether a loading popup is needed.
     */
    public boolean isTextFile=false;
    /**
     * Written by LoadFileInfoTask once the stored record is read; it stays false until then, so
     * activate shows the popup until the task reports a local copy.
     */
    public boolean isDownloaded=false;
    private WebView webView;
    private LinearLayout txtLayout;
    private RelativeLayout docLayout;
    private RelativeLayout otherLayout;
    /**
     * Starts false; downloadFile shows the loading popup only when this is true.
     */
    boolean showLoading=false;
    View openButton;
    Context context;
    private FileDao fileStore;

    Handler handler;
    /**
     * Set to true by downloadDoc just before the download request is queued.
     */
    boolean downloading;

    public GalleryDocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        fileStore = FileDao.getInstance();
        handler=new Handler();
        downloading=false;
        
    }

    @Override
    public void activate() {
        super.activate();
        // A null fileId means setFile has not run yet, so there is nothing to wait for; downloaded
        // or non-text files need no popup.
        if (fileId!=null && !isDownloaded && isTextFile){
            PopupManager.getInstance().showPopupWithArgs((BaseActivity) context, PopupManager.PopupType.LOADING,
                    false, true,null);
        }

    }

    // ---------------------------------------------------
    //
    //                       FILE HANDLING
    //
    // ---------------------------------------------------

    @Override
    public void setFile(FileDto file) {
        // The file argument is dereferenced at once, so it must not be null.
        this.fileId = file.getId();
        this.file = file;
        this.fileName = file.getName();
        // This lookup is null-checked before use; the infected-file and generic layouts are looked
        // up without a check.
        final LinearLayout txtlayout = (LinearLayout) findViewById(R.id.txt_layout);
        if (file.isInfected()) {
            this.otherLayout = (RelativeLayout) findViewById(R.id.other_layout);
            otherLayout.setVisibility(View.GONE);
            if (txtlayout != null) {
                txtlayout.setVisibility(View.GONE);
            }
            findViewById(R.id.layoutInfectedFile).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutInfectedFile).setVisibility(View.GONE);
            // The suffix test is case-sensitive apart from these two spellings, so "notes.Txt"
            // falls through to the MIME-type branch.
            if ((this.fileName.endsWith(".txt")) || (this.fileName.endsWith(".TXT"))) {
                isTextFile = true;
                // The store lookup runs in the background; the layout is chosen later in
                // applyFileState, on the task's result.
                AsyncTaskManager.getInstance().execute( new LoadFileInfoTask((BaseActivity) context),
                        AsyncTaskManager.TaskUniqueness.not_unique);
            } else {
                // With a known MIME type the file is shown as an icon plus an open button, whose
                // listener receives this view.
                if (file.getMimeType() != null) {

                    this.iconView = (ImageView) findViewById(R.id.icoLarge);
                    this.iconView.setImageResource(file.getIconResource());
                    this.docLayout = (RelativeLayout) findViewById(R.id.doc_layout);
                    this.docLayout.setVisibility(View.VISIBLE);
                    this.openButton=findViewById(R.id.openButton);

                    openButton.setOnClickListener(new GalleryDocumentClickListener(this));
                } else {
                    this.otherLayout = (RelativeLayout) findViewById(R.id.other_layout);
                    this.otherLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    final void downloadDoc() {
        // The file is looked up again in CacheManager by id; if it is not cached, only an error is
        // logged and nothing is requested.
        FileDto fileDto = CacheManager.getInstance().getFileById(this.fileId);
        if (fileDto != null) {
            String mimeType = fileDto.getMimeType();
            this.downloading = true;
            // The MIME type read above is handed to DocumentDownloadCallback along with this view.
            CacheUpdaterServiceManager.getInstance().downloadFile(
                    new DownloadFileDto(this.fileId, DownloadFileDto.DownloadPriority.HIGH,
                    DownloadFileDto.DownloadType.NOTIFIER, new DocumentDownloadCallback(this, mimeType)));
        } else {
            log.error("downloadDoc", "the file id " + this.fileId + " is not found.");
        }
    }
    /**
     * Queues a HIGH priority NOTIFIER download of fileId; progress and completion go to a
     * DownloadStatusCallback bound to this view.
     */
    public void downloadFile(){
        if (showLoading) {
            PopupManager.getInstance().showPopupWithArgs((BaseActivity) context, PopupManager.PopupType.LOADING,
                    false, true,null);
        }
        CacheUpdaterServiceManager.getInstance().downloadFile(
                new DownloadFileDto(fileId, DownloadFileDto.DownloadPriority.HIGH, DownloadFileDto.DownloadType.NOTIFIER,
                        new DownloadStatusCallback(this)));
    }


    /**
     * Its result type is the FileDao record from the dao package, a different class from the
     * database FileDao held in fileStore.
     */
    class LoadFileInfoTask extends ActivityTask<Void, Void, com.orange.fr.cloudorange.common.dao.FileDao> {

        public LoadFileInfoTask(Activity context) {
            super(context);
        }

        @Override
        protected com.orange.fr.cloudorange.common.dao.FileDao doInBackground(Void... params) {
            return loadFileInfo(params);
        }
        @Override
        protected void handleResult(com.orange.fr.cloudorange.common.dao.FileDao file){
            applyFileState(file);
        }

        protected com.orange.fr.cloudorange.common.dao.FileDao loadFileInfo(Void... params){
            // Yields null when the view has no file yet; applyFileState then treats the file as
            // not downloaded.
            return file != null ? fileStore.getFileById(GalleryDocumentView.this.file.getId())
                : null;
        }
        protected void applyFileState(com.orange.fr.cloudorange.common.dao.FileDao file){
            // Downloaded needs a record, status Downloaded and a non-empty local path. For
            // example, a record with status Downloaded but local file "" still counts as not
            // downloaded.
            isDownloaded = (file != null) && (file.getStatus() == DownloadState.Downloaded) &&
                    (file.getLocalFile() != null) && (!file.getLocalFile().equals(""));
            log.info("internalOnPostExecute", "isDownloaded = " + isDownloaded);
            // Offline with no local copy, nothing can be fetched or shown. The icon layout is
            // shown with its open button hidden, and the loading popup is closed.
            if ((NetworkHelper.isNetworkAvailable()==false) && (!isDownloaded)){
                iconView = (ImageView) findViewById(R.id.icoLarge);
                iconView.setImageResource(GalleryDocumentView.this.file.getIconResource());
                docLayout = (RelativeLayout) findViewById(R.id.doc_layout);
                docLayout.setVisibility(View.VISIBLE);
                openButton=findViewById(R.id.openButton);
                openButton.setVisibility(View.GONE);
                PopupManager.getInstance().closePopup((BaseActivity) context, PopupManager.PopupType.LOADING);

            }else{
                txtLayout = (LinearLayout) findViewById(R.id.txt_layout);
                txtLayout.setVisibility(View.VISIBLE);
                final View progressView=findViewById(R.id.progressBar);

                webView = (WebView) findViewById(R.id.document_viewer);
                webView.getSettings().setBuiltInZoomControls(false);
                // The client shows the progress bar while a page loads and hides it when loading
                // ends.
                webView.setWebViewClient(new LoadingWebViewClient(progressView));
                log.debug("txt file meta donwloaded?: " + isDownloaded);
                if (isDownloaded){
                    String fullPath = StorageUtils.getBasePath(context) +  "/" + file.getLocalFile();
                    webView.loadUrl("file://" + fullPath);
                    PopupManager.getInstance().closePopup((BaseActivity) context, PopupManager.PopupType.LOADING);

                }else {
                    // Without a local copy the file is fetched; any loading popup already shown
                    // stays open here.
                    downloadFile();
                }

            }
        }

        @Override
        public boolean isCancellable(){
            return false;
        }
    }

    /**
     * Shows its progress view between page start and page finish; a null progress view is
     * tolerated.
     */
    private class LoadingWebViewClient extends WebViewClient{
        private View progressView;

        public LoadingWebViewClient(View progressView){
            this.progressView=progressView;
        }

        @Override
        public void onPageStarted(WebView view,String url,Bitmap favicon){
            if (progressView!=null){
                progressView.setVisibility(View.VISIBLE);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view,String url){
            if (progressView!=null){
                progressView.setVisibility(View.GONE);
            }
            super.onPageFinished(view,url);
        }

    }

}
