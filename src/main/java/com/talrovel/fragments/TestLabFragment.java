/*
 * Debug screen with one button that starts SynchoService directly. It also holds an upload path.
 * chooseFileIntent opens a document picker, and onActivityResult routes its result by request code
 * 1001 to chosenFile. chosenFile packs the picked file into a one-item list and hands it to
 * UploadService.
 */
package com.talrovel.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talrovel.R;
import com.talrovel.upload.FileToUpload;
import com.talrovel.upload.SynchoService;
import com.talrovel.upload.UploadService;
import com.talrovel.utils.FileUtil;
import com.talrovel.utils.FragmentsManager;

import java.util.ArrayList;

/**
 * Fragment that enables testing of some stuff
 */
public class TestLabFragment extends FragmentsManager.BkFragment {

    private Button btnAction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_testlab, container, false);

        btnAction = (Button) view.findViewById(R.id.btn_testlab_action);

        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               action();
            }
        });

        return view;
    }

    private void action()
    {
      testSynchroService();

    }

    private void testSynchroService()
    {
        Intent intent = new Intent(getContext(),  SynchoService.class);
        getActivity().startService(intent);
    }


    public void chooseFileIntent()
    {
        Intent chooseFileIntent = null;
        // Both branches ask for openable content of any MIME type; only the action differs.
        if(Build.VERSION.SDK_INT < 19) {
            // ACTION_OPEN_DOCUMENT is not available before API 19
            chooseFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            chooseFileIntent.setType("*/*");
            chooseFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        else
        {
            chooseFileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            chooseFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            chooseFileIntent.setType("*/*");
        }
        // 1001 must match the request code checked in onActivityResult.
        startActivityForResult(chooseFileIntent, 1001);
    }

    public void chosenFile(int resultCode, Intent intent)
    {
        // Only a successful pick that carries a URI is uploaded; a cancelled picker does nothing.
        if (resultCode == Activity.RESULT_OK && intent.getData() != null) {
                Uri uri = intent.getData();

                FileToUpload fileToUpload=new FileToUpload();
            Log.e("x", "===START 0");

                Log.e("x", "===START 1");
                String name = FileUtil.getContentName(getContext(), uri);
                // A URI whose name cannot be read stops the upload with an exception instead of
                // sending an unnamed file.
                if (name == null) {
                    throw new NullPointerException("Cannot get filename from uriString.");
                }
                fileToUpload.folderId="25";
                fileToUpload.uploadType= 1;
                fileToUpload.setName(name, uri);
                fileToUpload.uriString=uri.toString();
                ArrayList<FileToUpload> fileToUploadList = new ArrayList<>();
                fileToUploadList.add(fileToUpload);
                // The service receives the single item under upload_item, with action
                // action_start_upload and upload_show_toasts set to true.
                Intent intent2 = new Intent(getContext(), UploadService.class);
                intent2.setAction("action_start_upload");
                intent2.putParcelableArrayListExtra("upload_item", fileToUploadList);
                intent2.putExtra("upload_show_toasts", true);
                UploadService.startService(getActivity(), intent2);
                                Log.e("x", "===START 2");
            }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode==1001) {
            chosenFile(resultCode, intent);
        }

    }
}
