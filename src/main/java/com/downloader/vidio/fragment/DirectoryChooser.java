/*
 * Shows a dialog that lets the user browse folders on external storage, create a subfolder and
 * pick one, reporting the outcome through the DirectoryResult callback. onCreateView builds the
 * list and starts at the external storage root through dirList. dirList refills the row names and
 * the matching File array, records selectedDir and installs a FileObserver on that folder. Taps on
 * a row, the up icon and the back key all move by calling dirList with another folder, and
 * observer events call it again for the current folder on the UI thread. The observer stops in
 * onPause and restarts in onResume, and the caller comes from onResult or from casting the host
 * activity in onAttach.
 */
package com.downloader.vidio.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.downloader.vidio.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

public class DirectoryChooser extends DialogFragment {

    /**
     * Folder currently listed. It stays null until the first listing succeeds, and navigation,
     * refresh, folder creation and the select button all read it.
     */
    private File selectedDir;
    private TextView dirSelectedInfo;
    /**
     * Backs the adapter's rows. Positions from the list index into filesInDir, so the two must
     * stay in the same order.
     */
    private ArrayList<String> filesname;
    private ArrayAdapter<String> adapter;
    private File[] filesInDir;

    /**
     * Sets the callback directly. onAttach overwrites it when the host activity implements
     * DirectoryResult, so a value set before attach is replaced in that case.
     */
    public void onResult(DirectoryResult directoryResult) {
        this.directoryResult = directoryResult;
    }

    private DirectoryResult directoryResult;
    /**
     * Only one observer is kept. dirList stops the previous one before creating the next.
     */
    private FileObserver fileObserver;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before content is set, so it is done here on the
        // fresh dialog, before the layout from onCreateView is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.directory_chooser, container);

            ImageView dirUp = (ImageView) view.findViewById(R.id.dirUp);
            dirSelectedInfo = (TextView) view.findViewById(R.id.dirSelectedInfo);
            ImageView newDir = (ImageView) view.findViewById(R.id.newDir);
            ListView directoryList = (ListView) view.findViewById(R.id.directoryList);
            Button buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
            Button buttonSelected = (Button) view.findViewById(R.id.buttonSelected);

