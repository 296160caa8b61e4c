/*
 * Builds the app's dialogs in two kinds. AlertDialog.Builder subclasses come preset with an icon,
 * a title, a message and labelled buttons, and their one-argument button setters attach a listener
 * without changing the preset label. Dialog subclasses build their content views in code and give
 * the window a half-transparent black background from BACKGROUND_ALPHA. In RadioButtonDialog and
 * DialogMenu, choosing item i posts the Runnable at index i to a Handler the caller supplies,
 * rather than running work in place. The panel dialogs cancel themselves when the options menu is
 * requested, and MessageRecentDialog restores and reports its scroll position as a fraction of the
 * scrollable range.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import net.jalvania.himawari.shared.MathManager;

/**
 * Holds only static nested classes, each built directly by package callers with a Context.
 */
final class HgeDialog {
    /* package factory class */
    
    /**
     * 標準的なエラーダイアログ
     * 
     * @category Dialog
     */
    static class StandardErrorDialog extends AlertDialog.Builder {
        /**
         * Until the caller replaces them, the dialog shows a generic unknown-error message and a
         * Back button with no listener.
         */
        public StandardErrorDialog(Context context) {
            super(context);
            setIcon(android.R.drawable.ic_dialog_alert);
            setTitle(R.string.app_dialogTitle_systemError);
            setMessage(R.string.app_dialogMessage_unknownError);
            setNegativeButton(R.string.app_dialogButton_back, null);
        }
        
        /**
         * Keeps the Back label and only swaps the listener; a null listener leaves a button that
         * only closes the dialog.
         */
        public AlertDialog.Builder setNegativeButton(final DialogInterface.OnClickListener listener) {
            return super.setNegativeButton(R.string.app_dialogButton_back, listener);
        }
    }
    
    /**
     * ラジオボタン選択ダイアログ
     * 
     * @category Dialog
     */
    static class RadioButtonDialog extends AlertDialog.Builder {
        /**
         * Set only by the Handler constructor; the listener constructor leaves both fields null
         * and does not install ChoiceItemOnClickListener.
         */
        private Handler callbackHandler;
        private Runnable[] itemCallbacks;
        
        /**
         * The caller's listener receives item clicks directly, and OK has no listener of its own.
         */
        public RadioButtonDialog(Context context,
                String[] items,
                int checkedItem,
                DialogInterface.OnClickListener itemOnClickListener) {
            super(context);
            setIcon(android.R.drawable.ic_dialog_info);
            setTitle(R.string.app_dialogTitle_select);
            setSingleChoiceItems(items, checkedItem, itemOnClickListener);
            setPositiveButton(R.string.app_dialogButton_ok, null);
        }
        
        /**
         * Each item index maps to a Runnable in callbacks, run later on handler's thread. Clicking
         * a single-choice item only marks it, so OK still has to close the dialog.
         */
        public RadioButtonDialog(Context context,
                String[] items,
                int checkedItem,
                Handler handler,
                Runnable[] callbacks) {
            super(context);
            callbackHandler = handler;
            itemCallbacks = callbacks;
            setIcon(android.R.drawable.ic_dialog_info);
            setTitle(R.string.app_dialogTitle_select);
            setSingleChoiceItems(items, checkedItem, new ChoiceItemOnClickListener());
            setPositiveButton(R.string.app_dialogButton_ok, null);
        }
        
        /**
         * Same label, new listener, so the OK button stays consistent with the constructors.
         */
        public AlertDialog.Builder setPositiveButton(final DialogInterface.OnClickListener listener) {
            return super.setPositiveButton(R.string.app_dialogButton_ok, listener);
        }
        
        /**
         * No negative button is added by either constructor; this adds one labelled Cancel.
         */
        public AlertDialog.Builder setNegativeButton(final DialogInterface.OnClickListener listener) {
            return super.setNegativeButton(R.string.app_dialogButton_cancel, listener);
        }
        
        //nested class
        
