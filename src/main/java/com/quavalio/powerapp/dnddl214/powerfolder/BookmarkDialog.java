/*
 * Shows a fixed-width, non-cancellable dialog that either adds a bookmark or renames an existing
 * one, chosen by the isNew flag. show builds the dialog from the supplied content view and fills
 * in the title and URL fields. One shared click listener handles the buttons of this dialog and of
 * the follow-up dialog. Completing in add mode inserts a row into PushDatabase and then opens a
 * second dialog offering to go to the bookmark list. Completing in modify mode updates only the
 * title and asks the hosting BookMarkActivity to reload its bookmarks.
 */
package com.quavalio.powerapp.dnddl214.powerfolder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavalio.powerapp.dnddl214.R;
import com.quavalio.powerapp.database.PushDatabase;
import com.quavalio.powerapp.http.util.AppUtils;

/**
 * Add or edit dialog for one bookmark; call setBookmark before show, which builds the views and
 * fills them in.
 */
public class BookmarkDialog {
    private Context context;
    private View contentView;
    private Dialog dialog;
    /**
     * Follow-up dialog shown after an insert. It stays null until showMoveDialog runs, which is
     * why its buttons check it before dismissing.
     */
    private Dialog moveDialog;

    private TextView completeView;
    private EditText titleInput;
    private EditText urlInput;

    private TextView topListView;
    private TextView topTitleView;

    /**
     * Read only by the update path; it stays -1 for a new bookmark.
     */
    private int bookmarkId = -1;
    private String title;
    private String url;
    /**
     * Used only by the insert. The edit path from BookmarkAdapter passes null here.
     */
    private String category;
    private boolean isNew = false;
    /**
     * Title length before the latest change, kept so the text watcher can spot a change that
     * leaves a 30 character title at 30 characters.
     */
    private int titleLength = 0;