            // The adapter holds this same list object, so dirList updates rows by mutating
            // filesname and calling notifyDataSetChanged rather than swapping lists.
            filesname = new ArrayList<>();
            adapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_1, filesname);
            directoryList.setAdapter(adapter);

            // setup our UI Listeners
            dirUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // At the filesystem root getParentFile returns null and the click does
                    // nothing. dirList also refuses folders it cannot list, which leaves the
                    // current view unchanged.
                    if (selectedDir != null) {
                        final File parentDir = selectedDir.getParentFile();
                        if (parentDir != null) dirList(parentDir);
                    }
                }
            });
            directoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The range check makes a click do nothing when filesInDir is null or has no
                    // entry at that position.
                    if (filesInDir != null && position >= 0 && position < filesInDir.length) dirList(filesInDir[position]);
                }
            });

            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                            directoryResult.onDirCancel();
                }
            });

            buttonSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Selecting also writes a test file into the directory, so a successful check
                    // leaves that file behind. With no folder listed yet there is nothing to select.
                    if (selectedDir != null && checkWritable(selectedDir))
                        directoryResult.onDirSelected(selectedDir.getAbsolutePath());
                else if (selectedDir != null)
                    Toast.makeText(getActivity(), getResources().getString(R.string.dirchooser_not_writable, selectedDir.getName()), Toast.LENGTH_LONG).show();
                }
            });

            newDir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogNewFolder();
                }
            });

            // The chooser always starts at the external storage root, whatever folder was chosen
            // before.
            File pathRoot = Environment.getExternalStorageDirectory();
            dirList(pathRoot);
        return view;
    }

    /**
     * Lists only visible subfolders of dir, leaving out plain files and names beginning with a
     * dot. For example, a folder holding Music, .thumbs and notes.txt yields one row, Music. If
     * listFiles returns null, the listing, selectedDir and observer stay as they were and a toast
     * names the folder. A null or non-folder argument is ignored without any message.
     */
    private void dirList(File dir) {
        if(dir != null) {
            if (dir.isDirectory()) {
                final File[] listFiles = dir.listFiles();
                if (listFiles != null) {
                    int numDir = 0;
                    ArrayList<File> listFolder = new ArrayList<>();
                    for (File f : listFiles) if (f.isDirectory() && !StringUtils.startsWith(f.getName(), ".")) {
                        listFolder.add(f);
                        numDir++;
                    }
                    // Sized from the first pass's count, so the second loop fills exactly numDir
                    // slots.
                    filesInDir = new File[numDir];
                    filesname.clear();
                    // counter walks listFolder while i counts kept entries. Because listFolder is
                    // already filtered, both advance together and the loop ends after numDir
                    // entries.
                    for (int i = 0, counter = 0; i < numDir; counter++) {
                        File dirs = listFolder.get(counter);
                        if (dirs.isDirectory() && !StringUtils.startsWith(dirs.getName(), ".")) {
                            filesInDir[i] = dirs;
                            filesname.add(dirs.getName());
                            i++;
                        }
                    }
                    Arrays.sort(filesInDir);
                    Collections.sort(filesname);
                    // selectedDir changes only after a successful listing, so a refused folder
                    // keeps the old one selected.
                    selectedDir = dir;
                    dirSelectedInfo.setText(dir.getAbsolutePath());
                    adapter.notifyDataSetChanged();
                    // A new observer replaces the old one on every listing, so the previous one
                    // stops first. Each refresh also goes back through dirList.
                    if (fileObserver != null) fileObserver.stopWatching();
                    fileObserver = createFileObserver(dir.getAbsolutePath());
                    fileObserver.startWatching();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.dirchooser_not_allow, dir.getName()), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private FileObserver createFileObserver(String path) {
        // Only entries being created, deleted or moved in or out trigger a refresh. Changes to the
        // contents of existing files do not.
        return new FileObserver(path, FileObserver.CREATE | FileObserver.DELETE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO) {
            @Override
            public void onEvent(int event, String path) {
                // onEvent runs on the observer's own thread, so the refresh is posted to the UI
                // thread. Once the fragment is detached, getActivity returns null and the event is
                // dropped.
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshDirectory();
                    }
                });
            }
        };
    }

    private void refreshDirectory() {
        if (selectedDir != null) dirList(selectedDir);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement DirectoryResult leaves whatever callback onResult
            // set.
            directoryResult = (DirectoryResult) activity;
        } catch (ClassCastException ignored) {}
    }

    @Override
    public void onDetach() {
        super.onDetach();
        directoryResult.onDirCancel();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops watching while paused so events do not rebuild the list in the background.
        // onResume restarts the same observer.
        if (fileObserver != null) fileObserver.stopWatching();
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Acts only on key events other than ACTION_DOWN, so one press moves up one level.
                // With no parent the key is left unhandled and the dialog's default back handling
                // applies.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
                    if (selectedDir != null) {
                        File parentDir = selectedDir.getParentFile();
                        if (parentDir != null) {
                            dirList(parentDir);
                            handled = true;
                        }
                    }
                }
                return handled;
            }
        });
        if (fileObserver != null) fileObserver.startWatching();
    }

    /**
     * Tests writability by creating or overwriting a fixed-name text file in dir with a localized
     * message. Any IOException while opening or writing returns false, and a null dir returns
     * false. The finally block closes the writer even when append or flush throws.
     */
    public boolean checkWritable(File dir) {
        if (dir != null) {
            try {
                String Filename = "SmuleDownloader_Test.txt";
                String Contents = getResources().getString(R.string.generate_file,getResources().getString(R.string.app_name));
                File testFile = new File(dir, Filename);
                FileWriter writer = new FileWriter(testFile);
                try {
                    writer.append(Contents);
                    writer.flush();
                } finally {
                    writer.close();
                }
                return true;
            } catch (IOException e) {}
        }
        return false;
    }

    /**
     * Asks for a folder name and creates it directly as a subfolder of selectedDir. On success it
     * moves the listing into the new folder.
     */
    private void dialogNewFolder(){
        final EditText input = new EditText(getActivity());
        input.setHint(getResources().getString(R.string.dirchooser_newdir_hint));
        LinearLayout linearLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(50,0,50,0);
        linearLayout.addView(input,params);

        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        AlertDialog.Builder builder;
        final AlertDialog alert;
        builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogStyle);
        builder.setTitle(getResources().getString(R.string.dirchooser_newdir_title));
        builder.setMessage(getResources().getString(R.string.dirchooser_dialog_msg, selectedDir));
        builder.setView(linearLayout);
        builder.setPositiveButton(getResources().getString(R.string.dirchooser_create_dir), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                String newDir = input.getText().toString();
                File newDirectory = new File(selectedDir, newDir);
                // An existing entry of that name, whether file or folder, is reported without
                // trying mkdir. mkdir creates one level only and returns false if it cannot.
                if(newDirectory.exists()){
                    Toast.makeText(getActivity(), getResources().getString(R.string.dirchooser_dir_exists, newDir), Toast.LENGTH_SHORT).show();
                }
                else {
                    boolean success = newDirectory.mkdir();
                    if (success){
                        Toast.makeText(getActivity(), getResources().getString(R.string.dirchooser_mkdir_success, newDir), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        // Listing the new folder also replaces the observer, so watching follows
                        // into it.
                        dirList(newDirectory);
                    }
                    else
                        Toast.makeText(getActivity(), getResources().getString(R.string.dirchooser_mkdir_failed, newDir), Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        alert = builder.create();
        alert.show();
        // Views inside the alert exist only after show, so the message lookup and the button
        // disabling come after it.
        TextView msg = (TextView)alert.findViewById(android.R.id.message);
        msg.setTypeface(null, Typeface.ITALIC);

        // Create starts disabled, and the watcher below enables it only when the name is longer
        // than three characters. For example, abc keeps it disabled and abcd enables it.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(final CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(final Editable s) {
                if(s.length() > 3){
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
                else{
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
    }

    /**
     * Receives the chooser's outcome: onDirSelected with the absolute path after a successful
     * write test, and onDirCancel from the cancel button and again on detach.
     */
    public interface DirectoryResult {
        void onDirSelected(String dir);
        void onDirCancel();
    }
}