        private class ChoiceItemOnClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Items beyond the end of the array are ignored; for example, with three items
                    // and two callbacks, clicking the third does nothing.
                    if (itemCallbacks != null && which < itemCallbacks.length) {
                        // Handler.post returns false when its looper can no longer take messages,
                        // and that case is turned into an exception here.
                        if (!callbackHandler.post(itemCallbacks[which]))
                            throw new RuntimeException("post callback is failed.");
                    }
                }
                catch (Exception e) {
                    // Any failure, including one thrown by the post above, is printed and
                    // swallowed, so a click never propagates an exception out of the dialog.
                    e.printStackTrace();
                }
            }
        }
        
        /**
         * The width is applied to the window after show(), so that it replaces the width set while
         * the dialog is shown; the height still wraps the content.
         */
        public AlertDialog show(final int dialogWidth) {
            AlertDialog result = show();
            result.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            return result;
        }
    }
    
    /**
     * ダイアログパネルのオプションメニュー
     * @category Dialog
     */
    static class DialogMenu extends Dialog {
        /**
         * Assigned at the end of initialize, which the constructor calls before it configures this
         * list.
         */
        private ListView itemList;
        private Handler callbackHandler;
        private Runnable[] itemCallbacks;
        
        /**
         * width and height are window sizes in pixels, and each itemTexts entry is paired by index
         * with an entry of callbacks.
         */
        public DialogMenu(Context context,
                int width,
                int height,
                String[] itemTexts,
                Handler handler,
                Runnable[] callbacks) {
            super(context);
            // Must run first, because every later step uses the itemList field that initialize
            // assigns.
            initialize(context);
            setTitle(R.string.app_dialogTitle_optionsMenu);
            setCancelable(true);
            setCanceledOnTouchOutside(true);
            
            Window window = getWindow();
            window.setLayout(width, height);
            // An alpha of 127 out of 255 gives black at about half opacity, so whatever is behind
            // the dialog shows through.
            window.setBackgroundDrawable(new ColorDrawable(Color.argb(BACKGROUND_ALPHA, 0, 0, 0)));
            
            itemList.setAdapter(
                    new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, itemTexts));
            itemList.setOnItemClickListener(new ItemListOnItemClickListener());
            
            // Stored after the click listener is attached; clicks can only arrive once the dialog
            // is shown, so by then these are set.
            callbackHandler = handler;
            itemCallbacks = callbacks;
        }
        
        //nested class
        
        private class ItemListOnItemClickListener implements AdapterView.OnItemClickListener {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Same index rule as the radio dialog: a position with no matching Runnable is
                    // skipped.
                    if (itemCallbacks != null && position < itemCallbacks.length) {
                        if (!callbackHandler.post(itemCallbacks[position]))
                            throw new RuntimeException("post callback is failed.");
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        /**
         * Pressing the menu key while the panel is open closes it, and returning false keeps the
         * options menu from appearing.
         */
        public boolean onPrepareOptionsMenu(Menu menu) {
            cancel();
            return false;
        }
        
        /**
         * Builds a transparent LinearLayout holding a single ListView, sets it as the content
         * view, and only then stores the list in the field.
         */
        private void initialize(Context context) {
            LinearLayout baseLayout = new LinearLayout(context);
            ListView itemList = new ListView(context);
            
            baseLayout.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            baseLayout.setBackgroundColor(Color.TRANSPARENT);
            itemList.setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            itemList.setBackgroundColor(Color.TRANSPARENT);
            // A transparent cache colour hint stops the list from painting a solid colour over the
            // translucent window while it scrolls.
            itemList.setCacheColorHint(Color.TRANSPARENT);
            
            baseLayout.addView(itemList);
            setContentView(baseLayout);
            this.itemList = itemList;
        }
    }
    
    /**
     * 「しばらくお待ち下さい」ダイアログ
     * 
     * @category Dialog
     */
    static class PleaseWaitDialog extends ProgressDialog {
        /**
         * Kept so that setMessage(int) can turn resource ids into text after construction.
         */
        private Context context;
        
        public PleaseWaitDialog(Context context) {
            super(context);
            this.context = context;
            // The constructor resolves the string itself instead of calling the int overload.
            setMessage(context.getString(R.string.app_dialogMessage_pleaseWait));
            setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        
        /**
         * Resolves the id through the stored context and hands the string to ProgressDialog's own
         * setMessage.
         */
        public void setMessage(int resourceId) {
            setMessage(context.getString(resourceId));
        }
    }
    
    /**
     * コンテンツファイル読み込み失敗時のダイアログ
     * 
     * @category Dialog
     */
    static class ContentFileReadError extends AlertDialog.Builder {
        /**
         * Offers Retry and Stop with a generic message; callers attach behaviour through the two
         * overloads below.
         */
        public ContentFileReadError(Context context) {
            super(context);
            setIcon(android.R.drawable.ic_dialog_alert);
            setTitle(R.string.app_dialogTitle_readError);
            setPositiveButton(R.string.app_dialogButton_retry, null);
            setNegativeButton(R.string.app_dialogButton_stop, null);
            setMessage(R.string.app_dialogMessage_unknownError);
        }
        
        public AlertDialog.Builder setPositiveButton(final DialogInterface.OnClickListener listener) {
            return super.setPositiveButton(R.string.app_dialogButton_retry, listener);
        }
        
        public AlertDialog.Builder setNegativeButton(final DialogInterface.OnClickListener listener) {
            return super.setNegativeButton(R.string.app_dialogButton_stop, listener);
        }
    }
    
    /**
     * 復旧可能な系統としてのエラーダイアログ
     * 
     * @category Dialog
     */
    static class ActivityRefreshError extends AlertDialog.Builder {
        /**
         * Same Retry/Stop layout as the read error, with the refresh error text under the
         * system-error title.
         */
        public ActivityRefreshError(Context context) {
            super(context);
            setIcon(android.R.drawable.ic_dialog_alert);
            setMessage(R.string.app_dialogMessage_activityRefreshError);
            setTitle(R.string.app_dialogTitle_systemError);
            setPositiveButton(R.string.app_dialogButton_retry, null);
            setNegativeButton(R.string.app_dialogButton_stop, null);
        }
        
        public AlertDialog.Builder setPositiveButton(final DialogInterface.OnClickListener listener) {
            return super.setPositiveButton(R.string.app_dialogButton_retry, listener);
        }
        
        public AlertDialog.Builder setNegativeButton(final DialogInterface.OnClickListener listener) {
            return super.setNegativeButton(R.string.app_dialogButton_stop, listener);
        }
    }
    
    /**
     * 復旧不可能な系統としてのエラーダイアログ
     * 
     * @category Dialog
     */
    static class ActivityCreateError extends AlertDialog.Builder {
        /**
         * Offers only a Back button, with the same message text as ActivityRefreshError.
         */
        public ActivityCreateError(Context context) {
            super(context);
            setIcon(android.R.drawable.ic_dialog_alert);
            setMessage(R.string.app_dialogMessage_activityRefreshError);
            setTitle(R.string.app_dialogTitle_systemError);
            setNegativeButton(R.string.app_dialogButton_back, null);
        }
        
        public AlertDialog.Builder setNegativeButton(final DialogInterface.OnClickListener listener) {
            return super.setNegativeButton(R.string.app_dialogButton_back, listener);
        }
    }
    
    /**
     * ダイアログパネルのメッセージ履歴リスト
     * パネルの中身一枚まるごとをScrollViewとする
     * 
     * @category Dialog
     */
    static class MessageRecentDialog extends Dialog {
        private ScrollView msgRecentView;
        private LinearLayout msgRecentLayout;
        private TextView msgRecentText;
        /**
         * True until the first time the window gains focus, when the saved position is applied
         * once.
         */
        private boolean f_startup;
        /**
         * A fraction of the scrollable range: 0 is the top, and 1 puts the bottom of the text at
         * the bottom of the view.
         */
        private float startPosition;
        
        /**
         * width and height size the window in pixels. textViewWidth is the text column width, and
         * any width left beside it becomes padding.
         */
        public MessageRecentDialog(Context context, int width, int height,  int textViewWidth, float startPosition) {
            super(context);
            initialize(context);
            setTitle(R.string.app_dialogTitle_messageRecent);
            setCancelable(true);
            setCanceledOnTouchOutside(true);
            
            Window window = getWindow();
            window.setLayout(width, height);
            window.setBackgroundDrawable(new ColorDrawable(Color.argb(BACKGROUND_ALPHA, 0, 0, 0)));
            
            f_startup = true;
            this.startPosition = startPosition;
            {
                Resources res = context.getResources();
                float dipMagnification = HgeStatic.getDipMagnification(res);
                float dipToPxScale = res.getDisplayMetrics().density;
                
                // 余白が足りる場合のみ左右に基本パディングを入れる
                int basePadding = (int)(5.0f * dipToPxScale);
                // Example at density 2.0: basePadding is 10 px, so with width 500 and
                // textViewWidth 460 the 40 px spare gives left 10 and right 30. With width 470 the
                // 10 px spare is under 20, so all of it goes to the right.
                if (width - textViewWidth >= basePadding * 2)
                    msgRecentLayout.setPadding(basePadding, 0, width - textViewWidth - basePadding, 0);
                else
                    msgRecentLayout.setPadding(0, 0, width - textViewWidth, 0);
                // Replaces the 0 by 0 placeholder set in initialize now that the column width is
                // known.
                msgRecentText.setLayoutParams(new LinearLayout.LayoutParams(textViewWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                msgRecentText.setTypeface(HgeStatic.messageTextFont);
                // Size in pixels is font size times the app magnification times display density;
                // for example, 16 × 1.0 × 2.0 = 32 px.
                msgRecentText.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX, HgeStatic.messageTextFontSize * dipMagnification * dipToPxScale);
                // Reserves twice messageBackTextDepth, after scaling to pixels and
                // MathManager.ceil, as extra room on the right of the text.
                msgRecentText.setPadding(
                        0, 0, MathManager.ceil(HgeStatic.messageBackTextDepth * dipMagnification * dipToPxScale) * 2, 0);
                // No added spacing, only the messageTextLineSpacing multiplier.
                msgRecentText.setLineSpacing(0, HgeStatic.messageTextLineSpacing);
            }
        }
        
        /**
         * Views have no measured size before the window first gets focus, so the scroll can only
         * be applied here.
         */
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            if (hasFocus && f_startup) {
                // Scrollable range is text bottom minus view height; for example, 2000 − 500 =
                // 1500, and a startPosition of 0.5 scrolls to 750.
                float enableScrollY
                    = msgRecentText.getBottom() - msgRecentView.getHeight();
                msgRecentView.scrollTo(0, Math.round(startPosition * enableScrollY));
                // Cleared so later focus changes, such as returning from another window, keep the
                // user's current scroll.
                f_startup = false;
            }
        }
        
        /**
         * The menu key closes the panel, as in DialogMenu.
         */
        public boolean onPrepareOptionsMenu(Menu menu) {
            cancel();
            return false;
        }
        
        /**
         * Can be called after construction; the restore in onWindowFocusChanged uses whatever text
         * is set by then.
         */
        public void setText(String content) {
            msgRecentText.setText(content);
        }
        
        /**
         * The inverse of the startup restore: for example, scrollY 750 over a range of 1500
         * returns 0.5, which a caller can pass back in as startPosition.
         */
        public float getCurrentPosition() {
            float enableScrollY
                    = msgRecentText.getBottom() - msgRecentView.getHeight();
            return msgRecentView.getScrollY() / enableScrollY;
        }
        
        /**
         * Nests ScrollView, then LinearLayout, then TextView; the middle layout gets FrameLayout
         * params because ScrollView is a FrameLayout.
         */
        private void initialize(Context context) {
            LinearLayout baseLayout = new LinearLayout(context);
            ScrollView msgRecentView = new ScrollView(context);
            LinearLayout msgRecentLayout = new LinearLayout(context);
            TextView msgRecentText = new TextView(context);
            
            baseLayout.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            baseLayout.setBackgroundColor(Color.TRANSPARENT);
            msgRecentView.setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            msgRecentView.setBackgroundColor(Color.TRANSPARENT);
            msgRecentLayout.setLayoutParams(
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            msgRecentLayout.setBackgroundColor(Color.TRANSPARENT);
            // A placeholder size; the constructor sets the real column width right after
            // initialize returns.
            msgRecentText.setLayoutParams(
                    new LinearLayout.LayoutParams(0, 0));
            msgRecentText.setBackgroundColor(Color.TRANSPARENT);
            msgRecentText.setTextColor(Color.WHITE);
            
            msgRecentLayout.addView(msgRecentText);
            msgRecentView.addView(msgRecentLayout);
            baseLayout.addView(msgRecentView);
            setContentView(baseLayout);
            this.msgRecentView = msgRecentView;
            this.msgRecentLayout = msgRecentLayout;
            this.msgRecentText = msgRecentText;
        }
    }
    
    /**
     * 確認用ダイアログ
     * 
     * @category Dialog
     */
    static class InquireDialog extends AlertDialog.Builder {
        /**
         * Until setMessage is called, the message repeats the title string. The buttons are Yes
         * and No.
         */
        public InquireDialog(Context context) {
            super(context);
            setIcon(android.R.drawable.ic_dialog_info);
            setTitle(R.string.app_dialogTitle_inquire);
            setMessage(R.string.app_dialogTitle_inquire);
            setPositiveButton(R.string.app_dialogButton_yes, null);
            setNegativeButton(R.string.app_dialogButton_no, null);
        }
        
        public AlertDialog.Builder setPositiveButton(final DialogInterface.OnClickListener listener) {
            // Keeps the Yes label while attaching the listener; the overload below does the same
            // for No.
            return super.setPositiveButton(R.string.app_dialogButton_yes, listener);
        }
        
        public AlertDialog.Builder setNegativeButton(final DialogInterface.OnClickListener listener) {
            return super.setNegativeButton(R.string.app_dialogButton_no, listener);
        }
    }
    
    /**
     * スクリプトソース参照ダイアログ
     * パネルの中身一枚まるごとをScrollViewとする
     * 
     * @category Dialog
     */
    static class ScriptSourceDialog extends Dialog {
        private TextView scriptSrcText;
        
        /**
         * Fills the screen. Unlike the other panels, a touch outside does not close it, but back
         * still cancels because it stays cancelable.
         */
        public ScriptSourceDialog(Context context) {
            super(context);
            initialize(context);
            setTitle(R.string.app_dialogTitle_scriptSource);
            setCancelable(true);
            setCanceledOnTouchOutside(false);
            
            Window window = getWindow();            
            window.setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.argb(BACKGROUND_ALPHA, 0, 0, 0)));
        }
        
        /**
         * The menu key closes this dialog the same way as the other panels.
         */
        public boolean onPrepareOptionsMenu(Menu menu) {
            cancel();
            return false;
        }
        
        /**
         * Replaces the whole displayed text with content.
         */
        public void setText(final String content) {
            scriptSrcText.setText(content);
        }
        
        /**
         * Same ScrollView, LinearLayout and TextView nesting as the history dialog, but the text
         * wraps its content instead of taking a fixed width.
         */
        private void initialize(Context context) {
            LinearLayout baseLayout = new LinearLayout(context);
            ScrollView scriptSrcView = new ScrollView(context);
            LinearLayout scriptSrcLayout = new LinearLayout(context);
            TextView scriptSrcText = new TextView(context);
            
            baseLayout.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            baseLayout.setBackgroundColor(Color.TRANSPARENT);
            scriptSrcView.setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            scriptSrcView.setBackgroundColor(Color.TRANSPARENT);
            scriptSrcLayout.setLayoutParams(
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            scriptSrcLayout.setBackgroundColor(Color.TRANSPARENT);
            scriptSrcText.setLayoutParams(
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            scriptSrcText.setBackgroundColor(Color.TRANSPARENT);
            scriptSrcText.setTextColor(Color.WHITE);
            
            scriptSrcLayout.addView(scriptSrcText);
            scriptSrcView.addView(scriptSrcLayout);
            baseLayout.addView(scriptSrcView);
            setContentView(baseLayout);
            this.scriptSrcText = scriptSrcText;
        }
    }
    
    /**
     * スクリプトファイルのデコード失敗ダイアログ
     * 
     * @category Dialog
     */
    static class ScriptDecodeError extends AlertDialog.Builder {
        /**
         * Offers Retry and Stop under the read-error title, with the script read error message.
         */
        public ScriptDecodeError(Context context) {
            super(context);
            setIcon(android.R.drawable.ic_dialog_alert);
            setTitle(R.string.app_dialogTitle_readError);
            setMessage(R.string.app_dialogMessage_scriptReadError);
            setPositiveButton(R.string.app_dialogButton_retry, null);
            setNegativeButton(R.string.app_dialogButton_stop, null);
        }
        
        public AlertDialog.Builder setPositiveButton(final DialogInterface.OnClickListener listener) {
            // Keeps the Retry label; the next overload keeps the Stop label the same way.
            return super.setPositiveButton(R.string.app_dialogButton_retry, listener);
        }
        
        public AlertDialog.Builder setNegativeButton(final DialogInterface.OnClickListener listener) {
            return super.setNegativeButton(R.string.app_dialogButton_stop, listener);
        }
    }
    
    /* constant */
    private static final int BACKGROUND_ALPHA = 127;
}
