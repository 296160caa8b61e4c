/*
 * Keeps the engine's shared state in static fields: game settings that clearVariables resets to
 * defaults, user volumes and event save flags stored in SharedPreferences, and bitmap caches for
 * the background and the buttons. clear() runs the teardown in a fixed order: it recycles the
 * caches, restores the defaults, empties the temp directories and then calls HgeContents.release.
 * clearVariables is the only place here that creates eventSaveFlagsMap and precacheContentsMap, so
 * clear() must run before the flag and precache methods are used. The preference methods build
 * their keys from gameReferenceKey and need context to be set. The Drawable getters rebuild a
 * cache only when the requested scale or view size differs from the cached one.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.jalvania.himawari.shared.BitmapCreater;
import net.jalvania.himawari.shared.BitmapManager;
import net.jalvania.himawari.shared.FileManager;
import net.jalvania.himawari.shared.StringManager;

/**
 * HGE の全体で共有される定数・変数のクラス
 */
final class HgeStatic {

    /**
     * Written by saveUserPreferences and compared by loadUserPreferences. The stored volumes and
     * flags are read only when the stored number equals this one, so changing it makes settings
     * saved earlier fall back to the defaults.
     */
    public static final int    preferencesVersion = 20120629;

    /**
     * Holds -1 until clearVariables first runs. After that it holds the wall-clock milliseconds of
     * the latest reset, so each clear() gives a new value unless two resets fall in the same
     * millisecond.
     */
    public static volatile long latestAppHash     = -1;
    /**
     * Needed by the preference, directory and Drawable methods. clearVariables leaves it
     * unchanged, so it survives clear().
     */
    public static volatile Context context;
    /**
     * getBackgroundDrawable calls gameEngine.equals, so this must be non-null when a background is
     * built. Otherwise the NullPointerException is caught there and the Drawable comes back null.
     */
    public static volatile String  gameEngine;
    public static volatile File    gameDirectory;
    public static volatile String  gameTitle;
    public static volatile String  gameIcon;
    public static volatile File[]  gameArchiveFile;
    public static volatile String[] gameArchiveFileEncoding;
    public static volatile String[] gameArchivePassword;
    public static volatile String[] gameArchivePasswordEncoding;
    /**
     * Prefix for every preference key built by getReferenceString. If it is null, StringBuilder
     * appends the text "null", and all games without a key share the same preference entries.
     */
    public static volatile String  gameReferenceKey;
    /**
     * Name of the game info content that getBackgroundDrawable decodes for the tiled background.
     */
    public static volatile String  backgroundImage;
    public static volatile String  titleImageBase;
    public static volatile String  scenarioImageBase;
    public static volatile String  messageImage;
    public static volatile String  messageImageWide;
    public static volatile float   messageTextScopeWidth;
    public static volatile float   messageTextScopeHeight;
    public static volatile float   messageTextWideScopeWidth;
    public static volatile float   messageTextWideScopeHeight;
    public static volatile Typeface messageTextFont;
    public static volatile float   messageTextFontSize;
    public static volatile float   messageTextLineSpacing;
    /**
     * Defaults from clearVariables: white for the foreground text and rgb(68, 68, 68) for the back
     * text drawn at depth 2.
     */
    public static volatile int     messageForeTextColor;
    public static volatile int     messageBackTextColor;
    public static volatile float   messageBackTextDepth;
    /**
     * Content names for the auto-mode and message-history buttons. When
     * HgeContentsManager.existsGameinfo rejects a name, the builders below fall back to the
     * bundled R.drawable images.
     */
    public static volatile String  btnAutoModeOffImage;
    public static volatile String  btnAutoModeOffPressedImage;
    public static volatile String  btnAutoModeOnImage;
    public static volatile String  btnAutoModeOnPressedImage;
    public static volatile String  btnMsgRecentImage;
    public static volatile String  btnMsgRecentPressedImage;
    public static volatile String  textStreamEncoding;
    public static volatile int     fileStreamBufferSize;
    public static volatile int     fileDecodeBufferSize;
    public static volatile long    defaultFadeInOutTime;
    public static volatile long    imageChangeFadeInOutTime;
    public static volatile float   mediaFadeInOutMinVolume;
    public static volatile long    mediaFadeInOutCountTime;
    public static volatile float   eventBgmDefaultVolume;
    public static volatile float   eventVoiceDefaultVolume;
    public static volatile long    eventBgmStopFadeOutTime;
    public static volatile long    scenarioOpenFadeInTime;
    public static volatile long    scenarioCloseFadeOutTime;
    public static volatile float   mainImageBackgroundAlpha;
    public static volatile float   messageImageOverlayAlpha;
    public static volatile long    messageTextFadeInOutTime;
    public static volatile long    messageTextAutoModeBaseTime;
    public static volatile long    messageTextAutoModeCharTime;

    /**
     * Live volumes the user can change. clearVariables copies the defaults in, loadUserPreferences
     * overwrites them from storage, and saveUserPreferences writes them back.
     */
    public static volatile float eventBgmCurrentVolume;
    public static volatile float eventVoiceCurrentVolume;

    /**
     * Flag key to value. Keys are created only by addEventSaveFlag, always starting at false.
     * setEventSaveFlag and setEventSaveFlagsString change only keys that already exist. Because it
     * is a HashMap, the order of entries in getEventSaveFlagsString is not fixed.
     */
    public static volatile Map<String, Boolean> eventSaveFlagsMap;

    /**
     * Maps a precache key to a content name for getPrecacheContentName. clearVariables replaces it
     * with a new empty map on every reset.
     */
    public static volatile Map<String, String> precacheContentsMap;

    /**
     * 変数を初期値に戻す
     */
    private static void clearVariables() {

        // Wall-clock time, so latestAppHash gets a new value on each reset.
        latestAppHash                   = System.currentTimeMillis();

        gameEngine                      = null;
        gameDirectory                   = null;
        gameTitle                       = null;
        gameIcon                        = null;
        gameArchiveFile                 = null;
        gameArchiveFileEncoding         = null;
        gameArchivePassword             = null;
        gameArchivePasswordEncoding     = null;
        gameReferenceKey                = null;
        backgroundImage                 = null;
        titleImageBase                  = null;
        scenarioImageBase               = null;
        messageImage                    = null;
        messageImageWide                = null;
        // The four scope factors default to 1, and the font defaults to Typeface.DEFAULT at size
        // 15 with line spacing 1.
        messageTextScopeWidth           = 1.f;
        messageTextScopeHeight          = 1.f;
        messageTextWideScopeWidth       = 1.f;
        messageTextWideScopeHeight      = 1.f;
        messageTextFont                 = Typeface.DEFAULT;
        messageTextFontSize             = 15.f;
        messageTextLineSpacing          = 1.f;
        messageForeTextColor            = Color.rgb(255, 255, 255);
        messageBackTextColor            = Color.rgb(68, 68, 68);
        messageBackTextDepth            = 2.f;
        btnAutoModeOffImage             = null;
        btnAutoModeOffPressedImage      = null;
        btnAutoModeOnImage              = null;
        btnAutoModeOnPressedImage       = null;
        btnMsgRecentImage               = null;
        btnMsgRecentPressedImage        = null;
        // Default text encoding name and the two buffer sizes used by stream code that reads these
        // fields.
        textStreamEncoding              = "MS932";
        fileStreamBufferSize            = 8192;
        fileDecodeBufferSize            = 16384;
        // Default fade times and media timings. They are plain long values, and their unit is set
        // by the code that consumes them.
        defaultFadeInOutTime            = 380L;
        imageChangeFadeInOutTime        = 350L;
        mediaFadeInOutMinVolume         = 0.02f;
        mediaFadeInOutCountTime         = 33L;
        eventBgmDefaultVolume           = 1.f;
        eventVoiceDefaultVolume         = 1.f;
        eventBgmStopFadeOutTime         = 800L;
        scenarioOpenFadeInTime          = 600L;
        scenarioCloseFadeOutTime        = 1000L;
        // Alpha defaults: 0.9 for the main image background and 0.55 for the message image
        // overlay.
        mainImageBackgroundAlpha        = 0.9f;
        messageImageOverlayAlpha        = 0.55f;
        messageTextFadeInOutTime        = 120L;
        messageTextAutoModeBaseTime     = 1850L;
        messageTextAutoModeCharTime     = 70L;

        // These must come after the defaults are assigned above. If they ran first, the current
        // volumes would copy the previous game's defaults instead of 1.
        eventBgmCurrentVolume           = eventBgmDefaultVolume;
        eventVoiceCurrentVolume         = eventVoiceDefaultVolume;
        // New maps are created instead of clearing the old ones. Any reference still held to the
        // previous map keeps its old contents and no longer affects this state.
        eventSaveFlagsMap               = new HashMap<String, Boolean>();
        precacheContentsMap             = new HashMap<String, String>();
    }

