/*
 * Asks the user, through an AlertDialog, whether to save an item as a favorite, and stores it in
 * FavoriteDB. addData must be called first: its five values are kept in fields and read by the
 * dialog text and by the database calls made when Yes is tapped. isExists also acts as an upsert.
 * When the id and type pair is already stored, it rewrites the stored name, thumbnail and info, so
 * tapping Yes on an existing item refreshes it and reports it as already present.
 */
package com.downloader.vidio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.downloader.vidio.R;
import com.downloader.vidio.db.FavoriteDB;

public class FavoriteUtils {

    private final Context context;
    private final Activity activity;
    private final Resources res;
    private final FavoriteDB favoriteDB;
    private final AlertDialog.Builder builder;
    private String id;
    private String type;
    private String name;
    private String thumb;
    private String info;

    /**
     * The context must be an Activity or the cast throws; the activity is used only to skip
     * showing the dialog while it is finishing.
     */
    public FavoriteUtils(Context context) {
        this.context = context;
        this.activity = (Activity) context;
        this.res = context.getResources();
        this.favoriteDB = new FavoriteDB(context);
        builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
    }

    public void addData(String id, String type, String name, String thumb, String info) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.thumb = thumb;
        this.info = info;
    }

    /**
     * Returns true whenever the pair exists, even if the update fails; that failure only shows a
     * toast with the database error.
     */
    public boolean isExists() {
        boolean result = false;

        if (favoriteDB.check(id, type)) {
            result = true;

            if (!favoriteDB.update(id, type, name, thumb, info)) {
                Toast.makeText(context, res.getString(R.string.favorite_updateerror, name, favoriteDB.getError()), Toast.LENGTH_LONG).show();
            }
        }

        return result;
    }

    /**
     * The builder is shared, so each call overwrites its message and button listeners before
     * creating a new dialog. The listeners read the fields at click time, so an addData call
     * between showing and tapping changes what gets saved.
     */
    public void showAdd() {
        builder.setMessage(res.getString(R.string.favorite_notifadd, name));
        builder.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int ids) {
                dialog.dismiss();

                if (!isExists()) {
                    if (favoriteDB.add(id, type, name, thumb, info)) {
                        Toast.makeText(context, res.getString(R.string.favorite_addsuccess, name), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, res.getString(R.string.favorite_adderror, name, favoriteDB.getError()), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, res.getString(R.string.favorite_ready, name), Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        if (!activity.isFinishing()) {
            alert.show();
        }
    }

}
