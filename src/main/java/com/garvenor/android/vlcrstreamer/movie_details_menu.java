/*
 * Shows the action menu for one movie held in the static mMovieRec, which the caller must set,
 * along with mCanCopyToDevice, before starting this activity. onCreate builds the option codes in
 * display order, and onResume attaches an adapter that draws a row for each code. A tap maps its
 * list position back to the option code. Play, rename, delete (after a confirmation) and copy end
 * the activity with result codes 1, 4, 6 and 2 for the caller to act on. Settings opens
 * movie_settings_display by handing it data through that class's static fields.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvenor.android.vlcrstreamer.utils.Prefsx;

import java.util.ArrayList;

public class movie_details_menu extends Activity {
    final public static int MOVIE_OPTION_PLAY = 0;
    final public static int MOVIE_OPTION_COPY = 1;
    final public static int MOVIE_OPTION_SEE_SETTINGS = 2;
    final public static int MOVIE_OPTION_RENAME = 3;
    final public static int MOVIE_OPTION_INFO = 4;
    final public static int MOVIE_OPTION_DELETE = 5;


    public static sMoviesListEntry mMovieRec;
    public static boolean mCanCopyToDevice = false;

    /**
     * Option codes in row order; a list position is looked up here to get its code. Without copy,
     * position 1 is SEE_SETTINGS, not COPY.
     */
    private ArrayList<Integer> arrOptions = new ArrayList<>();

    /**
     * Draws each option code as an icon and label row; the info row shows the movie's details text
     * in place of a fixed label.
     */
    private static class MenuListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private ArrayList<Integer> mArrOptions;
        private Context mContext;

        public MenuListAdapter(Context context, ArrayList<Integer> we_use) {
            mInflater = LayoutInflater.from(context);
            mContext = context;
            mArrOptions = we_use;
        }

        @Override
        public int getCount() {
            return mArrOptions.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the option code; callers read codes from the shared
            // option list instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            MenuListViewHolder holder;
            // Inflates a fresh row on every call and never reuses convertView, so each row gets
            // its own touch listener and tag.
            View vi = mInflater.inflate(R.layout.menu_list_item, null);
            holder = new MenuListViewHolder();
            holder.icon = (ImageView) vi.findViewById(R.id.icon);
            holder.text = (TextView) vi.findViewById(R.id.text);
            vi.setTag(holder);
            switch (mArrOptions.get(position)) {
                case MOVIE_OPTION_PLAY:
                    holder.text.setText(mContext.getString(R.string.menu_play_movie));
                    holder.icon.setImageResource(R.drawable.menu_play);
                    break;
                case MOVIE_OPTION_COPY:
                    holder.text.setText(mContext.getString(R.string.menu_copy_to_device));
                    holder.icon.setImageResource(R.drawable.menu_copy);
                    break;
                case MOVIE_OPTION_SEE_SETTINGS:
                    holder.text.setText(mContext.getString(R.string.menu_see_movie_settings));
                    holder.icon.setImageResource(R.drawable.menu_params);
                    break;
                case MOVIE_OPTION_RENAME:
                    holder.text.setText(mContext.getString(R.string.menu_rename));
                    holder.icon.setImageResource(R.drawable.ic_rename);
                    break;
                case MOVIE_OPTION_INFO:
                    // Leaves the label unset when no movie record is present, so the row shows
                    // only the layout's default text and the info icon.
                    if (mMovieRec!=null && mContext!=null)
                        holder.text.setText(mMovieRec.GetDetails(mContext));
                    holder.icon.setImageResource(R.drawable.menu_info);
                    break;
                case MOVIE_OPTION_DELETE:
                    holder.text.setText(mContext.getString(R.string.delete));
                    holder.icon.setImageResource(R.drawable.menu_trash);
                    break;
            }


            // Replaces the holder tag with the option code as a decimal string (for example "4"
            // for info), which the touch listener parses back to decide what to do.
            vi.setTag(String.format("%d", mArrOptions.get(position)));
            // the info row consumes touches so it can't be selected
            vi.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean bConsumed = false;
                    String szTag = (String) v.getTag();
                    int iPos = Integer.valueOf(szTag);

                    // Returning true for the info row keeps the ListView from seeing the touch, so
                    // that row never raises an item click; every other row returns false and stays
                    // clickable.
                    switch (iPos) {
                        case MOVIE_OPTION_INFO:
                        {
                            bConsumed = true;
                        }
                        break;
                        default:
                        {

                        }
                        break;
                    }
                    return bConsumed;
                }
            });

            return vi;
        }
    }

    static class MenuListViewHolder {
        TextView text;
        ImageView icon;
    }


    private void AddOptionToList(int option) {
        arrOptions.add(option);
    }

    /**
     * Asks for confirmation before deleting; only "yes" sets the result and closes the menu, while
     * "no" leaves the menu open with no result set.
     */
    private void AskAboutDeletingMovie() {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setTitle(getString(R.string.are_you_sure));
        bld.setIcon(R.drawable.delete);
        bld.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // result code: delete this movie
                setResult(6);
                finish();
            }
        });
        bld.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        bld.create();
        bld.show();

    }

    /**
     * Passes the movie's parameter JSON and name through static fields, which
     * movie_settings_display reads in onCreate and onResume, so they must be set before
     * startActivity. Throws if mMovieRec is null.
     */
    private void SeeMovieSettings() {
        movie_settings_display.settingsDict = mMovieRec.params;
        movie_settings_display.movieName = mMovieRec.name;
        startActivity(new Intent(this, movie_settings_display.class));
    }

    /**
     * Sets result 2 so the caller knows to check its copy queue, shows a centred toast built from
     * the hs_toast layout, then closes the menu.
     */
    public void ShowMovieCopyingAlert() {
        Toast toast = Toast.makeText(this, getString(R.string.movie_copying_tip), Toast.LENGTH_SHORT);
        final int RESULT_NEED_TO_CHECK_QUEUE = 2;
        setResult(RESULT_NEED_TO_CHECK_QUEUE);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.hs_toast, null);
        TextView textView = (TextView) view.findViewById(R.id.toastText);
        textView.setText(R.string.movie_copying_tip);
        toast.setView(view);

        toast.show();
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.movie_details_menu);

        // Rebuilds the options from the current value of the static copy flag, so the copy row
        // appears only when the caller enabled it.
        arrOptions.clear();
        AddOptionToList(MOVIE_OPTION_PLAY);
        if (mCanCopyToDevice)
            AddOptionToList(MOVIE_OPTION_COPY);
        AddOptionToList(MOVIE_OPTION_SEE_SETTINGS);
        AddOptionToList(MOVIE_OPTION_RENAME);
        AddOptionToList(MOVIE_OPTION_INFO);
        AddOptionToList(MOVIE_OPTION_DELETE);

        movie_details_menu      context = this;
        ListView menuList = (ListView) findViewById(R.id.menuList);
        menuList.setOnItemClickListener(
                (AdapterView<?> parent, View view, int position, long id) -> {
                    // Maps the tapped position to its option code through arrOptions, because
                    // positions shift when the copy row is absent.
                    switch (arrOptions.get(position)) {
                        case MOVIE_OPTION_PLAY: {
                            // result code: play this movie
                            setResult(1);
                            finish();
                        }
                        break;

                        case MOVIE_OPTION_COPY: {
                            // When main.isPaidVersion() is false, copying is blocked by
                            // main.MyBlockingAlert and no result is set.
                            if (!main.isPaidVersion())
                                main.MyBlockingAlert(context);
                            else {
                                // Sets the target path to the download folder plus "/" plus the
                                // movie name; for example, folder "/sdcard/Movies" and name
                                // "clip.mp4" give "/sdcard/Movies/clip.mp4". It is stored on
                                // MoviesDownloadService before the menu closes with result 2.
                                MoviesDownloadService.customLocalPath =
                                        new Prefsx(this).getDownloadFolder() + "/" +
                                                mMovieRec.name;
                                ShowMovieCopyingAlert();
                            }
                        }
                        break;

                        case MOVIE_OPTION_SEE_SETTINGS: {
                            SeeMovieSettings();
                        }
                        break;

                        case MOVIE_OPTION_RENAME: {
                            // result code: rename this movie
                            setResult(4);
                            finish();
                        }
                        break;

                        // Does nothing; touches on the info row are already consumed before they
                        // become clicks.
                        case MOVIE_OPTION_INFO: {
                        }
                        break;

                        case MOVIE_OPTION_DELETE: {
                            AskAboutDeletingMovie();
                        }
                        break;
                    }
                }
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        ListView menuList = (ListView) findViewById(R.id.menuList);
        // Recreates the adapter on every resume, so the info row re-reads mMovieRec's details each
        // time the menu comes back to the foreground.
        menuList.setAdapter(new MenuListAdapter(this, arrOptions));
    }

}