    /**
     * キャッシュを開放する
     */
    private static void disposeCaches() {
        // Takes the cache fields into locals first, so each bitmap is recycled from a stable
        // reference before the fields are nulled below.
        Bitmap backgroundBitmap        = HgeStatic.cache_backgroundBitmap;
        Bitmap btnAutoModeOffBitmap        = HgeStatic.cache_btnAutoModeOffBitmap;
        Bitmap btnAutoModeOffPressedBitmap = HgeStatic.cache_btnAutoModeOffPressedBitmap;
        Bitmap btnAutoModeOnBitmap         = HgeStatic.cache_btnAutoModeOnBitmap;
        Bitmap btnAutoModeOnPressedBitmap  = HgeStatic.cache_btnAutoModeOnPressedBitmap;
        Bitmap btnMsgRecentBitmap        = HgeStatic.cache_btnMsgRecentBitmap;
        Bitmap btnMsgRecentPressedBitmap = HgeStatic.cache_btnMsgRecentPressedBitmap;

        // 先にドローワブルを開放しておく
        AppMain.setBackgroundDrawable(null);

        // Each cache may never have been built, for example when a button was never shown. That is
        // why every recycle is guarded by a null check.
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
        }
        if (btnAutoModeOffBitmap != null) {
            btnAutoModeOffBitmap.recycle();
        }
        if (btnAutoModeOffPressedBitmap != null) {
            btnAutoModeOffPressedBitmap.recycle();
        }
        if (btnAutoModeOnBitmap != null) {
            btnAutoModeOnBitmap.recycle();
        }
        if (btnAutoModeOnPressedBitmap != null) {
            btnAutoModeOnPressedBitmap.recycle();
        }
        if (btnMsgRecentBitmap != null) {
            btnMsgRecentBitmap.recycle();
        }
        if (btnMsgRecentPressedBitmap != null) {
            btnMsgRecentPressedBitmap.recycle();
        }

