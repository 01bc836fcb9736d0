/*
 * Shows the videos in the shared video folder as a three-column grid and lets the user open one in
 * a detail screen or tick several for deletion. FileManager fills mediaList in place, and the
 * adapter, switched to video mode, is built on that list. Every change to the list or to an item's
 * flags is therefore followed by an adapter notify call. A tap either starts VideoDetailsActivity
 * with every file entry and the tapped index, or in selection mode flips the item's selector flag
 * and updates selectedFiles to match. EventBus requests are handled only when their media type is
 * 1, and taps and dialog results answer with SelectionChangedEvent.
 */
package com.fenviMex.dvr.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenviMex.dvr.BaseFragment;
import com.fenviMex.dvr.R;
import com.fenviMex.dvr.adapter.MediaListAdapter;
import com.fenviMex.dvr.constant.Constant;
import com.fenviMex.dvr.event.ClearEvent;
import com.fenviMex.dvr.event.DeleteEvent;
import com.fenviMex.dvr.event.SelectAllEvent;
import com.fenviMex.dvr.event.SelectEvent;
import com.fenviMex.dvr.event.SelectionChangedEvent;
import com.fenviMex.dvr.ui.activity.VideoDetailsActivity;
import com.fenviMex.dvr.utils.FileUtils;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.bean.ListItem;
import dvr.oneed.com.ait_wifi_lib.camera.FileManager;
import dvr.oneed.com.ait_wifi_lib.config.AppConfig;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link VideoListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VideoListFragment extends BaseFragment {

    /**
     * Assigned in onAttach from the host activity and set back to null in onDetach; read only by
     * notifyListener.
     */
    private OnFragmentInteractionListener listener;
    private MediaListAdapter adapter;
    /**
     * Videos currently ticked, mirrored by each item's selector flag; the delete dialog acts on
     * this list, so a tick must update both.
     */
    private ArrayList<FileBrowser> selectedFiles = new ArrayList<>();
    /**
     * Made once in initList, before the adapter is built on it in onCreateView; later changes
     * clear and refill it rather than replace it.
     */
    private ArrayList<ListItem> mediaList;
    private RecyclerView recyclerView;
    /**
     * Events whose mediaType differs from this value are ignored; the photo list uses 0.
     */
    private static final int mediaType = 1;

    /**
     * Decides whether a tap opens the detail screen or toggles a tick.
     */
    private boolean selectionMode = false;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String param1;
    private String param2;

    public VideoListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment VideoListFragment.
     */
    public static VideoListFragment newInstance(String param1, String param2) {
        // The two strings are stored in the arguments Bundle, which survives recreation by the
        // framework, and onCreate reads them back.
        VideoListFragment fragment = new VideoListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the empty constructor was used instead of newInstance.
        if (getArguments() != null) {
            param1 = getArguments().getString(ARG_PARAM1);
            param2 = getArguments().getString(ARG_PARAM2);
        }
        // initView needs this list when onCreateView runs, so it is made here first.
        initList();
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_video_list, container, false);
        initView(view);
        return view;
    }


    private void initList(){
        mediaList = new ArrayList<>();
    }

    private void initView(View view){
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_media);
        adapter = new MediaListAdapter(mediaList, getActivity(), new MediaListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, FileBrowser item) {
                if(!selectionMode){
                    // Only file entries are copied, dropping headers; for [header, X, header, Y,
                    // Z], tapping Z yields [X, Y, Z] with index 2.
                    ArrayList<FileBrowser> localMediaFileList = new ArrayList<>();
                    for (ListItem listItem: mediaList) {
                        if(listItem instanceof FileBrowser){
                            localMediaFileList.add((FileBrowser) listItem);
                        }
                    }
                    // The search compares filePath instead of using the adapter position, which
                    // headers would offset; -1 remains only when no entry has the tapped path.
                    int index = -1;
                    for (int i = 0; i < localMediaFileList.size(); i++) {
                        if(localMediaFileList.get(i).filePath.equals(item.filePath)){
                            index = i;
                            break;
                        }
                    }

                    Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
                    // The list is put into the Intent as a Serializable extra, so the detail
                    // screen can move through every video, starting at video_position.
                    intent.putExtra("localMediaFileList", localMediaFileList);
                    intent.putExtra("video_position", index);
                    startActivity(intent);
                }else{
                    // The tick is flipped before notifyItemChanged so that the cell redraws in its
                    // new state.
                    item.selector = !item.selector;
                    adapter.notifyItemChanged(position);

                    if(item.selector) selectedFiles.add(item);
                    else selectedFiles.remove(item);

                    // When the last tick is removed, selection mode ends, all checkboxes are
                    // hidden and false is posted; otherwise true is posted after every toggle.
                    if(selectedFiles.size() <= 0){
                        selectionMode = false;
                        hideSelectors();
                        EventBus.getDefault().post(new SelectionChangedEvent(mediaType, "", false));
                    }else{
                        EventBus.getDefault().post(new SelectionChangedEvent(mediaType, "", true));
                    }
                }
            }
        });
        adapter.setOnItemLongClickListener(new MediaListAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position, FileBrowser item) {

                // Posts true, turns selection mode on, shows every checkbox and then toggles the
                // pressed video, whatever mode was active before.
                EventBus.getDefault().post(new SelectionChangedEvent(mediaType, "", true));
                selectionMode = true;
                showSelectors();
                item.selector = !item.selector;
                adapter.notifyItemChanged(position);
                if(item.selector) selectedFiles.add(item);
                else selectedFiles.remove(item);
            }
        });
        // Tells the adapter that this list holds videos.
        adapter.setMediaType(Constant.FILE_TYPE_VIDEO);
        // The grid has three columns, and the lookup decides how many of them each position
        // occupies.
        GridLayoutManager mgr = new GridLayoutManager(getActivity(), 3);
        mgr.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 1 spans the whole row, every other type takes one cell
                if(adapter.getItemViewType(position) == 2) return 1;
                else if(adapter.getItemViewType(position) == 1) return 3;
                else return 1;
            }
        });
        recyclerView.setLayoutManager(mgr);
        // Lets RecyclerView skip resizing itself when the adapter contents change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The folder is read again on every resume, which drops the checkbox state, so the
        // selection ends with it.
        selectedFiles.clear();
        reloadFiles();
        EventBus.getDefault().post(new SelectionChangedEvent(mediaType, "", false));
    }

    /**
     * Delegates to reloadFiles; called after a clear and after a delete.
     */
    private void refreshList(){
        reloadFiles();
    }

    /**
     * Turns selection mode off, then clears mediaList and refills it from the shared video folder
     * before notifying the adapter to redraw.
     */
    private void reloadFiles() {
        selectionMode = false;
        mediaList.clear();
        FileManager.getInstance().loadGroupedByType(AppConfig.SHARE_VIDEO_DIR, 2, mediaList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Changes only showSelector; ticks and selectedFiles stay as they were.
     */
    private void showSelectors(){
        for (ListItem item:mediaList) {
            if(item instanceof FileBrowser) ((FileBrowser) item).showSelector = true;
        }
        adapter.notifyDataSetChanged();
    }

    private void hideSelectors(){
        for (ListItem item:mediaList) {
            if(item instanceof FileBrowser) ((FileBrowser) item).showSelector = false;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Passes the Uri to the host activity when one is attached, and otherwise does nothing.
     */
    public void notifyListener(Uri uri) {
        if (listener != null) {
            listener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host without this interface throws a RuntimeException that includes the
        // context's string.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Matches the register call made in onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventClear(ClearEvent event){
        // Clears every tick and rereads the folder without posting any SelectionChangedEvent.
        if(event.mediaType == mediaType){
            selectionMode = false;
            selectedFiles.clear();
            refreshList();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDelete(DeleteEvent event){
        // Opens the confirmation dialog; files are deleted only from its positive button.
        if(event.mediaType == mediaType){
            showDeleteDialog();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventSelect(SelectEvent event){
        // An enabled SelectEvent shows checkboxes with nothing ticked; a disabled one has no
        // effect.
        if(event.mediaType == mediaType && event.enabled){
            selectionMode = true;
            showSelectors();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventSelectAll(SelectAllEvent event){
        if(event.mediaType == mediaType){
            // Sets both flags on every file and adds each one once; if 1 of 4 videos is already
            // ticked, contains skips it and 3 are added, leaving 4 entries.
            for (ListItem item:mediaList) {
                if(item instanceof FileBrowser){
                    ((FileBrowser) item).showSelector = true;
                    ((FileBrowser) item).selector = true;
                    if(!selectedFiles.contains(item)) selectedFiles.add((FileBrowser) item);
                }
            }
            selectionMode = true;
            // A single full redraw covers every changed cell.
            adapter.notifyDataSetChanged();
        }
    }

    private void showDeleteDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.sure_delete_video));
        builder.setTitle(getString(R.string.prompt));
        //点击确定按钮
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The ticked entries are removed from mediaList and each file is deleted by its
                // path; the following refresh rereads the folder, so the grid reflects what
                // remains on disk.
                mediaList.removeAll(selectedFiles);
                for (FileBrowser item:selectedFiles) {
                    FileUtils.deleteFile(item.filePath);
                }

                // Resets selection before reloading, then posts false so listeners see that
                // nothing is selected.
                selectionMode = false;
                selectedFiles.clear();
                refreshList();

                EventBus.getDefault().post(new SelectionChangedEvent(mediaType, "", false));
            }
        });
        //点击取消按钮
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The ticks survive a cancel, and if any exist, true is posted again to confirm
                // that a selection is still active.
                if(selectedFiles.size() > 0) EventBus.getDefault().post(new SelectionChangedEvent(mediaType, "", true));
            }
        });
        // A back press or an outside tap closes the dialog without calling either button listener,
        // so nothing is posted then.
        builder.setCancelable(true);

        AlertDialog alertDialog =builder.create();
        alertDialog.show();
    }
}
