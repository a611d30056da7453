/*
 * Lists download tasks taken from DownloadService's static collections: active tasks first, then
 * completed ones. The list is rebuilt on resume and on each "com.dallalin.action.UPDATE_UI"
 * broadcast. A long press starts a selection mode that stores list positions, and refreshList does
 * nothing while that mode is on, so the stored positions keep pointing at the same rows. Deleting
 * removes each selected file, sends a DELETE or CANCEL intent for it to the service keyed by its
 * url, then ends selection mode and rebuilds the list. Tapping a completed row opens
 * PlayerActivity.
 */
package com.dallalin;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadsActivity extends Activity {

    private ListView listView;
    private DownloadAdapter adapter;
    private TextView txtHeader, txtSelectionCount;
    private LinearLayout normalHeader, selectionHeader;
    private ImageView btnCloseSelection;
    private CheckBox chkSelectAll;
    private Button btnDelete;

    /**
     * Rows come in this order: active tasks in the map's iteration order, then completed tasks.
     * Adapter positions and the entries of selectedPositions are indexes into this list.
     */
    private List<DownloadService.DownloadTask> allTasks = new ArrayList<DownloadService.DownloadTask>();

    private boolean isSelectionMode = false;
    /**
     * Holds row indexes, not tasks. They only stay valid because refreshList will not rebuild
     * allTasks while isSelectionMode is true.
     */
    private Set<Integer> selectedPositions = new HashSet<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);

        listView = findViewById(R.id.downloadListView);
        normalHeader = findViewById(R.id.normalHeader);
        selectionHeader = findViewById(R.id.selectionHeader);
        txtHeader = findViewById(R.id.txtHeaderTitle);
        txtSelectionCount = findViewById(R.id.txtSelectionCount);
        btnCloseSelection = findViewById(R.id.btnCloseSelection);
        chkSelectAll = findViewById(R.id.chkSelectAll);
        btnDelete = findViewById(R.id.btnDeleteSelection);

        // If loading fails, the exception is dropped and the list shows whatever the service's
        // static collections already hold.
        try {
            DownloadService.loadCompletedDownloads(this);
        } catch (Exception e) {}

        adapter = new DownloadAdapter();
        listView.setAdapter(adapter);

        refreshList(); 

        // Events
        listView.setOnItemLongClickListener(new ItemLongClickListener());
        listView.setOnItemClickListener(new ItemClickListener());
        btnCloseSelection.setOnClickListener(new CloseSelectionListener());
        chkSelectAll.setOnClickListener(new SelectAllListener());
        btnDelete.setOnClickListener(new DeleteClickListener());
    }

    private void showCustomToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        View toastView = toast.getView();
        // Toast.getView can return null, so the frame background is set only when a view exists.
        if (toastView != null) toastView.setBackgroundResource(android.R.drawable.toast_frame);
        toast.show();
    }

    private void refreshList() {
        // Rebuilding here would shift rows under the stored selected positions, so the refresh is
        // skipped during selection.
        if (isSelectionMode) return; 

        allTasks.clear();
        // Any exception while copying is dropped. allTasks may then be partly filled, and the
        // header shows that count.
        try {
            if (DownloadService.activeTasks != null) {
                allTasks.addAll(DownloadService.activeTasks.values());
            }
            if (DownloadService.completedTasks != null) {
                allTasks.addAll(DownloadService.completedTasks);
            }
        } catch (Exception e) {
        }

        if (txtHeader != null) {
            txtHeader.setText("Downloads (" + allTasks.size() + ")");
        }
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * The long-pressed row becomes the first and only selected item.
     */
    private void startSelectionMode(int position) {
        isSelectionMode = true;
        selectedPositions.clear();
        selectedPositions.add(position);

        normalHeader.setVisibility(View.GONE);
        selectionHeader.setVisibility(View.VISIBLE);
        btnDelete.setVisibility(View.VISIBLE);

        updateSelectionUI();
        adapter.notifyDataSetChanged();
    }

    private void stopSelectionMode() {
        isSelectionMode = false;
        selectedPositions.clear();

        normalHeader.setVisibility(View.VISIBLE);
        selectionHeader.setVisibility(View.GONE);
        btnDelete.setVisibility(View.GONE);
        // Clears the select-all box so it is unchecked the next time selection mode opens.
        chkSelectAll.setChecked(false);

        adapter.notifyDataSetChanged();
    }

    private void toggleSelection(int position) {
        if (selectedPositions.contains(position)) {
            // Set has only remove(Object), so the int is boxed and the matching value is removed,
            // not an element at an index.
            selectedPositions.remove(position);
        } else {
            selectedPositions.add(position);
        }
        updateSelectionUI();
        adapter.notifyDataSetChanged();
    }

    private void updateSelectionUI() {
        txtSelectionCount.setText(selectedPositions.size() + " item");
        // The box is checked only when every row is selected and there is at least one row. For
        // example, 3 of 3 selected checks it, but 0 of 0 does not.
        chkSelectAll.setChecked(selectedPositions.size() == allTasks.size() && allTasks.size() > 0);
    }

    private void playVideo(String path, String title) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("videoPath", path);
        intent.putExtra("videoTitle", title);
        startActivity(intent);
    }

    /**
     * Cancel passes a null listener, so it only closes the dialog and keeps the current selection.
     */
    private void showDeleteDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Delete?")

                .setPositiveButton("Delete", new ConfirmDeleteListener())
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Selected positions are read in HashSet order. Each task's file is deleted locally, and the
     * service is then told to delete a completed task or cancel an active one by its url.
     */
    private void performDelete() {
        List<DownloadService.DownloadTask> toRemove = new ArrayList<DownloadService.DownloadTask>();

        for (int index : selectedPositions) {
            // Skips any position at or past the end of the list.
            if (index < allTasks.size()) {
                DownloadService.DownloadTask task = allTasks.get(index);
                toRemove.add(task);

                File f = new File(task.filePath);
                if (f.exists()) f.delete();

                Intent i = new Intent(this, DownloadService.class);
                i.setAction(task.isCompleted ? "com.dallalin.action.DELETE" : "com.dallalin.action.CANCEL");
                i.putExtra("url", task.url);
                startService(i);
            }
        }

        allTasks.removeAll(toRemove);
        // Must run before refreshList: that method returns at once while isSelectionMode is still
        // true, and the list would not be rebuilt.
        stopSelectionMode();
        refreshList();
    }

    class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            // Broadcasts that arrive during selection are ignored. The list is rebuilt when the
            // next update or resume comes after selection ends.
            if (!isSelectionMode) refreshList();
        }
    }
    private BroadcastReceiver updateReceiver = new UpdateReceiver();

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while the activity is in the foreground. The refresh
        // right after it picks up changes that happened while paused.
        registerReceiver(updateReceiver, new IntentFilter("com.dallalin.action.UPDATE_UI"));
        refreshList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any exception from unregistering, such as the receiver not being registered, is dropped.
        try { unregisterReceiver(updateReceiver); } catch (Exception e) {}
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode and only closes the activity when no selection is
        // active.
        if (isSelectionMode) {
            stopSelectionMode();
        } else {
            super.onBackPressed();
        }
    }

    class DownloadAdapter extends BaseAdapter {
        public int getCount() { return allTasks.size(); }
        public Object getItem(int pos) { return allTasks.get(pos); }
        public long getItemId(int pos) { return pos; }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so each visible property, including the checkbox and
            // action-button visibility, is set again on every bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(DownloadsActivity.this)
                        .inflate(R.layout.download_item, parent, false);
            }
            try {
                final DownloadService.DownloadTask task = allTasks.get(position);
                TextView tvFileName = convertView.findViewById(R.id.fileName);
                TextView tvSpeed = convertView.findViewById(R.id.txtSpeed);
                TextView tvPercent = convertView.findViewById(R.id.txtPercent);
                ProgressBar pb = convertView.findViewById(R.id.progressBar);
                ImageView actionBtn = convertView.findViewById(R.id.btnArrow);
                CheckBox chkSelect = convertView.findViewById(R.id.chkSelect);
                View cardThumb = convertView.findViewById(R.id.cardThumb);

                cardThumb.setClipToOutline(true);

                if (isSelectionMode) {
                    chkSelect.setVisibility(View.VISIBLE);
                    chkSelect.setChecked(selectedPositions.contains(position));
                    actionBtn.setVisibility(View.GONE);
                    // A new listener is created on each bind so that it holds this row's position.
                    chkSelect.setOnClickListener(new SelectCheckListener(position));
                } else {
                    chkSelect.setVisibility(View.GONE);
                    // Outside selection mode, the action button shows only on completed rows.
                    actionBtn.setVisibility(task.isCompleted ? View.VISIBLE : View.GONE);
                }

                if(task.filename != null) tvFileName.setText(task.filename);

                if (task.isCompleted) {
                    tvSpeed.setText("Completed");
                    // Colors are ARGB ints: gray for completed rows, blue for the live speed text.
                    tvSpeed.setTextColor(0xFF888888);
                    tvPercent.setText(formatSize(task.fileSize));
                    // Completed rows set the progress to 100 and hide the bar. Active rows show
                    // task.progress both as a percent and on the bar.
                    pb.setProgress(100);
                    pb.setVisibility(View.GONE);
                } else {
                    tvSpeed.setText(task.speedString);
                    tvSpeed.setTextColor(0xFF2196F3);
                    tvPercent.setText(task.progress + "%");
                    pb.setProgress(task.progress);
                    pb.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {}
            return convertView;
        }

        class SelectCheckListener implements View.OnClickListener {
            private int position;
            SelectCheckListener(int pos) { this.position = pos; }
            public void onClick(View v) { toggleSelection(position); }
        }

        class PlayTaskListener implements View.OnClickListener {
            private DownloadService.DownloadTask task;
            PlayTaskListener(DownloadService.DownloadTask t) { this.task = t; }
            /**
             * Opens the player only when the task is completed.
             */
            public void onClick(View v) { if(task.isCompleted) playVideo(task.filePath, task.filename); }
        }

        class PauseResumeListener implements View.OnClickListener {
            private DownloadService.DownloadTask task;
            PauseResumeListener(DownloadService.DownloadTask t) { this.task = t; }
            public void onClick(View v) {
                Intent i = new Intent(DownloadsActivity.this, DownloadService.class);
                // Sends RESUME for a paused task and PAUSE otherwise, using the url to tell the
                // service which task.
                i.setAction(task.isPaused ? "com.dallalin.action.RESUME" : "com.dallalin.action.PAUSE");
                i.putExtra("url", task.url);
                startService(i);
            }
        }

        class CancelDeleteListener implements View.OnClickListener {
            private DownloadService.DownloadTask task;
            CancelDeleteListener(DownloadService.DownloadTask t) { this.task = t; }
            public void onClick(View v) {
                Intent i = new Intent(DownloadsActivity.this, DownloadService.class);
                // Chooses DELETE or CANCEL the same way performDelete does, but leaves the local
                // file alone.
                i.setAction(task.isCompleted ? "com.dallalin.action.DELETE" : "com.dallalin.action.CANCEL");
                i.putExtra("url", task.url);
                startService(i);
            }
        }
    }

    /**
     * Integer division cuts off fractions. For example, 5,500,000 bytes gives 5 MB, 800,000 bytes
     * gives 781 KB, and zero or negative sizes give "0 MB".
     */
    private String formatSize(long size) {
        if (size <= 0) return "0 MB";
        final long mb = size / (1024 * 1024);
        return mb > 0 ? mb + " MB" : (size / 1024) + " KB";
    }

    class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returns true, consuming the press, only when it starts selection mode. During
            // selection mode the long press is left unhandled.
            if (!isSelectionMode) {
                startSelectionMode(position);
                return true;
            }
            return false;
        }
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (isSelectionMode) {
                toggleSelection(position);
            } else {
                // Outside selection mode, a completed row plays its file and an active row only
                // shows a wait message.
                DownloadService.DownloadTask task = allTasks.get(position);
                if (task.isCompleted) playVideo(task.filePath, task.filename);
                else showCustomToast("Downloading... Please wait."); 
            }
        }
    }

    class CloseSelectionListener implements View.OnClickListener {
        public void onClick(View v) { stopSelectionMode(); }
    }

    class SelectAllListener implements View.OnClickListener {
        public void onClick(View v) {
            // By the time onClick runs, the click has already toggled the checkbox, so isChecked
            // gives the new state. Checking it selects every index from 0 to size-1.
            if (chkSelectAll.isChecked()) {
                for (int i = 0; i < allTasks.size(); i++) selectedPositions.add(i);
            } else {
                selectedPositions.clear();
            }
            updateSelectionUI();
            adapter.notifyDataSetChanged();
        }
    }

    class DeleteClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // With nothing selected the button does nothing, so no dialog opens.
            if (!selectedPositions.isEmpty()) showDeleteDialog();
        }
    }

    class ConfirmDeleteListener implements DialogInterface.OnClickListener {
        /**
         * Deletion runs only after the dialog's Delete button is pressed.
         */
        public void onClick(DialogInterface dialog, int which) { performDelete(); }
    }
}