        // A pxScale of 0 and view sizes of 0 mark the caches as empty, so the next getter rebuilds
        // them. A later request with viewWidth and viewHeight both 0 matches these values and
        // skips the rebuild.
        HgeStatic.cache_backgroundBitmap            = null;
        HgeStatic.cache_backgroundBitmap_pxScale    = 0.f;
        HgeStatic.cache_btnAutoModeOffBitmap            = null;
        HgeStatic.cache_btnAutoModeOffPressedBitmap     = null;
        HgeStatic.cache_btnAutoModeOnBitmap             = null;
        HgeStatic.cache_btnAutoModeOnPressedBitmap      = null;
        HgeStatic.cache_btnAutoModeBitmap_viewWidth     = 0;
        HgeStatic.cache_btnAutoModeBitmap_viewHeight    = 0;
        HgeStatic.cache_btnMsgRecentBitmap			= null;
        HgeStatic.cache_btnMsgRecentPressedBitmap	= null;
        HgeStatic.cache_btnMsgRecentBitmap_viewWidth	= 0;
        HgeStatic.cache_btnMsgRecentBitmap_viewHeight	= 0;
    }

    /**
     * ゲーム終了時にキャッシュ、変数、テンポラリディレクトリを開放・初期化する
     */
    public static void clear() {

        // Caches are recycled first, then the variables are reset, and then the temp directories
        // are emptied; that last step still has context because clearVariables leaves it set. The
        // boolean from disposeTempDirectory is not checked, so a partial deletion does not stop
        // the reset.
        HgeStatic.disposeCaches();
        HgeStatic.clearVariables();
        HgeStatic.disposeTempDirectory();

        HgeContents.release();
    }

    /**
     * ゲーム毎に一意となる文字列を所得する
     */
    public static String getReferenceString(Context context, int ref_id) {
        // Joins gameReferenceKey and the string resource with a dot. For example, key "abc" and
        // resource text "volume" give "abc.volume", so each game's settings sit under separate
        // preference keys.
        String refString = context.getString(ref_id);
        if (refString == null) {
            return null;
        }
        return (new StringBuilder())
               .append(gameReferenceKey).append(".")
               .append(refString).toString();
    }

    /**
     * 記憶されたユーザ設定を読み込む
     */
    public static void loadUserPreferences() {
        // Starts from the defaults, so any value that is absent, has the wrong type, or has a
        // version mismatch leaves the default in place.
        float pref_eventBgmCurrentVolume    = eventBgmDefaultVolume;
        float pref_eventVoiceCurrentVolume  = eventVoiceDefaultVolume;
        // An empty string makes setEventSaveFlagsString return at once, so the flag map keeps the
        // values it already has.
        String pref_eventSaveFlagsString    = "";

        Context context = HgeStatic.context;
        SharedPreferences pref =
                PreferenceManager
                .getDefaultSharedPreferences(context);
        try {
            // A missing version reads as 0, which never equals preferencesVersion. Data from
            // another version, or no stored data, therefore skips all three reads below.
            int pref_preferencesVersion = pref.getInt(
                                              getReferenceString(context, R.string.usr_preferencesVersion),
                                              0);
            if (pref_preferencesVersion == HgeStatic.preferencesVersion) {

                // Each value is read in its own try block. If getFloat meets a key stored with
                // another type, it throws ClassCastException, and only that one value is lost
                // while the others are still read.
                try {
                    pref_eventBgmCurrentVolume = pref.getFloat(
                                                     getReferenceString(context, R.string.usr_eventBgmCurrentVolume),
                                                     pref_eventBgmCurrentVolume);
                } catch (Exception e) {
                    Log.w("loadUserPreferences",
                          "usr_eventBgmCurrentVolume can not get");
                }

                try {
                    pref_eventVoiceCurrentVolume = pref.getFloat(
                                                       getReferenceString(context, R.string.usr_eventVoiceCurrentVolume),
                                                       pref_eventVoiceCurrentVolume);
                } catch (Exception e) {
                    Log.w("loadUserPreferences",
                          "usr_eventVoiceCurrentVolume can not get");
                }

                try {
                    pref_eventSaveFlagsString = pref.getString(
                                                    getReferenceString(context, R.string.usr_eventSaveFlagsString),
                                                    pref_eventSaveFlagsString);
                } catch (Exception e) {
                    Log.w("loadUserPreferences",
                          "usr_eventSaveFlagsString can not get");
                }
            }
        } catch (Exception e) {
            // Catches failures of the version read itself, such as an exception from
            // getReferenceString. Even then, the assignments below still run with the defaults.
            e.printStackTrace();
        }

        // Assigned after all reads so the fields are always written, whether or not any read
        // succeeded.
        eventBgmCurrentVolume       = pref_eventBgmCurrentVolume;
        eventVoiceCurrentVolume     = pref_eventVoiceCurrentVolume;
        // Applied through setEventSaveFlag, which updates only keys already in the map. Flags must
        // therefore be registered with addEventSaveFlag before this call, and stored keys that are
        // not registered are dropped. The boolean result is not checked.
        setEventSaveFlagsString(pref_eventSaveFlagsString);
    }

    /**
     * ユーザ設定を記憶する
     */
    public static void saveUserPreferences() {

        // getEventSaveFlagsString returns null when it fails. In that case an empty string is
        // stored, and a later load leaves the flags unchanged.
        String pref_eventSaveFlagsString    = "";
        float pref_eventBgmCurrentVolume    = eventBgmCurrentVolume;
        float pref_eventVoiceCurrentVolume  = eventVoiceCurrentVolume;
        String eventSaveFlagsString = getEventSaveFlagsString();
        if (eventSaveFlagsString != null) {
            pref_eventSaveFlagsString = eventSaveFlagsString;
        }

        Context context = HgeStatic.context;
        SharedPreferences pref =
                PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // The version is stored with the values so that the next loadUserPreferences accepts them.
        editor.putInt(
            getReferenceString(context, R.string.usr_preferencesVersion),
            HgeStatic.preferencesVersion);
        editor.putFloat(
            getReferenceString(context, R.string.usr_eventBgmCurrentVolume),
            pref_eventBgmCurrentVolume);
        editor.putFloat(
            getReferenceString(context, R.string.usr_eventVoiceCurrentVolume),
            pref_eventVoiceCurrentVolume);
        editor.putString(
            getReferenceString(context, R.string.usr_eventSaveFlagsString),
            pref_eventSaveFlagsString);

        // commit() writes synchronously and returns whether the write succeeded. That result is
        // not checked here.
        editor.commit();
    }

    /**
     * ゲーム情報コンテンツで使用されるワークフォルダを取得する
     */
    public static File getGameinfoWorkDirectory(boolean mkdirs) {
        // Uses the ".gameinfo" folder under the app's internal files directory. It returns the
        // canonical File when the folder exists or was just created. It returns null when the
        // folder is absent and mkdirs is false, or when anything fails.
        File gameinfoWorkDirectory = null;
        try {
            File appDirectory = context.getFilesDir();
            gameinfoWorkDirectory = new File(appDirectory, ".gameinfo");
            if (gameinfoWorkDirectory.exists()) {
                gameinfoWorkDirectory = FileManager.getCanonicalFile(gameinfoWorkDirectory);
            } else if (mkdirs) {
                if (gameinfoWorkDirectory.mkdirs()) {
                    gameinfoWorkDirectory = FileManager.getCanonicalFile(gameinfoWorkDirectory);
                } else {
                    // This exception is caught just below, so a failed mkdirs reaches the caller
                    // as null, not as a thrown error.
                    throw new RuntimeException("GameinfoWorkDirectory が作成できません。");
                }
            } else {
                gameinfoWorkDirectory = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            gameinfoWorkDirectory = null;
        }
        return gameinfoWorkDirectory;
    }

    /**
     * ゲームデータ(game.info 以外)のテンポラリに用いるフォルダを取得する(SDカード)
     */
    public static File getContentsTempDirectory(boolean mkdirs) {

        File contentsTempDirectory = null;
        try {
            // The same mkdirs flag is passed on, so the external parent is also created when
            // requested. A null parent makes this method return null.
            File tempDirectory = getExternalTempDirectory(mkdirs);
            if (tempDirectory != null) {
                // The ".contents" folder under the external temp directory. disposeTempDirectory
                // empties that parent directory, so this folder is deleted on every clear().
                contentsTempDirectory = new File(tempDirectory, ".contents");
                if (contentsTempDirectory.exists()) {
                    contentsTempDirectory = FileManager.getCanonicalFile(contentsTempDirectory);
                } else if (mkdirs) {
                    if (contentsTempDirectory.mkdirs()) {
                        contentsTempDirectory = FileManager.getCanonicalFile(contentsTempDirectory);
                    } else {
                        throw new RuntimeException("ContentsTempDirectory が作成できません。");
                    }
                } else {
                    contentsTempDirectory = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            contentsTempDirectory = null;
        }
        return contentsTempDirectory;
    }

    /**
     * テンポラリフォルダ以下のファイルをすべて削除する(SDカード, 記憶域両方)
     */
    public static boolean disposeTempDirectory() {
        try {
            String[] fileList;
            int i;
            int cnt;
            boolean result = true;

            // mkdirs is false, so cleanup never creates a directory just to empty it. A missing
            // directory is skipped and does not make the result false.
            File tempDirectory = getExternalTempDirectory(false);
            if (tempDirectory != null) {
                // Only the children are deleted and the directory itself stays. If list() returns
                // null, the NullPointerException is caught below and the method returns false.
                fileList = tempDirectory.list();
                for (i = 0, cnt = fileList.length; i < cnt; i++) {
                    if (deleteFile(new File(tempDirectory, fileList[i])) == false) {
                        // A failed entry sets the result to false, but the loop goes on so the
                        // other entries are still removed.
                        result = false;
                    }
                }
            }

            // Repeats the same cleanup for the internal ".gameinfo" work directory.
            File gameinfoTempDirectory = getGameinfoWorkDirectory(false);
            if (gameinfoTempDirectory != null) {
                fileList = gameinfoTempDirectory.list();
                for (i = 0, cnt = fileList.length; i < cnt; i++) {
                    if (deleteFile(new File(gameinfoTempDirectory, fileList[i])) == false) {
                        result = false;
                    }
                }
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * イベントセーブフラグの key をマップに追加する
     */
    public static boolean addEventSaveFlag(String key) {
        // A null key throws inside the try block and is caught, so null and empty keys both return
        // false. Only the null case prints a stack trace.
        try {
            if (key == null) {
                throw new NullPointerException("key == null");
            } else if (key.length() == 0) {
                return false;
            }

            Map<String, Boolean> eventSaveFlagsMap
                = HgeStatic.eventSaveFlagsMap;
            // Registering a key again returns true and keeps its current value, so a flag set
            // earlier is not reset to false.
            if (eventSaveFlagsMap.containsKey(key)) {
                return true;
            } else if (key.indexOf('"') != -1) {
                throw new RuntimeException("flag key に ダブルクォート(\") を含めることは出来ません。");
            } else if (key.equals("resume")) {
                throw new RuntimeException("flag key に "
                                           + key
                                           + " は使用出来ません。");
            } else {
                // New flags always start as false.
                eventSaveFlagsMap.put(key, false);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * イベントセーブフラグの flag をマップに設定する
     */
    public static boolean setEventSaveFlag(String key, boolean flag) {
        try {
            if (key == null) {
                throw new NullPointerException("key == null");
            } else if (key.length() == 0) {
                return false;
            }

            Map<String, Boolean> eventSaveFlagsMap
                = HgeStatic.eventSaveFlagsMap;
            // Unknown keys are not created here; false is returned. Only keys registered through
            // addEventSaveFlag can be set.
            if (eventSaveFlagsMap.containsKey(key) == false) {
                return false;
            }
            eventSaveFlagsMap.put(key, flag);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * イベントセーブフラグの値をマップから取得する
     */
    public static boolean getEventSaveFlag(String key) {
        try {
            if (key == null) {
                throw new NullPointerException("key == null");
            } else if (key.length() == 0) {
                return false;
            }

            // A missing key gives false, the same as a stored false. If the map is still null
            // because clear() has not run, the NullPointerException is caught and false is
            // returned.
            Boolean obj_res = eventSaveFlagsMap.get(key);
            if (obj_res == null) {
                return false;
            }

            return obj_res.booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * eventSaveFlagsString のデータを変換しマップに適応させる
     *
     * eventSaveFlagsString = "key1" 1 "key2" 0
     */
    public static boolean setEventSaveFlagsString(String eventSaveFlagsString) {
        // Null or empty input counts as success and leaves the map as it is.
        if (eventSaveFlagsString == null
                || eventSaveFlagsString.length() == 0) {
            return true;
        }

        String s_src = eventSaveFlagsString;
        try {
            for (;;) {
                // Each pass reads the first two space or tab separated fields of the remaining
                // text as a key and a value. For the format shown above, the first pass reads
                // "key1" and 1, then continues with the text that starts at "key2".
                String key = StringManager.getSpaceTabSepValue(s_src, 0, false);
                String value = StringManager.getSpaceTabSepValue(s_src, 1, false);
                // The text is used up when no key and no value are left. Having only one of the
                // two is a format error.
                if (key.length() == 0 && value == null) {
                    break;	// 終了
                } else if (key.length() == 0 || value == null) {
                    throw new RuntimeException("eventSaveFlagsString が不正です。");
                } else if (value.equals("0")) {
                    setEventSaveFlag(key, false);
                } else if (value.equals("1")) {
                    setEventSaveFlag(key, true);
                } else {
                    throw new RuntimeException("eventSaveFlagsString が不正です。");
                }

                // Drops the two fields just used. A null result means nothing is left. A format
                // error thrown later still leaves the flags already applied in place, and the
                // method returns false.
                s_src = StringManager.getSpaceTabSepRestValues(s_src, 1, false);
                if (s_src == null) {
                    break;
                }
            }
        } catch (Exception e) {
            // Every format error ends up here, so the caller sees false and gets no exception.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * setEventSaveFlagsString のデータを取得する
     */
    public static String getEventSaveFlagsString() {
        try {
            // Builds the string in the format read by setEventSaveFlagsString. Each entry adds a
            // space, the key as returned by StringManager.addDoubleQuote, and then " 1" or " 0".
            StringBuilder sb_flags = new StringBuilder();
            Map<String, Boolean> eventSaveFlagsMap
                = HgeStatic.eventSaveFlagsMap;
            String key;
            Iterator<String> keyIterator = eventSaveFlagsMap.keySet().iterator();
            while (keyIterator.hasNext()) {
                key = keyIterator.next();
                sb_flags.append(" ");
                sb_flags.append(StringManager.addDoubleQuote(key, false));
                // The values put by this class are never null. A null Boolean would throw here,
                // and the method would return null.
                if (eventSaveFlagsMap.get(key).booleanValue()) {
                    sb_flags.append(" 1");
                } else {
                    sb_flags.append(" 0");
                }
            }
            // trim() removes the space in front of the first entry. An empty map gives "".
            return sb_flags.toString().trim();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * デバイスにおけるDIPの倍率を取得する
     */
    public static float getDipMagnification(Resources res) {
        DisplayMetrics dm = res.getDisplayMetrics();
        double wPixels = dm.widthPixels;
        double hPixels = dm.heightPixels;
        double dpi = dm.densityDpi;
        // Screen diagonal in inches: the pixel diagonal divided by densityDpi. For 1080x1920 at
        // 480 dpi, sqrt(1080² + 1920²) ≈ 2202.9, and 2202.9 / 480 ≈ 4.59 inches.
        double inches = Math.sqrt(Math.pow(wPixels, 2) + Math.pow(hPixels, 2)) / dpi;
        // Divides the diagonal by 5 and truncates to one decimal place. A 4.59-inch screen gives
        // (int)(9.18) / 10 = 0.9. A 1280x800 screen at 160 dpi is about 9.43 inches and gives
        // (int)(18.87) / 10 = 1.8.
        float dipMagnification = (int)((inches / 5.0) * 10) / (float)10;
        // The result never drops below 1, so small screens such as the 0.9 case above use 1.0.
        if (dipMagnification < 1.f) {
            dipMagnification = 1.f;
        }
        return dipMagnification;
    }

    /**
     * 指定のプリキャッシュ(動的キャッシュ) key の内容名を取得する
     */
    public static String getPrecacheContentName(String key) {
        // A null key returns null without logging.
        if (key == null) {
            return null;
        }

        Map<String, String> precacheContentsMap
            = HgeStatic.precacheContentsMap;
        String name = precacheContentsMap.get(key);
        // An unknown key logs a warning and returns null, so callers must handle null.
        if (name == null) {
            Log.w("precacheContents", "存在しない precache key: " + key);
        }

        return name;
    }

    /**
     * ゲームイメージコンテンツの背景(background_image)を表す Drawable を取得する
     */
    public static Drawable getBackgroundDrawable(Resources res) {
        BitmapDrawable drawable;
        try {
            DisplayMetrics dm = res.getDisplayMetrics();

            int displayWidth    = dm.widthPixels;
            int displayHeight   = dm.heightPixels;

            // The scale is taken from the shorter display side divided by the DIP factor. The base
            // is 480. For 1080x1920 with factor 1.0, pxScale = 1080 / 1 / 480 = 2.25.
            float dipMagnification = getDipMagnification(res);
            float pxScale;
            // When width equals height, the height branch is used. Both branches therefore use the
            // shorter side, so rotating the device gives the same pxScale and the cached bitmap
            // from the earlier orientation is reused.
            if (displayWidth < displayHeight) {
                // 電話（縦）: 幅を基準にする。
                pxScale = displayWidth / dipMagnification / 480.f;
            } else {
                // 電話（横）、Pad: 高さを基準にする。
                pxScale = displayHeight / dipMagnification / 480.f;
            }

            // 背景スケールがキャッシュと異なる場合ここで bitmap 生成
            if (HgeStatic.cache_backgroundBitmap_pxScale != pxScale) {
                // The old cache is recycled and zeroed before decoding. If the rebuild fails, the
                // cache stays empty with pxScale 0, and the next call tries again.
                Bitmap bitmap = null;
                Bitmap bitmap_dst = null;
                Bitmap backgroundBitmap = HgeStatic.cache_backgroundBitmap;
                if (backgroundBitmap != null) {
                    backgroundBitmap.recycle();
                }
                HgeStatic.cache_backgroundBitmap         = null;
                HgeStatic.cache_backgroundBitmap_pxScale = 0.f;

                // The decoder is given the options of backgroundImage first. The getWidth,
                // getHeight and aspect values used below come from it.
                HgeBitmapDecoder decoder = new HgeBitmapDecoder();
                decoder.setOptionsByGameinfoContent(backgroundImage);

                int dstWidth;
                int dstHeight;
                // For the "nanohadx" engine the tile is always 96 times pxScale on each side, for
                // example (int)(96 × 2.25) = 216 pixels. Other engines scale the image's own size.
                if (gameEngine.equals("nanohadx")) {
                    dstWidth        = (int)(96.f * pxScale);
                    dstHeight       = (int)(96.f * pxScale);
                } else {
                    dstWidth        = (int)(decoder.getWidth() * pxScale);
                    dstHeight       = (int)(decoder.getHeight() * pxScale);
                }

                // 表示領域より大きい場合は表示領域に収める
                if (dstWidth > displayWidth) {
                    // The width is clamped to the display, and the height is recomputed by
                    // multiplying the clamped width by decoder.getAspectXtoY().
                    dstWidth = displayWidth;
                    dstHeight =
                        (int)(dstWidth * decoder.getAspectXtoY());
                }
                // Checked after the width step, so a height that is still too tall, including one
                // raised by that step, is clamped too. The width is then taken from getAspectYtoX.
                if (dstHeight > displayHeight) {
                    dstWidth =
                        (int)(displayHeight * decoder.getAspectYtoX());
                    dstHeight = displayHeight;
                }

                // 若干サイズが小さい場合は大きく
                if (dstWidth == displayWidth - 1) {
                    // The (int) casts truncate, so a size that lands one pixel short of the
                    // display, such as 1079 on a 1080-wide screen, is raised to the full display
                    // size.
                    dstWidth = displayWidth;
                }
                if (dstHeight == displayHeight - 1) {
                    dstHeight = displayHeight;
                }

                try {
                    // The sample size is chosen for the target size so the decode takes less
                    // memory. createScaled then produces the exact dstWidth by dstHeight ARGB_8888
                    // bitmap, and the decoded bitmap is recycled.
                    decoder.setSampleSize(dstWidth, dstHeight);
                    bitmap = decoder.createBitmapByGameinfoContent(backgroundImage);
                    bitmap_dst
                        = BitmapCreater.createScaled(bitmap, dstWidth,
                                                     dstHeight, Bitmap.Config.ARGB_8888,
                                                     true, false);
                    bitmap.recycle();
                } catch (OutOfMemoryError e) {
                    // Both the source and the partly built bitmap are released before the error is
                    // rethrown to the outer catch, which returns a null Drawable.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    if (bitmap_dst != null) {
                        bitmap_dst.recycle();
                    }
                    throw e;
                } catch (Exception e) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    if (bitmap_dst != null) {
                        bitmap_dst.recycle();
                    }
                    throw e;
                }

                // The cache is stored only after a successful build, together with the scale it
                // was built for, so the next call with the same pxScale skips decoding.
                HgeStatic.cache_backgroundBitmap         = bitmap_dst;
                HgeStatic.cache_backgroundBitmap_pxScale = pxScale;
            }

            // A new BitmapDrawable is made on each call and shares the cached bitmap. REPEAT on
            // both axes tiles it, so a 216-pixel tile fills the whole view.
            drawable = new BitmapDrawable(HgeStatic.context.getResources(),
                                          HgeStatic.cache_backgroundBitmap);
            drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            drawable = null;
        } catch (Exception e) {
            e.printStackTrace();
            drawable = null;
        }
        return drawable;
    }

    /**
     * ゲームイメージコンテンツの自動モードボタン(btn_autoMode_off_*)を表す Drawable を取得する
     */
    public static Drawable getAutoModeOffDrawable(int viewWidth, int viewHeight) {
        StateListDrawable drawable;
        try {
            // The Off and On getters share one cache and one size key. Asking for either one at a
            // new size rebuilds all four bitmaps and recycles those behind Drawables already
            // returned for the old size.
            if (HgeStatic.cache_btnAutoModeBitmap_viewWidth != viewWidth
                    || HgeStatic.cache_btnAutoModeBitmap_viewHeight != viewHeight) {
                createCacheAutoModeBitmaps(viewWidth, viewHeight);
            }

            Resources res = HgeStatic.context.getResources();
            drawable = new StateListDrawable();
            // StateListDrawable picks the first state set that matches, and the empty set matches
            // any state. The pressed entry must therefore be added first, or it would never be
            // chosen.
            drawable.addState(
                new int[]{
                    android.R.attr.state_pressed
                },
                new BitmapDrawable(res, HgeStatic.cache_btnAutoModeOffPressedBitmap));
            drawable.addState(
                new int[]{
                },
                new BitmapDrawable(res, HgeStatic.cache_btnAutoModeOffBitmap));
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            drawable = null;
        } catch (Exception e) {
            e.printStackTrace();
            drawable = null;
        }
        return drawable;
    }

    /**
     * ゲームイメージコンテンツの自動モードボタン(btn_autoMode_on_*)を表す Drawable を取得する
     */
    public static Drawable getAutoModeOnDrawable(int viewWidth, int viewHeight) {
        StateListDrawable drawable;
        try {
            // Uses the same size check and the same cache as getAutoModeOffDrawable. Only the two
            // bitmaps taken from the cache differ.
            if (HgeStatic.cache_btnAutoModeBitmap_viewWidth != viewWidth
                    || HgeStatic.cache_btnAutoModeBitmap_viewHeight != viewHeight) {
                createCacheAutoModeBitmaps(viewWidth, viewHeight);
            }

            Resources res = HgeStatic.context.getResources();
            drawable = new StateListDrawable();
            drawable.addState(
                new int[]{
                    android.R.attr.state_pressed
                },
                new BitmapDrawable(res, HgeStatic.cache_btnAutoModeOnPressedBitmap));
            drawable.addState(
                new int[]{
                },
                new BitmapDrawable(res, HgeStatic.cache_btnAutoModeOnBitmap));
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            drawable = null;
        } catch (Exception e) {
            e.printStackTrace();
            drawable = null;
        }
        return drawable;
    }


    /**
     * ゲームイメージコンテンツのメッセージ履歴ボタン(btn_msgRecent_*)を表す Drawable を取得する
     */
    public static Drawable getMsgRecentDrawable(int viewWidth, int viewHeight) {
        StateListDrawable drawable;
        try {
            // Resources are taken before the rebuild because the fallback images are decoded from
            // bundled drawables.
            Resources res = HgeStatic.context.getResources();

            if (HgeStatic.cache_btnMsgRecentBitmap_viewWidth != viewWidth
                    || HgeStatic.cache_btnMsgRecentBitmap_viewHeight != viewHeight) {

                Bitmap bitmap = null;
                Bitmap bitmap_dst = null;
                Bitmap bitmap_prs_dst = null;

                // The old pair is recycled and the size key is zeroed before decoding. If a step
                // fails, the cache stays empty and the next call rebuilds it.
                Bitmap msgRecentBitmap        = HgeStatic.cache_btnMsgRecentBitmap;
                Bitmap msgRecentPressedBitmap = HgeStatic.cache_btnMsgRecentPressedBitmap;
                if (msgRecentBitmap != null) {
                    msgRecentBitmap.recycle();
                }
                if (msgRecentPressedBitmap != null) {
                    msgRecentPressedBitmap.recycle();
                }

                HgeStatic.cache_btnMsgRecentBitmap         = null;
                HgeStatic.cache_btnMsgRecentPressedBitmap  = null;
                HgeStatic.cache_btnMsgRecentBitmap_viewWidth    = 0;
                HgeStatic.cache_btnMsgRecentBitmap_viewHeight   = 0;

                HgeBitmapDecoder decoder = new HgeBitmapDecoder();
                // The image is drawn at 80 percent of the view on each axis. A 100x60 view gives
                // an 80x48 image inside a 100x60 transparent bitmap.
                int dstWidth = (int)(viewWidth * 0.8f);
                int dstHeight = (int)(viewHeight * 0.8f);

                String btnImage = btnMsgRecentImage;
                String btnPrsImage = btnMsgRecentPressedImage;
                int btnImage_resId = R.drawable.btn_msgrecent;
                int btnPrsImage_resId = R.drawable.btn_msgrecent_pressed;

                try {
                    // Button images from game info content take priority. When existsGameinfo
                    // rejects the name, the bundled resource is decoded instead. In both cases the
                    // sample size is set for the 80 percent target.
                    if (HgeContentsManager.existsGameinfo(btnImage)) {
                        decoder.setOptionsByGameinfoContent(btnImage);
                        decoder.setSampleSize(dstWidth, dstHeight);
                        bitmap = decoder.
                                 createBitmapByGameinfoContent(btnImage);
                    } else {
                        decoder.setOptions(res, btnImage_resId);
                        decoder.setSampleSize(dstWidth, dstHeight);
                        bitmap = decoder.createBitmap(res, btnImage_resId);
                    }
                    // The canvas is transparent and as large as the view. The scaled button is
                    // painted into it with ALIGN_TOP | ALIGN_RIGHT, and the area around it stays
                    // transparent.
                    bitmap_dst = BitmapCreater.createPainted(Color.TRANSPARENT, viewWidth,
                                 viewHeight, Bitmap.Config.ARGB_8888);
                    BitmapManager.overpaintScaled(bitmap_dst, BitmapManager.ALIGN_TOP | BitmapManager.ALIGN_RIGHT,
                                                  bitmap, dstWidth, dstHeight, true, false);
                    // The decoded source is recycled once it has been painted. The same decoder is
                    // then reused for the pressed image.
                    bitmap.recycle();

                    if (HgeContentsManager.existsGameinfo(btnPrsImage)) {
                        decoder.setOptionsByGameinfoContent(btnPrsImage);
                        decoder.setSampleSize(dstWidth, dstHeight);
                        bitmap = decoder.
                                 createBitmapByGameinfoContent(btnPrsImage);
                    } else {
                        decoder.setOptions(res, btnPrsImage_resId);
                        decoder.setSampleSize(dstWidth, dstHeight);
                        bitmap = decoder.createBitmap(res, btnPrsImage_resId);
                    }
                    bitmap_prs_dst = BitmapCreater.createPainted(Color.TRANSPARENT, viewWidth,
                                     viewHeight, Bitmap.Config.ARGB_8888);
                    BitmapManager.overpaintScaled(bitmap_prs_dst, BitmapManager.ALIGN_TOP | BitmapManager.ALIGN_RIGHT,
                                                  bitmap, dstWidth, dstHeight, true, false);
                    bitmap.recycle();
                } catch (OutOfMemoryError e) {
                    // All three bitmaps that might exist are released, and the error is rethrown
                    // to the outer catch, which turns it into a null Drawable.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    if (bitmap_dst != null) {
                        bitmap_dst.recycle();
                    }
                    if (bitmap_prs_dst != null) {
                        bitmap_prs_dst.recycle();
                    }
                    throw e;
                } catch (Exception e) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    if (bitmap_dst != null) {
                        bitmap_dst.recycle();
                    }
                    if (bitmap_prs_dst != null) {
                        bitmap_prs_dst.recycle();
                    }
                    throw e;
                }

                // Both bitmaps and the size key are stored only after both images were built, so
                // the cache never holds just one of the pair.
                HgeStatic.cache_btnMsgRecentBitmap         = bitmap_dst;
                HgeStatic.cache_btnMsgRecentPressedBitmap  = bitmap_prs_dst;
                HgeStatic.cache_btnMsgRecentBitmap_viewWidth    = viewWidth;
                HgeStatic.cache_btnMsgRecentBitmap_viewHeight   = viewHeight;
            }

            drawable = new StateListDrawable();
            drawable.addState(
                new int[]{
                    android.R.attr.state_pressed
                },
                new BitmapDrawable(res, HgeStatic.cache_btnMsgRecentPressedBitmap));
            drawable.addState(
                new int[]{
                },
                new BitmapDrawable(res, HgeStatic.cache_btnMsgRecentBitmap));
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            drawable = null;
        } catch (Exception e) {
            e.printStackTrace();
            drawable = null;
        }
        return drawable;
    }

    /**
     * rowScript（非空非コメントの1行）からスクリプトのヘッダを取得する
     */
    public static String getRowScriptHeader(String rowScript) {

        // Null input returns null. An empty line, or a line with only a comment, returns "".
        if (rowScript == null) {
            return null;
        }

        String r_header;
        try  {
            // Removes any "//" comment, then trims spaces and tabs, before the header is found.
            String s_src = StringManager.removeRowComment(rowScript, "//");
            s_src = StringManager.trimSpaceTab(s_src);
            if (s_src.length() == 0) {
                return s_src;
            } else if (s_src.startsWith("\"")) {
                // ダブルクォート付き
                int end = -1;
                // The closing quote is searched from index 1, so the opening quote is not matched
                // against itself. An unmatched quote throws, and the method returns null.
                int dblqt_end = s_src.indexOf('"', 1);
                if (dblqt_end == -1) {
                    throw new RuntimeException("ダブルクォート(\") の配置が不正です。");
                } else {
                    // After the closing quote, the line must end or continue with a space or tab.
                    // For example, "\"ab\"c" is rejected.
                    String s_test = s_src.substring(dblqt_end + 1);
                    if (s_test.length() == 0
                            || s_test.startsWith(" ") || s_test.startsWith("\t")) {
                        ;	// ok
                    } else {
                        throw new RuntimeException("ダブルクォート(\") の配置が不正です。");
                    }
                }

                // The header ends at the first space or tab after the closing quote. The two
                // blocks that follow keep the smaller index that was found.
                int end_space = s_src.indexOf(' ', dblqt_end + 1);
                int end_tab = s_src.indexOf('\t', dblqt_end + 1);
                if (end_space != -1) {
                    if (end == -1 || end_space < end) {
                        end = end_space;
                    }
                }
                if (end_tab != -1) {
                    if (end == -1 || end_tab < end) {
                        end = end_tab;
                    }
                }

                // With no separator the whole line is the header. Otherwise only the part before
                // the separator is used. For "\"my name\" hello", the end index is 9 and "\"my
                // name\"" goes to removeDoubleQuote.
                if (end == -1) {
                    r_header = StringManager.removeDoubleQuote(s_src, false);
                } else {
                    r_header
                        = StringManager.removeDoubleQuote(s_src.substring(0, end), true);
                }
                // Any double quote that remains after removal makes the line invalid, and the
                // caught exception becomes a null result.
                if (r_header.indexOf("\"") != -1) {
                    throw new RuntimeException("ダブルクォート(\") の配置が不正です。");
                }
            } else {
                // ダブルクォートなし
                int end = -1;
                // Without a leading quote, the header is everything before the first space or tab.
                // For "set x", that is "set". A quote inside such a header is rejected by the
                // check below.
                int end_space = s_src.indexOf(' ');
                int end_tab = s_src.indexOf('\t');
                if (end_space != -1) {
                    if (end == -1 || end_space < end) {
                        end = end_space;
                    }
                }
                if (end_tab != -1) {
                    if (end == -1 || end_tab < end) {
                        end = end_tab;
                    }
                }

                if (end == -1) {
                    r_header = StringManager.removeDoubleQuote(s_src, false);
                } else {
                    r_header
                        = StringManager.removeDoubleQuote(s_src.substring(0, end), true);
                }
                if (r_header.indexOf("\"") != -1) {
                    throw new RuntimeException("ダブルクォート(\") の配置が不正です。");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return r_header;
    }

    /**
     * rowScript（非空非コメントの1行）からスクリプトのデータ部分を取得する
     */
    public static String getRowScriptData(String rowScript) {
        // Takes the raw data from getRowScriptDataSource and then removes its quotes. A quote that
        // is still left makes the result null.
        String r_data = getRowScriptDataSource(rowScript);
        if (r_data != null) {
            try {
                r_data = StringManager.removeDoubleQuote(r_data, false);
                if (r_data.indexOf("\"") != -1) {
                    throw new RuntimeException("ダブルクォート(\") の配置が不正です。");
                }
            } catch (Exception e) {
                e.printStackTrace();
                r_data = null;
            }
        }
        return r_data;
    }

    /**
     * rowScript（非空非コメントの1行）からヘッダ以降のデータ部分をそのまま取得する
     */
    public static String getRowScriptDataSource(String rowScript) {
        // Null input returns null. An empty line gives "".
        if (rowScript == null) {
            return null;
        }

        String r_data;
        try  {
            String s_src = StringManager.removeRowComment(rowScript, "//");
            s_src = StringManager.trimSpaceTab(s_src);
            if (s_src.length() == 0) {
                r_data = s_src;
            } else if (s_src.startsWith("\"")) {
                // ダブルクォート付き
                int end = -1;
                // Runs the same quote checks as getRowScriptHeader, so any line rejected there is
                // also rejected here.
                int dblqt_end = s_src.indexOf('"', 1);
                if (dblqt_end == -1) {
                    throw new RuntimeException("ダブルクォート(\") の配置が不正です。");
                } else {
                    String s_test = s_src.substring(dblqt_end + 1);
                    if (s_test.length() == 0
                            || s_test.startsWith(" ") || s_test.startsWith("\t")) {
                        ;	// ok
                    } else {
                        throw new RuntimeException("ダブルクォート(\") の配置が不正です。");
                    }
                }

                // The data starts after the first space or tab that follows the header's closing
                // quote.
                int end_space = s_src.indexOf(' ', dblqt_end + 1);
                int end_tab = s_src.indexOf('\t', dblqt_end + 1);
                if (end_space != -1) {
                    if (end == -1 || end_space < end) {
                        end = end_space;
                    }
                }
                if (end_tab != -1) {
                    if (end == -1 || end_tab < end) {
                        end = end_tab;
                    }
                }

                if (end == -1) {
                    // A line that has only a header has empty data, not null.
                    r_data = "";
                } else {
                    // Everything after the separator is trimmed but otherwise kept, including
                    // inner spaces and quotes. For "\"my name\" hello  world", this gives "hello
                    // world".
                    String s_data = s_src.substring(end + 1);
                    s_data = StringManager.trimSpaceTab(s_data);
                    r_data = s_data;
                }
            } else {
                // ダブルクォートなし
                int end = -1;
                // Without a leading quote, the header ends at the first space or tab, and the rest
                // of the line is the data.
                int end_space = s_src.indexOf(' ');
                int end_tab = s_src.indexOf('\t');
                if (end_space != -1) {
                    if (end == -1 || end_space < end) {
                        end = end_space;
                    }
                }
                if (end_tab != -1) {
                    if (end == -1 || end_tab < end) {
                        end = end_tab;
                    }
                }

                if (end == -1) {
                    r_data = "";
                } else {
                    String s_data = s_src.substring(end + 1);
                    s_data = StringManager.trimSpaceTab(s_data);
                    r_data = s_data;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return r_data;
    }

    /**
     * rowScript（非空非コメントの1行）からスクリプトの単純なデータ部分を取得する
     */
    public static String getRowScriptSimpleData(String rowScript) {

        if (rowScript == null) {
            return null;
        }

        String r_data;
        try  {
            String s_src = StringManager.removeRowComment(rowScript, "//");
            s_src = StringManager.trimSpaceTab(s_src);
            if (s_src.length() == 0) {
                return s_src;
            } else {
                // The whole line, after comment removal and trimming, is taken as a single value.
                // No header is split off. Quotes are removed, and any quote that remains makes the
                // result null.
                r_data = StringManager.removeDoubleQuote(s_src, false);
                if (r_data.indexOf("\"") != -1) {
                    throw new RuntimeException("ダブルクォート(\") の配置が不正です。");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return r_data;
    }

	/* ---- private ------------------------------------------------- */

    // キャッシュ
    private static Bitmap cache_backgroundBitmap        = null;
    /**
     * 0 means no background has been cached. Any real display gives a positive pxScale, so it can
     * never match this value.
     */
    private static float  cache_backgroundBitmap_pxScale    = 0.f;

    private static Bitmap cache_btnAutoModeOffBitmap        = null;
    private static Bitmap cache_btnAutoModeOffPressedBitmap = null;
    private static Bitmap cache_btnAutoModeOnBitmap         = null;
    private static Bitmap cache_btnAutoModeOnPressedBitmap  = null;
    /**
     * The view size the four auto-mode bitmaps were built for. 0 means nothing is cached.
     */
    private static int    cache_btnAutoModeBitmap_viewWidth     = 0;
    private static int    cache_btnAutoModeBitmap_viewHeight    = 0;

    private static Bitmap cache_btnMsgRecentBitmap         = null;
    private static Bitmap cache_btnMsgRecentPressedBitmap  = null;
    /**
     * The view size the message-history pair was built for. 0 means nothing is cached.
     */
    private static int    cache_btnMsgRecentBitmap_viewWidth     = 0;
    private static int    cache_btnMsgRecentBitmap_viewHeight    = 0;

    /**
     * テンポラリディレクトリ(SDカード)を取得する
     */
    private static File getExternalTempDirectory(boolean mkdirs) {
        File tempDirectory = null;
        try {
            // The path is <external storage>/Android/data/<package name>/files. It follows the
            // same rules as the other directory getters: canonical when it exists or was created,
            // null when it is absent and mkdirs is false, or when anything fails.
            tempDirectory = new File(
                                Environment.getExternalStorageDirectory(),
                                "Android/data/" + HgeStatic.context.getPackageName() + "/files");
            if (tempDirectory.exists()) {
                tempDirectory = FileManager.getCanonicalFile(tempDirectory);
            } else if (mkdirs) {
                if (tempDirectory.mkdirs()) {
                    tempDirectory = FileManager.getCanonicalFile(tempDirectory);
                } else {
                    // Caught just below, so a failed mkdirs is returned as null.
                    throw new RuntimeException("TempDirectory が作成できません。");
                }
            } else {
                tempDirectory = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            tempDirectory = null;
        }
        return tempDirectory;
    }

    /**
     * 再帰的にファイルを削除する
     */
    private static boolean deleteFile(File file) {
        boolean result = true;
        try {
            // Plain files are deleted directly.
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                // A directory's children are deleted first, because File.delete cannot remove a
                // directory that is not empty. A null list() throws, and the catch below turns it
                // into false.
                String[] fileList = file.list();
                int i;
                int cnt;
                String fileName;
                for (i = 0, cnt = fileList.length; i < cnt; i++) {
                    fileName = fileList[i];
                    // A failure in any child marks the whole result false, and the remaining
                    // children are still tried.
                    if (deleteFile(new File(file, fileName)) == false) {
                        result = false;
                    }
                }
                file.delete();
            } else {
                // A path that is neither a file nor a directory, for example one that no longer
                // exists, is treated as a failure.
                throw new RuntimeException("不明な File オブジェクトです。");
            }
        } catch (Exception e) {
            // The warning is built inside its own try block. If building it fails, the original
            // exception is printed instead.
            try {
                Log.w("deleteFile",
                      "\"" + file.getAbsolutePath() + "\" が削除できません。");
            } catch (Exception e2) {
                e.printStackTrace();
            }
            result = false;
        }
        return result;
    }

    /**
     * 自動モードボタンbitmapキャッシュを生成する
     */
    private static void createCacheAutoModeBitmaps(int viewWidth, int viewHeight) throws OutOfMemoryError, Exception {
        // Exceptions and OutOfMemoryError are thrown on to the two auto-mode getters, which turn
        // them into a null Drawable.
        Bitmap bitmap, bitmap_dst;
        Bitmap bitmap_prs_dst;
        Bitmap bitmap_on_dst;
        Bitmap bitmap_on_prs_dst;
        Bitmap automodeOffBitmap        = HgeStatic.cache_btnAutoModeOffBitmap;
        Bitmap automodeOffPressedBitmap = HgeStatic.cache_btnAutoModeOffPressedBitmap;
        Bitmap automodeOnBitmap         = HgeStatic.cache_btnAutoModeOnBitmap;
        Bitmap automodeOnPressedBitmap  = HgeStatic.cache_btnAutoModeOnPressedBitmap;
        // All four old bitmaps are recycled before any new one is built, so a failed rebuild
        // leaves nothing from the previous size.
        if (automodeOffBitmap != null) {
            automodeOffBitmap.recycle();
        }
        if (automodeOffPressedBitmap != null) {
            automodeOffPressedBitmap.recycle();
        }
        if (automodeOnBitmap != null) {
            automodeOnBitmap.recycle();
        }
        if (automodeOnPressedBitmap != null) {
            automodeOnPressedBitmap.recycle();
        }

        // The locals start as null, so the catch blocks recycle only the bitmaps that were
        // actually created before the failure.
        bitmap = bitmap_dst = bitmap_prs_dst
                              = bitmap_on_dst = bitmap_on_prs_dst = null;

        // Fields and size key are cleared first, so after a failure the next getter call rebuilds
        // the cache.
        HgeStatic.cache_btnAutoModeOffBitmap        = null;
        HgeStatic.cache_btnAutoModeOffPressedBitmap = null;
        HgeStatic.cache_btnAutoModeOnBitmap         = null;
        HgeStatic.cache_btnAutoModeOnPressedBitmap  = null;
        HgeStatic.cache_btnAutoModeBitmap_viewWidth     = 0;
        HgeStatic.cache_btnAutoModeBitmap_viewHeight    = 0;

        Resources res = HgeStatic.context.getResources();

        HgeBitmapDecoder decoder = new HgeBitmapDecoder();
        // The same 80 percent target as the message-history button. A 100x60 view gives an 80x48
        // image.
        int dstWidth = (int)(viewWidth * 0.8f);
        int dstHeight = (int)(viewHeight * 0.8f);

        String btnOffImage = btnAutoModeOffImage;
        String btnOffPrsImage = btnAutoModeOffPressedImage;
        String btnOnImage = btnAutoModeOnImage;
        String btnOnPrsImage = btnAutoModeOnPressedImage;
        int btnOffImage_resId = R.drawable.btn_automode_off;
        int btnOffPrsImage_resId = R.drawable.btn_automode_off_pressed;
        int btnOnImage_resId = R.drawable.btn_automode_on;
        int btnOnPrsImage_resId = R.drawable.btn_automode_on_pressed;

        try {
            // Each of the four images follows the same steps. It is decoded from game info content
            // when existsGameinfo accepts the name, otherwise from the bundled drawable. It is
            // then painted onto a transparent canvas of the view's size and recycled.
            if (HgeContentsManager.existsGameinfo(btnOffImage)) {
                decoder.setOptionsByGameinfoContent(btnOffImage);
                decoder.setSampleSize(dstWidth, dstHeight);
                bitmap = decoder.
                         createBitmapByGameinfoContent(btnOffImage);
            } else {
                decoder.setOptions(res, btnOffImage_resId);
                decoder.setSampleSize(dstWidth, dstHeight);
                bitmap = decoder.createBitmap(res, btnOffImage_resId);
            }
            bitmap_dst = BitmapCreater.createPainted(Color.TRANSPARENT, viewWidth,
                         viewHeight, Bitmap.Config.ARGB_8888);
            // These images are painted at offset (0, 0). The message-history button is painted
            // with alignment flags instead.
            BitmapManager.overpaintScaled(bitmap_dst, 0.f, 0.f,
                                          bitmap, dstWidth, dstHeight, true, false);
            bitmap.recycle();

            if (HgeContentsManager.existsGameinfo(btnOffPrsImage)) {
                decoder.setOptionsByGameinfoContent(btnOffPrsImage);
                decoder.setSampleSize(dstWidth, dstHeight);
                bitmap = decoder.
                         createBitmapByGameinfoContent(btnOffPrsImage);
            } else {
                decoder.setOptions(res, btnOffPrsImage_resId);
                decoder.setSampleSize(dstWidth, dstHeight);
                bitmap = decoder.createBitmap(res, btnOffPrsImage_resId);
            }
            bitmap_prs_dst = BitmapCreater.createPainted(Color.TRANSPARENT, viewWidth,
                             viewHeight, Bitmap.Config.ARGB_8888);
            BitmapManager.overpaintScaled(bitmap_prs_dst, 0.f, 0.f,
                                          bitmap, dstWidth, dstHeight, true, false);
            bitmap.recycle();

            // The On pair is built with the same steps as the Off pair, so all four bitmaps share
            // one size.
            if (HgeContentsManager.existsGameinfo(btnOnImage)) {
                decoder.setOptionsByGameinfoContent(btnOnImage);
                decoder.setSampleSize(dstWidth, dstHeight);
                bitmap = decoder.
                         createBitmapByGameinfoContent(btnOnImage);
            } else {
                decoder.setOptions(res, btnOnImage_resId);
                decoder.setSampleSize(dstWidth, dstHeight);
                bitmap = decoder.createBitmap(res, btnOnImage_resId);
            }
            bitmap_on_dst = BitmapCreater.createPainted(Color.TRANSPARENT, viewWidth,
                            viewHeight, Bitmap.Config.ARGB_8888);
            BitmapManager.overpaintScaled(bitmap_on_dst, 0.f, 0.f,
                                          bitmap, dstWidth, dstHeight, true, false);
            bitmap.recycle();

            if (HgeContentsManager.existsGameinfo(btnOnPrsImage)) {
                decoder.setOptionsByGameinfoContent(btnOnPrsImage);
                decoder.setSampleSize(dstWidth, dstHeight);
                bitmap = decoder.
                         createBitmapByGameinfoContent(btnOnPrsImage);
            } else {
                decoder.setOptions(res, btnOnPrsImage_resId);
                decoder.setSampleSize(dstWidth, dstHeight);
                bitmap = decoder.createBitmap(res, btnOnPrsImage_resId);
            }
            bitmap_on_prs_dst = BitmapCreater.createPainted(Color.TRANSPARENT, viewWidth,
                                viewHeight, Bitmap.Config.ARGB_8888);
            BitmapManager.overpaintScaled(bitmap_on_prs_dst, 0.f, 0.f,
                                          bitmap, dstWidth, dstHeight, true, false);
            bitmap.recycle();
        } catch (OutOfMemoryError e) {
            // Every bitmap created so far is recycled before the error is rethrown.
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (bitmap_dst != null) {
                bitmap_dst.recycle();
            }
            if (bitmap_prs_dst != null) {
                bitmap_prs_dst.recycle();
            }
            if (bitmap_on_dst != null) {
                bitmap_on_dst.recycle();
            }
            if (bitmap_on_prs_dst != null) {
                bitmap_on_prs_dst.recycle();
            }
            throw e;
        } catch (Exception e) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (bitmap_dst != null) {
                bitmap_dst.recycle();
            }
            if (bitmap_prs_dst != null) {
                bitmap_prs_dst.recycle();
            }
            if (bitmap_on_dst != null) {
                bitmap_on_dst.recycle();
            }
            if (bitmap_on_prs_dst != null) {
                bitmap_on_prs_dst.recycle();
            }
            throw e;
        }

        // The four bitmaps and the size key are stored only after all four were built. After that,
        // both getters reuse the cache until a different view size is requested.
        HgeStatic.cache_btnAutoModeOffBitmap        = bitmap_dst;
        HgeStatic.cache_btnAutoModeOffPressedBitmap = bitmap_prs_dst;
        HgeStatic.cache_btnAutoModeOnBitmap         = bitmap_on_dst;
        HgeStatic.cache_btnAutoModeOnPressedBitmap  = bitmap_on_prs_dst;
        HgeStatic.cache_btnAutoModeBitmap_viewWidth     = viewWidth;
        HgeStatic.cache_btnAutoModeBitmap_viewHeight    = viewHeight;
    }
}
