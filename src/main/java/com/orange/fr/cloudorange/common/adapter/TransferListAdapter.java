/*
 * Shows FileTransferDao items as TransferCenterView rows and registers in-progress rows with the
 * transfer or sync service manager so progress reaches the view. Each view's tag records the
 * category it was registered under, so getView can unregister a recycled view before binding
 * another item to it. The adapter tracks one view each for download, upload and sync.
 * notifyDataSetChanged hands all three manager observers a null before refreshing. Row and cancel
 * clicks go through TransferItemClickListener and CancelClickListener, which read the
 * package-visible listener field.
 */
package com.orange.fr.cloudorange.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.services.fileTransfer.ProgressListener;
import com.orange.fr.cloudorange.common.services.manager.FileTransferServiceManager;
import com.orange.fr.cloudorange.common.services.manager.SyncServiceManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.views.content.TransferCenterView;

import java.util.List;

public class TransferListAdapter extends ArrayAdapter {

    private static final AppLogger LOG = AppLogger.forClass(TransferListAdapter.class);

    /**
     * Package-visible so the click listener classes can reach it; when null, they ignore clicks.
     */
    TransferActionListener listener;
    /**
     * Each of these three fields holds the last view registered for that category's progress;
     * getView clears a field when that same view is rebound to an item that is not in progress.
     */
    private TransferCenterView uploadView;
    private TransferCenterView downloadView;
    private TransferCenterView syncView;

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public TransferListAdapter(Context context, List<FileTransferDao> details, TransferActionListener listener) {
        super(context, 0, details);
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // Every observer is set to null before the superclass refresh, and getView registers views
        // again for the in-progress rows it binds.
        FileTransferServiceManager.getInstance().setFileTransferOutgoingObserver(TransferCategory.Download, null, false);
        FileTransferServiceManager.getInstance().setFileTransferOutgoingObserver(TransferCategory.Upload, null, false);
        SyncServiceManager.getInstance().setFileTransferOutgoingObserver((ProgressListener) null, true);
        super.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Every row is a TransferCenterView, so one view type suffices.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Items that cannot be fetched get id 0.
        FileTransferDao item = getItemAt(position);
        if(item != null)
            return item.getId();
        return 0;
    }

    public FileTransferDao getItemAt(int position)
    {
        FileTransferDao item = null;
        // An out-of-range position or an element that is not a FileTransferDao is logged and
        // becomes null instead of an exception.
        try {
            item = (FileTransferDao)super.getItem(position);
        } catch (Exception e) {
            LOG.error("getItem", "Unable to get item at position " + position, e);
        }
        return item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TransferCenterView view = null;

        // A position beyond the count or a null item gives a null view.
        if (getCount() > position) {

            FileTransferDao item = getItemAt(position);
            if(item != null) {
                // Only a TransferCenterView is reused; any other recycled view is replaced.
                if (convertView == null || !(convertView instanceof TransferCenterView)) {
                    view = new TransferCenterView(parent.getContext());
                } else {
                    view = (TransferCenterView)convertView;

                    // detach the recycled view from the observer it was registered to
                    TransferCategory action = (TransferCategory) view.getTag();
                    // Sync categories are registered with SyncServiceManager and the others per
                    // category with FileTransferServiceManager, so unregistering must use the
                    // matching manager.
                    if (action != null) {
                        if (action == TransferCategory.SyncPhoto || action == TransferCategory.SyncVideo) {
                            SyncServiceManager.getInstance().unregisterFileTransferOutgoingObserver(view);
                        }
                        else {
                            FileTransferServiceManager.getInstance().unregisterFileTransferOutgoingObserver(action, view);
                        }
                        view.setTag(null);
                    }

                }

                view.bind(item);
                if(item.getStatus() == SyncStatus.InProgress) {

                    // The tag lets the unregister step find the right manager when this view is
                    // recycled.
                    view.setTag(item.getAction());

                    if(item.getAction() == TransferCategory.Download) {
                        // start monitoring progression for download
                        downloadView = view;
                        FileTransferServiceManager.getInstance().setFileTransferOutgoingObserver(item.getAction(), downloadView, true);
                    }
                    else if(item.getAction() == TransferCategory.Upload) {
                        // start monitoring progression for upload
                        uploadView = view;
                        FileTransferServiceManager.getInstance().setFileTransferOutgoingObserver(item.getAction(), uploadView, true);
                    }
                    else if(item.getAction() == TransferCategory.SyncPhoto || item.getAction() == TransferCategory.SyncVideo) {
                        // start monitoring progression for sync
                        syncView = view;
                        SyncServiceManager.getInstance().setFileTransferOutgoingObserver(syncView, true);
                    }
                }
                else {
                    // A tracked reference is dropped only if it is this same view, so another view
                    // still showing progress keeps its slot.
                    if(item.getAction() == TransferCategory.Download && view.equals(downloadView)) {
                        // stop monitoring progression for download
                        downloadView = null;
                    }
                    else if(item.getAction() == TransferCategory.Upload && view.equals(uploadView)) {
                        // stop monitoring progression for upload
                        uploadView = null;
                    }
                    else if((item.getAction() == TransferCategory.SyncPhoto || item.getAction() == TransferCategory.SyncVideo) && view.equals(syncView)) {
                        // stop monitoring progression for sync
                        syncView = null;
                    }
                }

                // Listeners are created anew on each bind so a recycled view reports its current
                // item.
                view.setOnClickListener(new TransferItemClickListener(this, item));

                ImageView imageCancel = (ImageView)view.findViewById(R.id.imageCancel);
                // Cancel is wired only if the row's layout contains the imageCancel view.
                if(imageCancel != null)
                {
                    imageCancel.setOnClickListener(new CancelClickListener(this, item));
                }
            }
        }

        return view;
    }

}
