/*
 * Shows short on-screen messages through one reusable Android Toast. Text and duration are kept in
 * fields. Each show overload cancels the current toast and stores any new text or duration. On
 * first use it builds the Toast with Toast.makeText; otherwise it updates the existing Toast
 * before showing it. reset cancels and forgets the Toast, so the next show builds a fresh one.
 */
package net.jalvania.himawari.shared;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast管理クラス
 */
public class ToastManager {

    /** 表示時間（短い） */
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;

    /** 表示時間（長い） */
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    /**
     * Toast管理クラスのインスタンスを生成
     *
     * @param context コンテキスト
     */
    public ToastManager(Context context) {
        m_context = context;
        // This text appears if the no-argument show runs before any text has been set.
        m_text = "toast";
        m_duration = LENGTH_SHORT;
        m_toast = null;
    }

    /**
     * Toast管理クラスのインスタンスを生成
     *
     * @param context コンテキスト
     * @param duration 表示時間
     */
    public ToastManager(Context context, int duration) {
        m_context = context;
        m_text = "toast";
        m_duration = duration;
        m_toast = null;
    }

    /**
     * Toastの文字列を指定
     *
     * @param text Toastの文字列
     * @return true:成功 false:失敗
     */
    public boolean setText(CharSequence text) {
        // Always succeeds, so the && chains in the show overloads depend only on cancel; the
        // stored text is also reused by later calls to show().
        m_text = text;
        return true;
    }

    /**
     * Toastの表示時間を指定
     *
     * @param duration Toastの表示時間
     * @return true:成功 false:失敗
     */
    public boolean setDuration(int duration) {
        m_duration = duration;
        return true;
    }

    /**
     * Toastを表示する
     *
     * @return true:成功 false:失敗
     */
    public boolean show() {
        boolean ret = false;
        // Hides any toast still on screen before the updated one is shown; if cancel throws,
        // nothing is shown and false is returned.
        if (cancel()) {
            try {
                Toast toast = m_toast;
                if (toast == null) {
                    // makeText runs only on the first show or after reset; later calls reuse this
                    // instance.
                    toast = Toast.makeText(m_context, m_text, m_duration);
                    m_toast = toast;
                }
                else {
                    // A reused Toast keeps its old text and duration, so both must be pushed into
                    // it before showing.
                    toast.setText(m_text);
                    toast.setDuration(m_duration);
                }
                toast.show();
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Toastを表示する
     *
     * @param text 表示する文字列
     * @return true:成功 false:失敗
     */
    public boolean show(CharSequence text) {
        boolean ret = false;

        // The new text is stored before showing, so a later no-argument show repeats it, and it
        // stays stored even if showing throws.
        if (cancel() && setText(text)) {
            try {
                Toast toast = m_toast;
                if (toast == null) {
                    toast = Toast.makeText(m_context, m_text, m_duration);
                    m_toast = toast;
                }
                else {
                    toast.setText(m_text);
                    toast.setDuration(m_duration);
                }
                toast.show();
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Toastを表示する
     *
     * @param text 表示する文字列
     * @param duration Toastの表示時間
     * @return true:成功 false:失敗
     */
    public boolean show(CharSequence text, int duration) {
        boolean ret = false;

        // Also replaces the stored duration for later calls, e.g. show("a", LENGTH_LONG) makes the
        // next show() long as well.
        if (cancel() && setText(text) && setDuration(duration)) {
            try {
                Toast toast = m_toast;
                if (toast == null) {
                    toast = Toast.makeText(m_context, m_text, m_duration);
                    m_toast = toast;
                }
                else {
                    toast.setText(m_text);
                    toast.setDuration(m_duration);
                }
                toast.show();
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Toastを消去する
     *
     * @return true:成功 false:失敗
     */
    public boolean cancel() {
        boolean ret = false;

        // Returns true when no Toast exists yet; it returns false only if Toast.cancel throws.
        try {
            Toast toast = m_toast;
            if (toast != null) {
                toast.cancel();
            }
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Toastをリセットする
     *
     * @return true:成功 false:失敗
     */
    public boolean reset() {
        boolean ret = false;

        // If cancel fails the Toast is kept and reset returns false, so later shows go on reusing
        // it.
        if (!cancel()) {
        }
        else {
            m_toast = null;
            ret = true;
        }

        return ret;
    }

    /** コンテキスト */
    private Context m_context;

    /** Toast */
    private Toast m_toast;

    /** Toastの文字列 */
    private CharSequence m_text;

    /** Toastの表示時間 */
    private int m_duration;

}