    /**
     * Shared by the edit dialog and the follow-up dialog; each case is picked by the id of the
     * clicked view.
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.powerFolderBookmarkDialog_cancel_okLayout:
                    if (moveDialog != null) {
                        moveDialog.dismiss();
                    }
                    break;
                case R.id.powerFolderBookmarkDialog_confirm_okLayout:
                    if (moveDialog != null) {
                        moveDialog.dismiss();
                    }
                    // Confirming in the follow-up dialog starts the bookmark list activity.
                    Intent intent = new Intent(context, BookMarkActivity.class);
                    context.startActivity(intent);
                    break;
                case R.id.powerFolderBookmarkDialog_cancelLayout:
                    dialog.dismiss();
                    break;
                case R.id.powerFolderBookmarkDialog_urlEt:
                    // The URL field's click handler only shows the notModifyLink_txt notice.
                    Toast.makeText(context, context.getString(R.string.notModifyLink_txt), Toast.LENGTH_SHORT).show();
                    break;
                case R.id.powerFolderBookmarkDialog_completeLayout:
                    // The edit dialog is dismissed before the database work, so it is already
                    // closed when add mode opens the follow-up dialog.
                    dialog.dismiss();
                    PushDatabase database = new PushDatabase(context);
                    database.open();

                    if (isNew) {
                        // The title is taken from the input field as typed, while the url and
                        // category are the values given to setBookmark.
                        database.insertBookmark(titleInput.getText().toString(), url, category);
                        showMoveDialog();
                    } else {
                        String newTitle = titleInput.getText().toString();
                        // Only the title is written. The URL field's text is not saved back.
                        database.updateBookmarkTitle(bookmarkId, newTitle);
                        // This cast needs a BookMarkActivity context, which BookmarkAdapter
                        // provides. The add path has no such requirement.
                        BookMarkActivity act = (BookMarkActivity) context;
                        act.loadBookmarks(0, true);
                    }
                    // The database is closed after either branch.
                    database.close();
                    break;
            }

        }
    };

    public BookmarkDialog(Context context, View contentView) {
        this.context = context;
        this.contentView = contentView;
    }

    @SuppressLint("NewApi")
    private void buildDialog() {
        dialog = new Dialog(context);
        // Back presses and outside touches are ignored, so the dialog closes only through its
        // cancel and complete buttons, or through the list shortcut in add mode.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Android rejects window features requested after content is added, so this must come
        // before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Colour 0 is fully transparent, so only the content layout's own drawing shows around the
        // dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(contentView);

        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(context.getApplicationContext().WINDOW_SERVICE);
        LayoutParams params = dialog.getWindow().getAttributes();

        int width = 0;
        // Above Honeycomb the size comes from Display.getSize; older versions use the older
        // getWidth.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            Point size = new Point();
            Display display = wm.getDefaultDisplay();
            display.getSize(size);
            width = size.x;
        } else {
            Display display = wm.getDefaultDisplay();
            width = display.getWidth();
        }

        // The width is 80% of the screen width, truncated to an int: a 1080 px display gives 864
        // px.
        params.width = (int) (width * 0.8);
        width = params.width;

        dialog.getWindow().setAttributes(params);

        topTitleView = (TextView) contentView.findViewById(R.id.powerFolderBookmarkDialog_topTitleTv);
        topListView = (TextView) contentView.findViewById(R.id.powerFolderBookmarkDialog_topListTv);
        completeView = (TextView) contentView.findViewById(R.id.powerFolderBookmarkDialog_completeTv);
        topListView.setText(AppUtils.getLocalizedString(context, R.string.bookmarkActivity_listTxt));
        TextView cancelView = (TextView) contentView.findViewById(R.id.powerFolderBookmarkDialog_cancelTv);
        cancelView.setText(AppUtils.getLocalizedString(context, R.string.cancel_txt));

        // isNew picks the header text, the complete button label and whether the list shortcut is
        // visible.
        if (isNew) {
            topTitleView.setText(AppUtils.getLocalizedString(context, R.string.addBookmark_txt));
            topListView.setVisibility(View.VISIBLE);
            // Jumps to the bookmark list without saving anything.
            topListView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Intent intent = new Intent(context, BookMarkActivity.class);
                    context.startActivity(intent);
                }
            });
            completeView.setText(AppUtils.getLocalizedString(context, R.string.add_txt));
        } else {
            topTitleView.setText(AppUtils.getLocalizedString(context, R.string.modifyBookmark_txt));
            topListView.setVisibility(View.GONE);
            topListView.setOnClickListener(null);
            completeView.setText(AppUtils.getLocalizedString(context, R.string.modify_txt));
        }

        titleInput = (EditText) contentView.findViewById(R.id.powerFolderBookmarkDialog_titleEt);
        urlInput = (EditText) contentView.findViewById(R.id.powerFolderBookmarkDialog_urlEt);

        // A tap on the URL field goes to the shared listener, which answers with a notice.
        urlInput.setOnClickListener(clickListener);
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Warn when typing past the 30 character limit
                if (titleLength == 30 && s.length() == 30) {
                    Toast.makeText(context, AppUtils.getLocalizedString(context, R.string.inputUpTo30Ch_txt), Toast.LENGTH_SHORT).show();
                }
                titleLength = s.length();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        LinearLayout cancelLayout = (LinearLayout) contentView.findViewById(R.id.powerFolderBookmarkDialog_cancelLayout);
        LinearLayout okLayout = (LinearLayout) contentView.findViewById(R.id.powerFolderBookmarkDialog_completeLayout);
        cancelLayout.setOnClickListener(clickListener);
        okLayout.setOnClickListener(clickListener);
    }

    private void showMoveDialog() {
        // A new dialog is built for each insert and kept in moveDialog so that the shared listener
        // can dismiss it.
        moveDialog = new Dialog(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.powerfolder_bookmarkmove_dialog, null);

        TextView contentView2 = (TextView) contentView.findViewById(R.id.powerFolderBookmarkDialog_contentTv);
        contentView2.setText(AppUtils.getLocalizedString(context, R.string.bookmarkAddActivity_contentTxt));

        TextView cancelTextView = (TextView) contentView.findViewById(R.id.powerFolderBookmarkDialog_cancel_okTv);
        cancelTextView.setText(AppUtils.getLocalizedString(context, R.string.cancel_txt));
        TextView confirmTextView = (TextView) contentView.findViewById(R.id.powerFolderBookmarkDialog_confirm_okTv);
        confirmTextView.setText(AppUtils.getLocalizedString(context, R.string.complete_txt));

        LinearLayout cancelLayout = (LinearLayout) contentView.findViewById(R.id.powerFolderBookmarkDialog_cancel_okLayout);
        LinearLayout confirmLayout = (LinearLayout) contentView.findViewById(R.id.powerFolderBookmarkDialog_confirm_okLayout);
        cancelLayout.setOnClickListener(clickListener);
        confirmLayout.setOnClickListener(clickListener);

        moveDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        moveDialog.setContentView(contentView);

        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(context.getApplicationContext().WINDOW_SERVICE);
        LayoutParams params = moveDialog.getWindow().getAttributes();

        int width = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            Point size = new Point();
            Display display = wm.getDefaultDisplay();
            display.getSize(size);
            width = size.x;
        } else {
            Display display = wm.getDefaultDisplay();
            width = display.getWidth();
        }

        // The width is 70% of the screen width, so a 1080 px display gives 756 px.
        params.width = (int) (width * 0.7);
        width = params.width;

        moveDialog.getWindow().setAttributes(params);
        moveDialog.show();
    }

    /**
     * Must follow setBookmark. The input views exist only after buildDialog, and title must be
     * non-null for title.length().
     */
    public void show() {
        buildDialog();
        titleInput.setText(title);
        urlInput.setText(url);
        // Sets the baseline to the stored title's length, so a stored 30 character title warns on
        // the first key press that leaves it at 30.
        titleLength = title.length();
        dialog.show();
    }

    /**
     * Only stores the values; show reads them when it builds and fills the dialog.
     */
    public void setBookmark(int bookmarkId, String title, String url, String category, boolean isNew) {
        this.bookmarkId = bookmarkId;
        this.title = title;
        this.url = url;
        this.category = category;
        this.isNew = isNew;
    }
}
