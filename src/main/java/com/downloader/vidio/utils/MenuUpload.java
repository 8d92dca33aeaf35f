/*
 * Builds and shows a title-less dialog that offers six apps to which a downloaded video file can
 * be sent. The constructor does all the work. It stores the file name, folder and resources in
 * fields, puts the file name into the title, and attaches a click listener to each of the six
 * rows. Every listener first calls checkBeforeShare to confirm the file exists and is non-empty.
 * It then dismisses the dialog and either launches an ACTION_SEND intent aimed at one app package
 * or asks GlobalUtils to offer installing that package. The dialog is only shown if the hosting
 * activity is not already finishing.
 */
package com.downloader.vidio.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.downloader.vidio.R;

import java.io.File;

/**
 * Callers only use the constructor; creating an instance is what opens the dialog, and the fields
 * exist so checkBeforeShare can read the file location later.
 */
public class MenuUpload {

    private Context context;
    private String filename;
    private String filepath;
    private Resources res;
    /**
     * Display form of the file name, used only in the dialog title.
     */
    private final String name;

    public MenuUpload(final Context context, final String filename, final String filepath, Resources res, final GlobalUtils globalUtils) {

        // The context must really be an Activity, or this cast throws before any dialog exists.
        // The activity is needed for ShareCompat and for the isFinishing check at the end.
        final Activity activity = (Activity) context;
        final Dialog menuDialog = new Dialog(context);
        this.context = context;
        this.filename = filename;
        this.filepath = filepath;
        this.res = res;
        // Underscores become spaces for display only, e.g. "my_clip_01.mp4" shows as "my clip
        // 01.mp4". The real filename field is still used to locate the file. A null filename
        // throws here.
        name = this.filename.replace("_", " ");

        // Window features must be requested before setContentView; Android throws if the content
        // is set first.
        menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuDialog.setContentView(R.layout.menu_upload);

        TextView fileTitle = (TextView) menuDialog.findViewById(R.id.fileTitle);
        // The dialogupload_title string is a format string that takes the display name as its
        // argument.
        fileTitle.setText(res.getString(R.string.dialogupload_title, name));

        RelativeLayout contentFacebook = (RelativeLayout) menuDialog.findViewById(R.id.contentFacebook);
        RelativeLayout contentMessenger = (RelativeLayout) menuDialog.findViewById(R.id.contentMessenger);
        RelativeLayout contentYoutube = (RelativeLayout) menuDialog.findViewById(R.id.contentYoutube);
        RelativeLayout contentDrive = (RelativeLayout) menuDialog.findViewById(R.id.contentDrive);
        RelativeLayout contentDropbox = (RelativeLayout) menuDialog.findViewById(R.id.contentDropbox);
        RelativeLayout contentInstagram = (RelativeLayout) menuDialog.findViewById(R.id.contentInstagram);

        contentFacebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // checkBeforeShare returns the full path, or null after showing its own toast. On
                // null the dialog stays open so the user can pick again.
                String fileShare = checkBeforeShare();
                if (fileShare != null) {

                    // The dialog is closed as soon as the file checks out, whether or not the
                    // target app turns out to be installed.
                    menuDialog.dismiss();

                    String facebook = "com.facebook.katana";
                    // If the package is missing, nothing is launched and GlobalUtils is given the
                    // package name and a label to offer an install instead.
                    if (globalUtils.isPackageInstalled(facebook)) {

                        try {
                            Intent fb = new Intent();
                            // An explicit component is named, so no chooser appears. If that
                            // activity does not exist in the installed app, startActivity throws
                            // and the catch below turns the error into a toast.
                            fb.setClassName(facebook, "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
                            fb.setAction(Intent.ACTION_SEND);
                            fb.setType("video/*");
                            // setFlags replaces any earlier flags on the intent; this is only done
                            // from API 19, where the flag constant exists.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                fb.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri fileUri = FileProvider.getUriForFile(context, "com.shared.downloader.fileProvider", new File(fileShare));
                                fb.putExtra(Intent.EXTRA_STREAM, fileUri);
                            } else {
                                fb.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileShare)));
                            }
                            context.startActivity(fb);

                        } catch (Exception e) {
                            // The exception message is passed as the argument of the general_error
                            // format string and shown for a long toast.
                            Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        globalUtils.dialogInstall(facebook, "Facebook");
                    }
                }

            }
        });

        // Same sequence as the first row: check the file, dismiss, test the package, then launch
        // an explicit send intent or offer the install.
        contentMessenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String fileShare = checkBeforeShare();
                if (fileShare != null) {

                    menuDialog.dismiss();

                    String messenger = "com.facebook.orca";
                    if (globalUtils.isPackageInstalled(messenger)) {

                        try {
                            Intent msg = new Intent();
                            msg.setClassName(messenger, "com.facebook.messenger.intents.ShareIntentHandler");
                            msg.setAction(Intent.ACTION_SEND);
                            msg.setType("video/*");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                msg.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri fileUri = FileProvider.getUriForFile(context, "com.shared.downloader.fileProvider", new File(fileShare));
                                msg.putExtra(Intent.EXTRA_STREAM, fileUri);
                            } else {
                                msg.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileShare)));
                            }
                            context.startActivity(msg);

                        } catch (Exception e) {
                            Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        globalUtils.dialogInstall(messenger, "Messenger");
                    }
                }

            }
        });

        // Same check, dismiss, launch-or-install sequence, with this row's own package and handler
        // activity.
        contentInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String fileShare = checkBeforeShare();
                if (fileShare != null) {

                    menuDialog.dismiss();

                    String instagram = "com.instagram.android";
                    if (globalUtils.isPackageInstalled(instagram)) {

                        try {
                            Intent ig = new Intent();
                            ig.setClassName(instagram, "com.instagram.android.activity.ShareHandlerActivity");
                            ig.setAction(Intent.ACTION_SEND);
                            ig.setType("video/*");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                ig.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri fileUri = FileProvider.getUriForFile(context, "com.shared.downloader.fileProvider", new File(fileShare));
                                ig.putExtra(Intent.EXTRA_STREAM, fileUri);
                            } else {
                                ig.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileShare)));
                            }
                            context.startActivity(ig);

                        } catch (Exception e) {
                            Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        globalUtils.dialogInstall(instagram, "Instagram");
                    }
                }

            }
        });

        // Same sequence again for this row's package and upload activity.
        contentYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String fileShare = checkBeforeShare();
                if (fileShare != null) {

                    menuDialog.dismiss();

                    String youtube = "com.google.android.youtube";
                    if (globalUtils.isPackageInstalled(youtube)) {

                        try {
                            Intent yt = new Intent();
                            yt.setClassName(youtube, "com.google.android.youtube.UploadIntentHandlingActivity");
                            yt.setAction(Intent.ACTION_SEND);
                            yt.setType("video/*");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                yt.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri fileUri = FileProvider.getUriForFile(context, "com.shared.downloader.fileProvider", new File(fileShare));
                                yt.putExtra(Intent.EXTRA_STREAM, fileUri);
                            } else {
                                yt.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileShare)));
                            }
                            context.startActivity(yt);

                        } catch (Exception e) {
                            Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        globalUtils.dialogInstall(youtube, "Youtube");
                    }
                }

            }
        });

        // This row builds the intent differently from the others, through ShareCompat.
        contentDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String fileShare = checkBeforeShare();
                if (fileShare != null) {

                    menuDialog.dismiss();

                    String drive = "com.google.android.apps.docs";
                    if (globalUtils.isPackageInstalled(drive)) {

                        try {
                            // ShareCompat.IntentBuilder produces an ACTION_SEND intent tied to the
                            // calling activity. It needs the Activity rather than the plain
                            // Context.
                            ShareCompat.IntentBuilder mintent = ShareCompat.IntentBuilder.from(activity);
                            mintent.setType("video/*");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri fileUri = FileProvider.getUriForFile(context, "com.shared.downloader.fileProvider", new File(fileShare));
                                mintent.setStream(fileUri);
                            } else {
                                mintent.setStream(Uri.fromFile(new File(fileShare)));
                            }
                            Intent gdrive = mintent.getIntent();
                            gdrive.setPackage(drive);
                            context.startActivity(gdrive);

                        } catch (Exception e) {
                            Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        globalUtils.dialogInstall(drive, "Google Drive");
                    }
                }

            }
        });


        // Same explicit-component sequence as the first row, for this row's package.
        contentDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String fileShare = checkBeforeShare();
                if (fileShare != null) {

                    menuDialog.dismiss();

                    String dropbox = "com.dropbox.android";
                    if (globalUtils.isPackageInstalled(dropbox)) {

                        try {
                            Intent db = new Intent();
                            db.setClassName(dropbox, "com.dropbox.android.activity.DropboxSendTo");
                            db.setAction(Intent.ACTION_SEND);
                            db.setType("video/*");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                db.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri fileUri = FileProvider.getUriForFile(context, "com.shared.downloader.fileProvider", new File(fileShare));
                                db.putExtra(Intent.EXTRA_STREAM, fileUri);
                            } else {
                                db.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileShare)));
                            }
                            context.startActivity(db);

                        } catch (Exception e) {
                            Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        globalUtils.dialogInstall(dropbox, "Dropbox");
                    }
                }

            }
        });

        // Showing a dialog for an activity that is finishing can fail with a window token error,
        // so in that case the dialog is built but never displayed.
        if (!activity.isFinishing()) {
            menuDialog.show();
        }
    }

    /**
     * Returns the path as folder + "/" + name, e.g. "/storage/Download" and "clip.mp4" give
     * "/storage/Download/clip.mp4". A file that is absent or zero bytes long counts as not found.
     * The toast then shows the raw, underscored filename.
     */
    @Nullable
    private String checkBeforeShare() {

        File file = new File(filepath + "/" + filename);
        if (file.exists() && file.length() != 0) {
            return filepath + "/" + filename;
        } else {
            Toast.makeText(context, res.getString(R.string.share_file_notfound, filename), Toast.LENGTH_LONG).show();
            return null;
        }

    }

}
