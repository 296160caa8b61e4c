/*
 * Builds a title-screen event list, either from a fixed table when the engine is nanohadx or by
 * parsing TITLE_TXT line by line when it is HGE100, and then replays that list for a chosen
 * target. EventListCreater turns each script line into a (target, type, content) row in EventList,
 * where all rows of one target must sit together, and records image and sound keys in Precaches.
 * EventListReader walks one target's rows: it applies bgm and image rows to the display fields and
 * follows goto rows into another target. It then loads the final target's touch and key rows into
 * InputTouch and InputKey entries. Callers must run decodeScript before setEventTarget or
 * setInputTarget, and then read the results through the getters, which look up touch areas, keys,
 * sounds and commands by list index.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.jalvania.himawari.shared.StringManager;
import net.jalvania.himawari.shared.TextStreamReader;

/**
 * HGEのタイトルスクリプト(gameinfo)を処理します。
 *
 * <pre>
 * HgeTitle normalTitle = new HgeTitle();
 * normalTitle.decodeScript();  // デコード
 * normalTitle.setEventTarget(""); // 最初のイベント
 * </pre>
 */
final class HgeTitle {
    /**
     * Log tag used by every Log.e call in the parser and the reader, where malformed rows and
     * attributes are reported instead of aborting.
     */
    private static final String CLASS_NAME = "HgeTitle";


    /**
     * タイトルスクリプトのファイル名
     */
    public static final String TITLE_TXT = "title.txt";

    /**
     * イベントフラグ: 継続データ
     */
    public static final String FLAG_RESUME = "resume";


    /*
     * データ解析部
     */

    /**
     * イベントリスト作成部
     */
    private EventListCreater eventListCreater;
    /**
     * イベントリスト読み込み部
     */
    private EventListReader eventListReader;


    /*
     * データ部
     */

    /**
     * イベント部
     */
    private EventList eventList;

    /**
     * 先読みデータ
     */
    private Precaches precaches;


    /*
     * 状態部 (イベント)
     */

    /**
     * イベント: target
     */
    private String eventTarget;

    /**
     * イベント: playbgm の停止命令
     */
    private Boolean eventStopBgm;
    /**
     * イベント: playbgm のファイル名
     */
    private String eventPlayBgmName;
    /**
     * イベント: playbgm のループ指定
     */
    private Boolean eventPlayBgmLoop;
    /**
     * イベント: playbgm のボリューム
     */
    private Float eventPlayBgmVolCtrl;

    /**
     * イベント: image のファイル名
     */
    private String eventImageName;


    /*
     * 状態部 (入力)
     */

    /**
     * 入力イベント: target
     */
    private String inputTarget;

    /**
     * 入力イベント: タッチ入力
     */
    private ArrayList<InputTouch> inputTouches;
    /**
     * 入力イベント: キー入力
     */
    private ArrayList<InputKey> inputKeys;


    /**
     * クラス初期化
     */
    private void initialize() {
        // The creator keeps a back-reference to this instance and writes eventListReader,
        // eventList and precaches into it when a decode succeeds, so one creator is reused by
        // every decodeScript call.
        eventListCreater = new EventListCreater(this);

        // The two input lists are created only here and afterwards only emptied in place, so
        // getters such as getInputTouchSize never see null even before a script is decoded.
        inputTouches = new ArrayList<InputTouch>();
        inputKeys = new ArrayList<InputKey>();
    }

    /**
     * データをクリアします。
     */
    private void clear() {
        // Dropping the reader makes isScriptDecoded return false, and makes setEventTarget and
        // setInputTarget return false, until a later decode assigns a new reader.
        eventListReader = null;

        eventList = null;
        precaches = null;

        // Also resets the input state, because clearEvents ends by calling clearInputEvents.
        clearEvents();
    }
    private void clearEvents() {
        // After this every event getter returns null, except getStopBgm, which maps null to false.
        eventTarget = null;
        eventStopBgm = null;
        eventPlayBgmName = null;
        eventPlayBgmLoop = null;
        eventPlayBgmVolCtrl = null;
        eventImageName = null;
        clearInputEvents();
    }
    private void clearInputEvents() {
        // The lists are emptied instead of replaced, so they must already exist; initialize
        // guarantees this when the constructor runs.
        inputTarget = null;
        inputTouches.clear();
        inputKeys.clear();
    }


    /**
     * クラスインスタンスを構築します。
     * <br>ファイル読み込みは行いません。
     */
    public HgeTitle() {
        // initialize must run before anything can call clear, because clearInputEvents calls
        // clear() on the two lists it creates.
        initialize();
    }


    /**
     * {@link #TITLE_TXT} をデコードします。
     * 先読み音声のオープンは行いません。
     * @return 正常終了した場合は true
     */
    public boolean decodeScript() {
        // Clearing first means that a failed decode leaves no events, input areas or precache keys
        // from the previously decoded script.
        clear();

        boolean isOK;
        try {
            // The engine name picks which builder fills the list; a null gameEngine throws
            // NullPointerException here, which the catch below turns into a false result.
            String gameEngine = HgeStatic.gameEngine;
            if (gameEngine.equals("nanohadx")) {
                isOK = eventListCreater.NANOHADX();
            } else if (gameEngine.equals("HGE100")) {
                isOK = eventListCreater.HGE100();
            } else {
                // An unknown engine is thrown rather than returned so that it takes the same catch
                // path as any builder failure and yields false.
                throw new RuntimeException("サポート外の GameEngine です。");
            }
        } catch (Exception e) {
            // Any failure is printed and reported as false; clear() has already run, so
            // isScriptDecoded stays false unless a builder assigned the reader before failing.
            e.printStackTrace();
            isOK = false;
        }
        return isOK;
    }

    /**
     * 指定した target からイベントを開始します。
     * 先読み音声のオープンは行いません。
     * @param targetName target名
     * @return 正常終了した場合は true
     */
    public boolean setEventTarget(String targetName) {
        // Before a successful decode there is no reader, so this returns false without touching
        // state.
        if (eventListReader == null) return false;
        // startTarget applies the display rows, follows any goto rows, and then also loads the
        // input rows of the target it ends on.
        return eventListReader.startTarget(targetName);
    }

    /**
     * 指定した target から入力待ちします。
     * @param targetName target名
     * @return 正常終了した場合は true
     */
    public boolean setInputTarget(String targetName) {
        if (eventListReader == null) return false;
        // Reloads only the touch and key entries, leaving the current bgm and image fields as they
        // are.
        return eventListReader.setInputTarget(targetName);
    }


    /*
     * イベントデータの取得
     */

    /**
     * スクリプトがデコードされているかを調べます。
     */
    public boolean isScriptDecoded() {
        // True only after a builder finished and assigned the reader; a failed HGE100 parse leaves
        // it null.
        return eventListReader != null;
    }

    /**
     * 先読みするサウンドの実データMapを取得します。
     * @return スクリプトがデコードされていない場合は null
     */
    public Map<String, String> getSoundPrecaches() {
        // The map holds only keys registered as sounds whose content name resolves to non-null;
        // image keys are left out.
        if (precaches == null) return null;
        return precaches.getSoundMap();
    }


    /**
     * イベント: target を返します。
     */
    public String getTarget() {
        return eventTarget;
    }

    /**
     * イベント: playbgm の停止命令を判定します。
     */
    public boolean getStopBgm() {
        // The field is tri-state: null before any target has run, false once startTarget begins,
        // and true only after a STOPBGM row.
        if (eventStopBgm == null) return false;
        return eventStopBgm;
    }

    /**
     * イベント: playbgm の再生する Bgm 名を返します。
     */
    public String getPlayBgmName() {
        return eventPlayBgmName;
    }

    /**
     * イベント: playbgm のループ指定を判定します。
     * @return ループ指定されている場合は true
     */
    public Boolean getPlayBgmLoop() {
        // Null when the current target chain had no playbgm row with a storage attribute;
        // otherwise startTarget_PLAYBGM sets it, defaulting to true.
        return eventPlayBgmLoop;
    }

    /**
     * イベント: playbgm のボリューム調整値を返します。
     */
    public Float getPlayBgmVolCtrl() {
        // Scaled to the 0.0 to 1.0 range; a script volume of 50 becomes 0.5, and the default
        // without a volume attribute is 1.0.
        return eventPlayBgmVolCtrl;
    }

    /**
     * イベント: image の表示画像名を返します。
     */
    public String getImageName() {
        return eventImageName;
    }


    /*
     * 入力イベントデータの取得
     */

    /**
     * 入力イベント: target を返します。
     */
    public String getInputTarget() {
        return inputTarget;
    }

    /**
     * 入力イベント: タッチ入力画像を先読み用に取得します。
     */
    public Map<RectF, String> getInputTouchImagePrecaches() {
        // Returns null when no input target is set, but an empty map when a target is set and no
        // entry has a resolvable image.
        if (inputTarget == null) return null;

        Map<RectF, String> map = new HashMap<RectF, String>();

        Precaches precaches = this.precaches;
        ArrayList<InputTouch> touches = this.inputTouches;
        int size = touches.size();
        for (int index = 0; index < size; index++) {
            InputTouch input = touches.get(index);

            // Entries without an image key, or whose key was never registered in Precaches, are
            // skipped, so the map can be smaller than getInputTouchSize.
            if (input.imageKey == null) continue;
            String imageName = precaches.getContent(input.imageKey);
            if (imageName == null) continue;

            // Keys are the entries' own RectF objects, so a caller can match each precached image
            // to its touch area.
            map.put(input.rectF, imageName);
        }
        return map;
    }

    /**
     * 入力イベント: タッチ入力の判定エリア数を取得します。
     */
    public int getInputTouchSize() {
        // Counts only entries that passed their flag check and parsed a valid rect in
        // setInputTarget_INPUT_TOUCH.
        return inputTouches.size();
    }

    /**
     * 入力イベント: 2D座標系において入力領域が位置するか否かを判定します。
     * @param posX 2D座標X
     * @param posY 2D座標Y
     * @return 該当する入力領域のインデックス番号, 見つからなかった場合は -1
     */
    public int getInputTouchIndex(float posX, float posY) {
        // Searching from the last entry backwards gives later-declared areas priority where areas
        // overlap; for example, a button declared after a full-screen "*" area wins inside the
        // button.
        int foundIndex = -1;

        ArrayList<InputTouch> touches = this.inputTouches;
        for (int index = touches.size() - 1; index >= 0; --index) {
            // RectF.contains counts the left and top edges but not the right and bottom ones,
            // which is why the reader widens each area by 1.
            if (touches.get(index).rectF.contains(posX, posY)) {
                foundIndex = index;
                break;
            }
        }
        return foundIndex;
    }

    /**
     * 入力イベント: タッチ入力 インデックス番号に対する判定エリア(RectF)を取得します。
     * @param index インデックス番号
     * @return 判定エリア(RectF), データが見つからない場合は null
     */
    public RectF getInputTouchRectF(int index) {
        ArrayList<InputTouch> touches = this.inputTouches;
        // Out-of-range indexes, including the -1 from getInputTouchIndex, return null instead of
        // throwing.
        if (index < 0 || index >= touches.size()) return null;
        return touches.get(index).rectF;
    }

    /**
     * 入力イベント: タッチ入力 インデックス番号に対する押下時イメージ画像を取得します。
     * @param index インデックス番号
     * @return 画像ファイル名, 存在しない場合は null
     */
    public String getInputTouchPressImage(int index) {
        ArrayList<InputTouch> touches = this.inputTouches;
        if (index < 0 || index >= touches.size()) return null;
        // Unlike the sound getter, this resolves the key through Precaches into a content name; a
        // null or unregistered press key gives null.
        return precaches.getContent(touches.get(index).pressImgKey);
    }

    /**
     * 入力イベント: タッチ入力 インデックス番号に対するサウンドキーを取得します。
     * @param index インデックス番号
     * @return サウンドキー, 存在しない場合は null
     */
    public String getInputTouchSoundKey(int index) {
        ArrayList<InputTouch> touches = this.inputTouches;
        if (index < 0 || index >= touches.size()) return null;
        // Returns the raw sound key, not a content name; the caller can look it up in the map from
        // getSoundPrecaches.
        return touches.get(index).soundKey;
    }

    /**
     * 入力イベント: タッチ入力 インデックス番号に対するコマンド種別を取得します。
     * @param index インデックス番号
     * @return コマンド種別, 存在しない場合は {@link HgeTitle.Command#NONE}
     */
    public int getInputTouchCommand(int index) {
        ArrayList<InputTouch> touches = this.inputTouches;
        // Command.NONE covers both a bad index and an entry whose command attribute was missing or
        // rejected.
        if (index < 0 || index >= touches.size()) return Command.NONE;
        return touches.get(index).command;
    }

    /**
     * 入力イベント: タッチ入力 インデックス番号に対するコマンド内容を取得します。
     * @param index インデックス番号
     * @return コマンド内容, 存在しない場合は空文字
     */
    public String getInputTouchCmdContent(int index) {
        ArrayList<InputTouch> touches = this.inputTouches;
        // The result is never null: a bad index, or an entry with no command content, both give
        // the empty string.
        String content = (index < 0 || index >= touches.size()) ? null : touches.get(index).cmdContent;
        return (content == null) ? "" : content;
    }

    /**
     * 入力イベント: キー入力の判定数を取得します。
     */
    public int getInputKeySize() {
        // Only entries whose key name parsed (currently only "back") and whose flag check passed
        // are counted.
        return inputKeys.size();
    }

    /**
     * 入力イベント: キーコードに対するインデックス番号を取得します。
     * @param keyCode キーコード
     * @return 該当する入力領域のインデックス番号, 見つからなかった場合は -1
     */
    public int getInputKeyIndex(int keyCode) {
        // Unlike the touch lookup, this scans forwards, so the first entry declared for a key code
        // wins when several share it.
        int foundIndex = -1;

        ArrayList<InputKey> keys = this.inputKeys;
        int size = keys.size();
        for (int index = 0; index < size; index++) {
            if (keys.get(index).code == keyCode) {
                foundIndex = index;
                break;
            }
        }
        return foundIndex;
    }

    /**
     * 入力イベント: キー入力 インデックス番号に対するキーコードを取得します。
     * @param index インデックス番号
     * @return キーコード, 存在しない場合は -1
     */
    public int getInputKeyCode(int index) {
        ArrayList<InputKey> keys = this.inputKeys;
        // -1 marks a bad index, because it cannot collide with the non-negative KEYCODE_BACK that
        // is the only code the reader stores.
        if (index < 0 || index >= keys.size()) return -1;
        return keys.get(index).code;
    }

    /**
     * 入力イベント: キー入力 インデックス番号に対するサウンドキーを取得します。
     * @param index インデックス番号
     * @return サウンドキー, 存在しない場合は null
     */
    public String getInputKeySoundKey(int index) {
        ArrayList<InputKey> keys = this.inputKeys;
        // Returns the raw sound key or null, with the same meaning as getInputTouchSoundKey.
        if (index < 0 || index >= keys.size()) return null;
        return keys.get(index).soundKey;
    }

    /**
     * 入力イベント: キー入力 インデックス番号に対するコマンド種別を取得します。
     * @param index インデックス番号
     * @return コマンド種別, 存在しない場合は {@link HgeTitle.Command#NONE}
     */
    public int getInputKeyCommand(int index) {
        ArrayList<InputKey> keys = this.inputKeys;
        // Command.NONE covers both a bad index and an entry whose command was missing or rejected
        // by the reader.
        if (index < 0 || index >= keys.size()) return Command.NONE;
        return keys.get(index).command;
    }

    /**
     * 入力イベント: キー入力 インデックス番号に対するコマンド内容を取得します。
     * @param index インデックス番号
     * @return コマンド内容, 存在しない場合は空文字
     */
    public String getInputKeyCmdContent(int index) {
        ArrayList<InputKey> keys = this.inputKeys;
        // Never null, so callers can pass the result on without a null check.
        String content = (index < 0 || index >= keys.size()) ? null : keys.get(index).cmdContent;
        return (content == null) ? "" : content;
    }


    /*****************************************************************************
     * 入力イベントデータ定義
     ******************************************************************************/

    /**
     * 入力イベント: タッチ入力
     */
    private static class InputTouch {
        /**
         * 入力判定領域(表示画像と合わせる)
         */
        public RectF rectF;
        /**
         * 表示画像名
         */
        public String imageKey;
        /**
         * 押下時表示画像名
         */
        public String pressImgKey;
        /**
         * 押下時鳴動サウンド名
         */
        public String soundKey;
        /**
         * コマンド種別
         */
        public int command;
        /**
         * コマンド内容(文字列)
         */
        public String cmdContent;
    }

    /**
     * 入力イベント: キー入力
     */
    private static class InputKey {
        /**
         * キーコード
         */
        public int code;
        /**
         * 押下時鳴動サウンド名
         */
        public String soundKey;
        /**
         * コマンド種別
         */
        public int command;
        /**
         * コマンド内容(文字列)
         */
        public String cmdContent;
    }


    /*****************************************************************************
     * イベントデータ定義
     ******************************************************************************/

    /**
     * イベント: 種別定義
     */
    private static class EventType {
        /**
         * イベント種別: 通過
         */
        public static final int THROUGH = 0;   // 処理なし
        /**
         * イベント種別: BGM再生
         */
        public static final int PLAYBGM = 100;
        /**
         * イベント種別: BGM停止
         */
        public static final int STOPBGM = 110;  // 停止
        /**
         * イベント種別: 画像表示
         */
        public static final int IMAGE = 200;
        /**
         * イベント種別: タッチ・クリック入力定義
         */
        public static final int INPUT_TOUCH = 500;
        /**
         * イベント種別: キー入力定義
         */
        public static final int INPUT_KEY = 510;
        /**
         * イベント種別: ターゲット変化
         */
        public static final int GOTO_TARGET = 810;
        /**
         * イベント種別: コメント用
         */
        public static final int COMMENT = 5;
        /**
         * イベント種別: エラー用
         */
        public static final int ERROR = 900;
    }

    /**
     * 入力コマンド定義
     */
    static class Command {
        /**
         * 入力コマンド種別: 無効なイベント
         */
        public static final int NONE = 0;

        /**
         * 入力コマンド種別: ターゲットへジャンプする (* をつけて)
         */
        public static final int GOTO_TARGET = 100;

        /**
         * 入力コマンド種別: シナリオを開始する
         */
        public static final int OPEN_SCENARIO = 200;
        /**
         * 入力コマンド種別: CGモードを開始する
         */
        public static final int OPEN_CGMODE = 210;

        /**
         * 入力コマンド種別: ゲームを終了する
         */
        public static final int QUITGAME = 800;
    }


    /*****************************************************************************
     * イベントリスト(データ部)
     ******************************************************************************/

    /**
     * イベントリスト(データ)
     */
    private static class EventList {

        /**
         * 複数データの行位置 for target
         */
        private ArrayList<String> targets;
        /**
         * 複数データの行内容 for event type
         */
        private ArrayList<Integer> types;
        /**
         * 複数データの行内容 for content
         */
        private ArrayList<String> contents;


        /**
         * イベントリストを構築します。
         */
        public EventList() {
            // The three lists are parallel: index i across targets, types and contents describes
            // one row, and add keeps them the same length.
            targets = new ArrayList<String>();
            types = new ArrayList<Integer>();
            contents = new ArrayList<String>();
        }


        /**
         * イベントを追加します。
         * @param target target名
         * @param type イベント種別
         * @param content イベント内容
         * @return 追加できた場合は true
         */
        public boolean add(String target, int type, String content) {
            // A null target is refused, but the empty string is a valid target; HGE100 uses it for
            // rows that come before any "*label" line.
            if (target == null) return false;

            // 同一存在チェック
            ArrayList<String> targets = this.targets;
            // Rows of one target must be contiguous: adding "top" is allowed if "top" does not
            // exist yet or is the last row, but refused if another target's row came after it.
            int exists = targets.lastIndexOf(target);
            if (exists != -1 && exists != targets.size() - 1) return false;

            // 追加
            targets.add(target);
            // All three lists grow together, so getType and getContent can use the same index in
            // each.
            types.add(type);
            contents.add(content);

            return true;
        }


        /**
         * イベント種別を取得します。
         * @param target target名
         * @param index 何番目のイベントか (0は先頭)
         * @return イベントがある場合はイベント種別, ない場合は -1
         */
        public int getType(String target, int index) {
            // Finds the first row of the target and steps forward; with the nanohadx table,
            // getType("top", 1) starts at row 2, reads row 3 and returns INPUT_TOUCH.
            ArrayList<String> targets = this.targets;
            int startIndex = targets.indexOf(target);
            // A missing target or a negative index gives -1, which is why no event type constant
            // may be -1.
            if (startIndex == -1 || index < 0) return -1;

            int eventIndex = startIndex + index;
            // Stepping past the end of the list also counts as no event.
            if (targets.size() <= eventIndex) return -1;

            // Past the target's block, the row belongs to another target; getType("top", 3) lands
            // on the first "menu" row and returns -1, which ends the reader loops.
            return targets.get(eventIndex).equals(target) ? types.get(eventIndex).intValue() : -1;
        }

        /**
         * イベント内容を取得します。
         * @param target target名
         * @param index 何番目のイベントか (0は先頭)
         * @return イベントがある場合はイベント内容, ない場合は null
         */
        public String getContent(String target, int index) {
            ArrayList<String> targets = this.targets;
            // Same lookup as getType; it returns null where getType returns -1, so a non-negative
            // type guarantees this finds the same row.
            int startIndex = targets.indexOf(target);
            if (startIndex == -1 || index < 0) return null;

            int eventIndex = startIndex + index;
            if (targets.size() <= eventIndex) return null;

            // Can return null even for an existing row if the content stored there was null.
            return targets.get(eventIndex).equals(target) ? contents.get(eventIndex) : null;
        }
    }


    /*****************************************************************************
     * 先読みデータ
     ******************************************************************************/

    /**
     * 先読みデータ
     */
    private static class Precaches {
        /**
         * 取り扱う先読みデータのキーリスト
         */
        private ArrayList<String> keys;
        /**
         * サウンドフラグ
         */
        private ArrayList<Boolean> soundflags;


        /**
         * 先読みオブジェクトを構築します。
         */
        public  Precaches() {
            // Parallel lists: the flag at index i tells whether keys[i] is a sound.
            keys = new ArrayList<String>();
            soundflags = new ArrayList<Boolean>();
        }


        /**
         * 先読みキーを追加します。
         * @param key キーの値
         * @param isSound サウンドデータなら true
         * @return 設定できた場合は true
         */
        public boolean put(String key, boolean isSound) {
            // A null key is ignored and reported as false; no caller here checks the result.
            if (key == null) return false;

            ArrayList<String> keys = this.keys;
            int index = keys.indexOf(key);
            // A key that is already present keeps its position and only has its flag replaced, so
            // the last put decides; an image key later reused as an se becomes a sound.
            if (index != -1) {
                soundflags.set(index, isSound);
            } else {
                keys.add(key);
                soundflags.add(isSound);
            }
            return true;
        }


        /**
         * 実データ名を取得します。
         * @param key キー値
         * @return 指定のキーが存在した場合は実データ名, しない場合は null
         */
        public String getContent(String key) {
            // Only registered keys are resolved, so a touch image or press key never put here
            // yields null even if HgeStatic could resolve it.
            if (key != null && keys.indexOf(key) != -1) return HgeStatic.getPrecacheContentName(key);
            return null;
        }


        /**
         * サウンド実データMapを取得します。
         */
        public Map<String, String> getSoundMap() {
            // A new map is built on every call, so callers can keep or modify it freely.
            Map<String, String> map = new HashMap<String, String>();

            ArrayList<String> keys = this.keys;
            ArrayList<Boolean> soundflags = this.soundflags;
            int size = keys.size();
            for (int index = 0; index < size; index++) {
                // Image and press keys were put with false and are skipped, leaving only se keys.
                if (!soundflags.get(index).booleanValue()) continue;

                String key = keys.get(index);
                String content = HgeStatic.getPrecacheContentName(key);
                // Keys that HgeStatic cannot resolve are left out rather than mapped to null.
                if (content == null) continue;

                map.put(key, content);
            }
            return map;
        }
    }


    /*****************************************************************************
     * イベントリスト作成部
     ******************************************************************************/

    /**
     * イベントリストを作成します。
     */
    private static class EventListCreater {
        /**
         * Target of the final assignments; the builder writes straight into the parent's private
         * fields.
         */
        private HgeTitle parent;


        /**
         * クラスを構築します。
         * @param parent 親
         */
        public EventListCreater(HgeTitle parent) {
            // Only stores the reference; nothing is built until NANOHADX or HGE100 is called.
            this.parent = parent;
        }


        /**
         * 【ゲームエンジン依存】 NANOHADX タイトルファイルの作成を行います。
         * @return 作成に成功した場合は true
         */
        public boolean NANOHADX() {
            // Builds the list from fixed rows in the same content format that HGE100 produces from
            // a file, so the same reader handles both engines.
            EventList eventList = new EventList();
            Precaches precaches = new Precaches();

            // 共通リソース
            precaches.put("next", true);
            // Both se keys used by the rows below are registered as sounds so that
            // getSoundPrecaches reports them; image storage names are not registered.
            precaches.put("back", true);

            // 【TOP】
            //
            // ★ BGM鳴動
            eventList.add("", EventType.PLAYBGM, "storage=\"nanohadx_bgm/nanohadx_081211_4_.wav\"");

            // targetの代替え（通過）
            eventList.add("", EventType.GOTO_TARGET, "top");

            // 背景を表示
            eventList.add("top", EventType.IMAGE, "storage=\"drawable/title_back.png\"");

            // タッチ: 背景領域（メニュートップへ）
            eventList.add("top", EventType.INPUT_TOUCH,
                    "rect=\"*\" se=\"next\" command=\"goto *menu\"");

            // キー: back
            eventList.add("top", EventType.INPUT_KEY, "key=\"back\" command=\"quit\"");

            // 【MENU】
            //
            // 背景を表示
            eventList.add("menu", EventType.IMAGE, "storage=\"drawable/title_back2.png\"");

            // タッチ: 本編
            eventList.add("menu", EventType.INPUT_TOUCH,
                    "rect=\"58,16,356,95\" se=\"next\" command=\"goto *scenario\"");

            // タッチ: CGモード
            eventList.add("menu", EventType.INPUT_TOUCH,
                    "rect=\"58,139,464,219\" se=\"next\" command=\"goto *cgmode\"");

            // タッチ: つづきから
            eventList.add("menu", EventType.INPUT_TOUCH,
                    "rect=\"58,237,420,309\" se=\"next\" command=\"scenario @resume\"");

            // タッチ: TOPへ戻る
            eventList.add("menu", EventType.INPUT_TOUCH,
                    "rect=\"35,393,482,562\" se=\"back\" command=\"goto *top\"");

            // キー: back
            eventList.add("menu", EventType.INPUT_KEY, "key=\"back\" command=\"goto *top\"");

            // 【シナリオ選択】
            // 背景画像
            eventList.add("scenario", EventType.IMAGE, "storage=\"drawable/menu_back.png\"");

            // タッチ: 各シナリオ
            eventList.add("scenario", EventType.INPUT_TOUCH,
                    "rect=\"198,142,288,234\" se=\"next\" command=\"scenario scenario/sc1_1.txt\"");
            // The nine scenario buttons form a 3 by 3 grid; each row of the grid reuses the same
            // three column ranges and changes only the vertical range.
            eventList.add("scenario", EventType.INPUT_TOUCH,
                    "rect=\"287,142,377,234\" se=\"next\" command=\"scenario scenario/sc1_2.txt\"");
            eventList.add("scenario", EventType.INPUT_TOUCH,
                    "rect=\"376,142,466,234\" se=\"next\" command=\"scenario scenario/sc1_3.txt\"");
            eventList.add("scenario", EventType.INPUT_TOUCH,
                    "rect=\"198,267,288,359\" se=\"next\" command=\"scenario scenario/sc2_1.txt\"");
            eventList.add("scenario", EventType.INPUT_TOUCH,
                    "rect=\"287,267,377,359\" se=\"next\" command=\"scenario scenario/sc2_2.txt\"");
            eventList.add("scenario", EventType.INPUT_TOUCH,
                    "rect=\"376,267,466,359\" se=\"next\" command=\"scenario scenario/sc2_3.txt\"");
            eventList.add("scenario", EventType.INPUT_TOUCH,
                    "rect=\"198,392,288,484\" se=\"next\" command=\"scenario scenario/sc3_1.txt\"");
            eventList.add("scenario", EventType.INPUT_TOUCH,
                    "rect=\"287,392,377,484\" se=\"next\" command=\"scenario scenario/sc3_2.txt\"");
            eventList.add("scenario", EventType.INPUT_TOUCH,
                    "rect=\"376,392,466,484\" se=\"next\" command=\"scenario scenario/sc3_3.txt\"");

            // タッチ: メニューへ戻る
            eventList.add("scenario", EventType.INPUT_TOUCH,
                    "rect=\"376,488,512,528\" se=\"back\" command=\"goto *menu\"");

            // キー: back
            eventList.add("scenario", EventType.INPUT_KEY, "key=\"back\" command=\"goto *menu\"");

            // 【CGモード】
            // 背景画像
            eventList.add("cgmode", EventType.IMAGE, "storage=\"drawable/menu_back2.png\"");

            // タッチ: 各CG
            eventList.add("cgmode", EventType.INPUT_TOUCH,
                    "rect=\"198,142,288,234\" se=\"next\" command=\"cgmode scenario/cg1_1.txt\"");
            // The CG buttons use the same grid coordinates as the scenario screen but issue cgmode
            // commands instead of scenario ones.
            eventList.add("cgmode", EventType.INPUT_TOUCH,
                    "rect=\"287,142,377,234\" se=\"next\" command=\"cgmode scenario/cg1_2.txt\"");
            eventList.add("cgmode", EventType.INPUT_TOUCH,
                    "rect=\"376,142,466,234\" se=\"next\" command=\"cgmode scenario/cg1_3.txt\"");
            eventList.add("cgmode", EventType.INPUT_TOUCH,
                    "rect=\"198,267,288,359\" se=\"next\" command=\"cgmode scenario/cg2_1.txt\"");
            eventList.add("cgmode", EventType.INPUT_TOUCH,
                    "rect=\"287,267,377,359\" se=\"next\" command=\"cgmode scenario/cg2_2.txt\"");
            eventList.add("cgmode", EventType.INPUT_TOUCH,
                    "rect=\"376,267,466,359\" se=\"next\" command=\"cgmode scenario/cg2_3.txt\"");
            eventList.add("cgmode", EventType.INPUT_TOUCH,
                    "rect=\"198,392,288,484\" se=\"next\" command=\"cgmode scenario/cg3_1.txt\"");
            eventList.add("cgmode", EventType.INPUT_TOUCH,
                    "rect=\"287,392,377,484\" se=\"next\" command=\"cgmode scenario/cg3_2.txt\"");
            eventList.add("cgmode", EventType.INPUT_TOUCH,
                    "rect=\"376,392,466,484\" se=\"next\" command=\"cgmode scenario/cg3_3.txt\"");

            // タッチ: メニューへ戻る
            eventList.add("cgmode", EventType.INPUT_TOUCH,
                    "rect=\"376,488,512,528\" se=\"back\" command=\"goto *menu\"");

            // キー: back
            eventList.add("cgmode", EventType.INPUT_KEY, "key=\"back\" command=\"goto *menu\"");



            // The parent's fields are set only after the list is complete, so a reader never walks
            // a half-built list.
            parent.eventListReader = new EventListReader(parent);

            parent.eventList = eventList;
            parent.precaches = precaches;

            // This fixed table cannot fail, so the result is always true.
            return true;
        }

        /**
         * HGE-100 タイトルファイルの作成を行います。
         * @return 作成に成功した場合は true
         */
        public boolean HGE100() {
            // Each step runs only while isOK is still true, so a failed open skips parsing but
            // still reaches the close calls below.
            boolean isOK = true;
            // The contents manager supplies the title file stream that the text reader decodes
            // with the configured encoding and buffer size.
            HgeContentsManager contentsManager = new HgeContentsManager();
            TextStreamReader streamReader = new TextStreamReader();

            EventList eventList = new EventList();
            Precaches precaches = new Precaches();

            // オープンGameinfo
            if (isOK && !contentsManager.openGameinfo(TITLE_TXT)) {
                // If title.txt cannot be opened, the method returns false and the parent keeps the
                // cleared state from decodeScript.
                isOK = false;
            }

            // オープンストリーム
            if (isOK && !streamReader.openInputStream(contentsManager.getInputStream(), HgeStatic.textStreamEncoding, HgeStatic.fileStreamBufferSize)) {
                // Reads the stream opened above; if the encoding or stream cannot be set up, no
                // line is parsed.
                isOK = false;
            }

            // ストリーム解析
            if (isOK) {
                // Rows before the first "*label" line belong to the empty-string target, which is
                // the one the class example starts with through setEventTarget("").
                String targetName = "";
                for (;;) {
                    // A null line marks the end of the stream and is the only way out of the loop.
                    String line = streamReader.readLine();
                    if (line == null) break;
                    // Blank lines, after trimming spaces and tabs, produce no row, so they do not
                    // affect the contiguity rule in EventList.add.
                    line = StringManager.trimSpaceTab(line);
                    if (line.length() == 0) continue;

                    try {
                        // The header decides the row kind; a line with no header is thrown to the
                        // catch below and kept as an ERROR row.
                        String header = HgeStatic.getRowScriptHeader(line);
                        if (header == null) throw new RuntimeException("解読不可: " + line);

                        if (header.equals("image")) {
                            // 画像
                            HGE100_image(eventList, targetName, line);
                        } else if (header.equals("bgm")) {
                            // BGM
                            HGE100_bgm(eventList, targetName, line);
                        } else if (header.equals("touch")) {
                            // タッチ・クリック入力定義
                            HGE100_touch(eventList, precaches, targetName, line);
                        } else if (header.equals("key")) {
                            // キー入力定義
                            HGE100_key(eventList, precaches, targetName, line);
                        } else if (header.equals("goto")) {
                            // ターゲット変化
                            HGE100_goto(eventList, targetName, line);
                        } else if (header.startsWith("*")) {
                            // ターゲット定義
                            targetName = header.substring(1);
                        } else if (line.startsWith("//")) {
                            // コメント行
                            HGE100_comment(eventList, targetName, line);
                        } else {
                            // その他の行は通過させる
                            HGE100_through(eventList, targetName, line);
                        }
                    } catch (RuntimeException e) {
                        // One bad line does not stop the parse: it is logged and stored as an
                        // ERROR row under the current target, which both reader loops ignore.
                        Log.e(CLASS_NAME, e.getMessage());
                        eventList.add(targetName, EventType.ERROR, line);
                    } catch (Exception e) {
                        e.printStackTrace();
                        eventList.add(targetName, EventType.ERROR, line);
                    }
                }
            }

            // Both are closed whether or not parsing ran, so a failed open does not leave the
            // stream or the manager open.
            streamReader.close();
            contentsManager.close();

            if (isOK) {
                // Only a full pass publishes the results; on failure the parent's reader stays
                // null and isScriptDecoded reports false.
                parent.eventListReader = new EventListReader(parent);

                parent.eventList = eventList;
                parent.precaches = precaches;
            }
            // Lines that failed to parse do not make the result false; only a failed open does.
            return isOK;
        }


        private void HGE100_comment(EventList eventList, String targetName, String line) {
            // Comment lines are kept as rows that the reader ignores, so they stay within the
            // current target's block.
            eventList.add(targetName, EventType.COMMENT, line);
        }

        private void HGE100_through(EventList eventList, String targetName, String line) {
            // Unknown lines are kept as THROUGH rows, which no reader switch handles, so they pass
            // without effect.
            eventList.add(targetName, EventType.THROUGH, line);
        }

        private void HGE100_image(EventList eventList, String targetName, String line) {
            // 読み込みパラメータ解析の準備
            String line_dataSource = HgeStatic.getRowScriptDataSource(line);
            // The part after the command word is parsed below; null means the line could not be
            // split and it becomes an ERROR row.
            if (line_dataSource == null) throw new RuntimeException("解読不可: " + line);

            // Stays null when no file name follows the tags, and the row then has empty content.
            String storage = null;

            // 読み込みパラメータの解析 (ヘッダタグ)
            String header_line = line_dataSource;
            // Collects the attribute text that startTarget_IMAGE later searches for.
            StringBuilder sb_add = new StringBuilder();
            for (;;) {
                // Every leading "@" tag is skipped without effect for images; the first header
                // without "@" ends the loop and is treated as the start of the file name.
                String header = HgeStatic.getRowScriptHeader(header_line);
                if (header == null) throw new RuntimeException("解読不可: " + line);

                if (!header.startsWith("@")) break;
                header_line = HgeStatic.getRowScriptDataSource(header_line);
                if (header_line == null) throw new RuntimeException("解読不可: " + line);
            }

            // 読み込みパラメータの解析 (ファイル名)
            if (header_line.length() != 0) {
                // The rest of the line is read as one value; when nothing follows the tags, the
                // row content is empty and startTarget_IMAGE leaves the image name null.
                String data = HgeStatic.getRowScriptSimpleData(header_line);
                if (data == null) throw new RuntimeException("解読不可: " + line);
                storage = data;
            }

            // 登録準備
            if (storage != null) sb_add.append(" storage=").append(StringManager.addDoubleQuote(storage, false));

            // イベント追加
            eventList.add(targetName, EventType.IMAGE, sb_add.toString().trim());
        }

        private void HGE100_bgm(EventList eventList, String targetName, String line) {
            // 読み込みパラメータ解析の準備
            String line_dataSource = HgeStatic.getRowScriptDataSource(line);
            // Like the image parser, a line that cannot be split becomes an ERROR row through the
            // caller's catch.
            if (line_dataSource == null) throw new RuntimeException("解読不可: " + line);

            // storage takes either the "@stop" marker or a file name; volume is kept as the raw
            // text after "@vol:".
            String storage = null;
            String volume = null;

            // 読み込みパラメータの解析 (ヘッダタグ)
            String header_line = line_dataSource;
            // The label lets the non-"@" branch leave the loop from inside the if-else chain.
            HEADER_CHECK: for (;;) {
                String header = HgeStatic.getRowScriptHeader(header_line);
                if (header == null) throw new RuntimeException("解読不可: " + line);

                // "@stop" marks a stop row, but a file name after the tags replaces it, so "@stop"
                // followed by a name becomes a play row.
                if (header.equals("@stop")) {
                    storage = "@stop";
                } else if (header.startsWith("@vol:")) {
                    // The text after "@vol:" is stored as typed and trimmed; startTarget_PLAYBGM
                    // later accepts only values from 0 to 100.
                    volume = StringManager.trimSpaceTab(header.substring("@vol:".length()));
                } else {
                    // Unrecognized "@" tags are skipped; the first header without "@" ends the tag
                    // list.
                    if (!header.startsWith("@")) {
                        break HEADER_CHECK;
                    }
                }
                // Moves past the tag just read; null means the remaining text could not be split
                // and the line becomes an ERROR row.
                header_line = HgeStatic.getRowScriptDataSource(header_line);
                if (header_line == null) throw new RuntimeException("解読不可: " + line);
            }

            // 読み込みパラメータの解析 (ファイル名)
            if (header_line.length() != 0) {
                // The file name comes from the text left after the tags and overrides any "@stop"
                // marker.
                String data = HgeStatic.getRowScriptSimpleData(header_line);
                if (data == null) throw new RuntimeException("解読不可: " + line);
                storage = data;
            }

            // 登録準備
            StringBuilder sb_add = new StringBuilder();
            // The reader finds attributes by the text storage=" and volume=", so these names must
            // match the prefixes searched for in startTarget_PLAYBGM.
            if (storage != null) sb_add.append(" storage=").append(StringManager.addDoubleQuote(storage, false));
            // No loop attribute is ever written here, so HGE100 bgm rows always play with the
            // reader's default loop value of true.
            if (volume != null) sb_add.append(" volume=").append(StringManager.addDoubleQuote(volume, false));

            // イベント追加
            if (storage.equals("@stop")) {
                // 停止
                eventList.add(targetName, EventType.STOPBGM, sb_add.toString().trim());
            } else {
                // 再生
                eventList.add(targetName, EventType.PLAYBGM, sb_add.toString().trim());
            }

            // サウンドデータの先読みは行わない
        }

        private void HGE100_touch(EventList eventList, Precaches precaches, String targetName, String line) {
            // 読み込みパラメータ解析の準備
            String line_dataSource = HgeStatic.getRowScriptDataSource(line);
            // A line that cannot be split after its "touch" header becomes an ERROR row through
            // the caller's catch.
            if (line_dataSource == null) throw new RuntimeException("解読不可: " + line);

            String flag = null;
            String image = null;
            String press = null;
            String se = null;
            String command = null;

            // 読み込みパラメータの解析 (判定領域 "(...)")
            String header_line = line_dataSource;
            // The area must come first, in parentheses; anything else makes the line an ERROR row.
            if (!header_line.startsWith("(")) throw new RuntimeException("解読不可: " + line);
            // The first ")" closes the area, so the area text itself cannot contain ")".
            int rectEnd = header_line.indexOf(')');
            if (rectEnd == -1) throw new RuntimeException("解読不可: " + line);
            String rect = StringManager.trimSpaceTab(header_line.substring(1, rectEnd));
            // A nested "(" or a double quote inside the area is rejected; a quote would break the
            // rect="..." value that the reader cuts at the next quote.
            if (rect.indexOf('(') != -1 || rect.indexOf('"') != -1) throw new RuntimeException("解読不可: " + line);
            header_line = header_line.substring(rectEnd + 1);
            // The closing parenthesis must be followed by the end of the line or by whitespace, so
            // text glued to ")" is rejected.
            if (header_line.length() != 0 && !header_line.startsWith(" ") && !header_line.startsWith("\t")) {
                throw new RuntimeException("解読不可: " + line);
            }

            // 読み込みパラメータの解析 (ヘッダタグ)
            StringBuilder sb_add = new StringBuilder();
            // Tags may come in any order and may repeat; a repeated tag keeps its last value.
            for (;;) {
                String header = HgeStatic.getRowScriptHeader(header_line);
                if (header == null) throw new RuntimeException("解読不可: " + line);

                // Each tag value is trimmed of spaces and tabs; an empty value is kept here and
                // later ignored by the reader.
                if (header.startsWith("@flg:")) {
                    flag = StringManager.trimSpaceTab(header.substring("@flg:".length()));
                } else if (header.startsWith("@img:")) {
                    image = StringManager.trimSpaceTab(header.substring("@img:".length()));
                } else if (header.startsWith("@prs:")) {
                    press = StringManager.trimSpaceTab(header.substring("@prs:".length()));
                } else if (header.startsWith("@se:")) {
                    se = StringManager.trimSpaceTab(header.substring("@se:".length()));
                } else {
                    if (!header.startsWith("@")) {
                        break;
                    }
                }
                // Moves past the tag just read; null means the rest could not be split and the
                // line becomes an ERROR row.
                header_line = HgeStatic.getRowScriptDataSource(header_line);
                if (header_line == null) throw new RuntimeException("解読不可: " + line);
            }

            // 読み込みパラメータの解析 (コマンド)
            if (header_line.length() != 0) {
                // ヘッダタグ
                String data_header = HgeStatic.getRowScriptHeader(header_line);
                // The first non-tag header is the command name, such as goto, and the data that
                // follows is its argument.
                if (data_header == null) throw new RuntimeException("解読不可: " + line);

                // 値
                String data_data = HgeStatic.getRowScriptData(header_line);
                if (data_data == null) throw new RuntimeException("解読不可: " + line);

                // Rebuilt as name and argument separated by one space, matching the fixed command
                // strings in NANOHADX such as goto *menu.
                command = StringManager.trimSpaceTab(data_header + " " + data_data);
            }

            // 登録準備
            if (rect != null) sb_add.append(" rect=").append(StringManager.addDoubleQuote(rect, false));
            // rect is never null at this point, so every touch row carries a rect attribute.
            if (flag != null) sb_add.append(" flag=").append(StringManager.addDoubleQuote(flag, false));
            if (image != null) {
                sb_add.append(" image=").append(StringManager.addDoubleQuote(image, false));
                // Image and press keys are registered as non-sounds; getContent can resolve them,
                // but getSoundMap skips them.
                precaches.put(image, false);
            }
            if (press != null) {
                sb_add.append(" press=").append(StringManager.addDoubleQuote(press, false));
                precaches.put(press, false);
            }
            if (se != null) {
                sb_add.append(" se=").append(StringManager.addDoubleQuote(se, false));
                // The se key is registered as a sound; if the same key was put earlier as an
                // image, this put turns its flag to true.
                precaches.put(se, true);
            }
            if (command != null) sb_add.append(" command=").append(StringManager.addDoubleQuote(command, false));

            // イベント追加
            eventList.add(targetName, EventType.INPUT_TOUCH, sb_add.toString().trim());
        }

        private void HGE100_key(EventList eventList, Precaches precaches, String targetName, String line) {
            // 読み込みパラメータ解析の準備
            String line_dataSource = HgeStatic.getRowScriptDataSource(line);
            // The key line follows the same layout as the touch line, with a bracketed key name in
            // place of the area.
            if (line_dataSource == null) throw new RuntimeException("解読不可: " + line);

            String flag = null;
            String se = null;
            String command = null;

            // 読み込みパラメータの解析 (キー名 "[...]")
            String header_line = line_dataSource;
            // The key name must come first, in square brackets; anything else makes the line an
            // ERROR row.
            if (!header_line.startsWith("[")) throw new RuntimeException("解読不可: " + line);
            int keynameEnd = header_line.indexOf(']');
            if (keynameEnd == -1) throw new RuntimeException("解読不可: " + line);
            String keyname = StringManager.trimSpaceTab(header_line.substring(1, keynameEnd));
            // A nested "[" or a double quote inside the name is rejected, for the same reason as
            // in the touch area.
            if (keyname.indexOf('[') != -1 || keyname.indexOf('"') != -1) throw new RuntimeException("解読不可: " + line);
            header_line = header_line.substring(keynameEnd + 1);
            if (header_line.length() != 0 && !header_line.startsWith(" ") && !header_line.startsWith("\t")) {
                throw new RuntimeException("解読不可: " + line);
            }

            // 読み込みパラメータの解析 (ヘッダタグ)
            StringBuilder sb_add = new StringBuilder();
            for (;;) {
                String header = HgeStatic.getRowScriptHeader(header_line);
                if (header == null) throw new RuntimeException("解読不可: " + line);

                // Only @flg: and @se: mean anything for keys; other "@" tags, including @img:, are
                // skipped.
                if (header.startsWith("@flg:")) {
                    flag = StringManager.trimSpaceTab(header.substring("@flg:".length()));
                } else if (header.startsWith("@se:")) {
                    se = StringManager.trimSpaceTab(header.substring("@se:".length()));
                } else {
                    if (!header.startsWith("@")) {
                        break;
                    }
                }
                header_line = HgeStatic.getRowScriptDataSource(header_line);
                if (header_line == null) throw new RuntimeException("解読不可: " + line);
            }

            // 読み込みパラメータの解析 (コマンド)
            if (header_line.length() != 0) {
                // ヘッダタグ
                String data_header = HgeStatic.getRowScriptHeader(header_line);
                if (data_header == null) throw new RuntimeException("解読不可: " + line);

                // 値
                String data_data = HgeStatic.getRowScriptData(header_line);
                if (data_data == null) throw new RuntimeException("解読不可: " + line);

                // Same name and argument form as touch commands; the reader accepts only goto and
                // quit for keys.
                command = StringManager.trimSpaceTab(data_header + " " + data_data);
            }

            // 登録準備
            if (keyname != null) sb_add.append(" key=").append(StringManager.addDoubleQuote(keyname, false));
            // keyname is never null here, so every key row carries a key attribute, even when the
            // reader will reject its name.
            if (flag != null) sb_add.append(" flag=").append(StringManager.addDoubleQuote(flag, false));
            if (se != null) {
                sb_add.append(" se=").append(StringManager.addDoubleQuote(se, false));
                // Registered as a sound so that getSoundPrecaches includes it alongside the touch
                // se keys.
                precaches.put(se, true);
            }
            if (command != null) sb_add.append(" command=").append(StringManager.addDoubleQuote(command, false));

            // イベント追加
            eventList.add(targetName, EventType.INPUT_KEY, sb_add.toString().trim());
        }

        private void HGE100_goto(EventList eventList, String targetName, String line) {
            // 読み込みパラメータの解析 (値タグ)
            String line_data = HgeStatic.getRowScriptData(line);
            // Only the data part of the line is used; it must name a target with a leading "*".
            if (line_data == null) throw new RuntimeException("解読不可: " + line);
            // A goto without "*" becomes an ERROR row, since target references always carry the
            // star in the script.
            if (!line_data.startsWith("*")) throw new RuntimeException("解読不可: " + line);

            // 登録準備
            String data = line_data.substring(1);

            // イベント追加
            eventList.add(targetName, EventType.GOTO_TARGET, data);
        }
    }


    /*****************************************************************************
     * イベントリスト読み込み部
     ******************************************************************************/

    /**
     * イベントリストを読み込みます。
     */
    private static class EventListReader {
        /**
         * The reader writes its results straight into the parent's private state fields.
         */
        private HgeTitle parent;


        /**
         * イベントリストを構築します。
         * @param parent 親
         */
        public EventListReader(HgeTitle parent) {
            // Only stores the reference; the event list is read from the parent on each call.
            this.parent = parent;
        }


        /**
         * ターゲットからイベントを解析し、パラメータ反映します。
         * @param targetName ターゲットラベル名
         * @return 正常終了した場合は true
         */
        public boolean startTarget(String targetName) {
            HgeTitle parent = this.parent;
            // Resetting first means that no bgm or image value from a previous target survives
            // into this one.
            parent.clearEvents();

            try {
                parent.eventTarget = targetName;
                // Setting false right after the reset makes getStopBgm distinguish "ran, no stop"
                // from the null of never having run.
                parent.eventStopBgm = false;

                EventList eventList = parent.eventList;
                // Trace with the nanohadx table and target "": row 0 plays bgm, row 1 jumps to
                // "top", then the top rows set the image, the touch and key rows are skipped, and
                // the index runs out at 3.
                for (int _i_eventIndex = -1;;) {
                    int eventType = eventList.getType(parent.eventTarget, ++_i_eventIndex);
                    if (eventType == -1) {
                        // An index of 0 with no row means the target, or a goto destination, does
                        // not exist; this is thrown, caught below, and reported as false.
                        if (_i_eventIndex == 0) throw new RuntimeException("存在しない target: " + targetName);
                        break;
                    }

                    // Only four types act here; INPUT_TOUCH, INPUT_KEY, THROUGH, COMMENT and ERROR
                    // rows pass through untouched.
                    switch (eventType) {
                        case EventType.PLAYBGM:
                            {
                                // Several playbgm rows in one chain are applied in order, and
                                // fields set by a later row replace those of an earlier one.
                                startTarget_PLAYBGM(eventList.getContent(parent.eventTarget, _i_eventIndex));
                            }
                            break;
                        case EventType.STOPBGM:
                            {
                                startTarget_STOPBGM();
                            }
                            break;
                        case EventType.IMAGE:
                            {
                                startTarget_IMAGE(eventList.getContent(parent.eventTarget, _i_eventIndex));
                            }
                            break;
                        case EventType.GOTO_TARGET:
                            // ターゲット変化: 新しいターゲットの先頭から読み直す
                            {
                                // A goto switches to the named target, and any rows after it in
                                // the current target are never read.
                                parent.eventTarget = eventList.getContent(parent.eventTarget, _i_eventIndex);
                                // Set to -1 because the loop's pre-increment moves it to 0, the
                                // first row of the new target.
                                _i_eventIndex = -1;
                            }
                            break;
                    }
                }

                // Input entries come from the target reached after all gotos, for example "top"
                // when starting from "".
                setInputTarget(parent.eventTarget);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // On failure both display and input state are emptied, so getters report nothing
                // rather than a partial result.
                parent.clearEvents();
                return false;
            }
        }


        /**
         * イベント: playbgm をパラメータ反映します。
         * @param line 処理する設定内容
         */
        private void startTarget_PLAYBGM(String line) {
            HgeTitle parent = this.parent;
            // The leading space lets an attribute at the very start still match the space-prefixed
            // search strings.
            final String target = " " + line;
            final int idx_storage = target.indexOf(" storage=\"");
            final int idx_loop = target.indexOf(" loop=\"");
            final int idx_volume = target.indexOf(" volume=\"");

            if (idx_storage != -1) {
                try {
                    {
                        // The value runs to the next double quote after the opening one; a missing
                        // closing quote throws and is caught, leaving the name unset.
                        int startIndex = idx_storage + " storage=\"".length();
                        parent.eventPlayBgmName = target.substring(startIndex, target.indexOf('"', startIndex));
                    }

                    // Defaults apply whenever a storage value exists: loop on and full volume,
                    // unless the attributes below override them.
                    parent.eventPlayBgmLoop = true;
                    parent.eventPlayBgmVolCtrl = 1.0f;

                    if (idx_loop != -1) {
                        try {
                            int startIndex = idx_loop + " loop=\"".length();
                            // Only the exact text true or false is accepted; any other value is
                            // logged and the default of true stays.
                            String value = target.substring(startIndex, target.indexOf('"', startIndex));
                            if (value.equals("true")) {
                                parent.eventPlayBgmLoop = true;
                            } else if (value.equals("false")) {
                                parent.eventPlayBgmLoop = false;
                            } else {
                                throw new RuntimeException("playbgm -> loop が不正: " + target);
                            }
                        } catch (RuntimeException e) {
                            Log.e(CLASS_NAME, e.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (idx_volume != -1) {
                        try {
                            int startIndex = idx_volume + " volume=\"".length();
                            String value = target.substring(startIndex, target.indexOf('"', startIndex));
                            // An unparsable value becomes -1 and falls outside the range; for
                            // example "150" is rejected and the volume stays 1.0.
                            float num_volume = StringManager.parseFloat(value, -1.0f);
                            if (num_volume >= 0 && num_volume <= 100) {
                                // For example "80" becomes 0.8; both ends of the range are
                                // allowed, so "0" gives 0.0.
                                parent.eventPlayBgmVolCtrl = num_volume / 100.0f;
                            } else {
                                throw new RuntimeException("playbgm -> volume が不正: " + target);
                            }
                        } catch (RuntimeException e) {
                            Log.e(CLASS_NAME, e.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * イベント: stopbgm をパラメータ反映します。
         */
        private void startTarget_STOPBGM() {
            HgeTitle parent = this.parent;
            // A stop row also clears any bgm chosen by an earlier row in the same chain, so
            // getters report a stop and no track.
            parent.eventStopBgm = true;
            parent.eventPlayBgmName = null;
            parent.eventPlayBgmLoop = null;
            parent.eventPlayBgmVolCtrl = null;
        }

        /**
         * イベント: image をパラメータ反映します。
         * @param line 処理する設定内容
         */
        private void startTarget_IMAGE(String line) {
            HgeTitle parent = this.parent;
            // Same attribute search as for bgm; content with no storage attribute leaves the image
            // name null.
            final String target = " " + line;
            final int idx_storage = target.indexOf(" storage=\"");

            if (idx_storage != -1) {
                try {
                    int startIndex = idx_storage + " storage=\"".length();
                    // A later image row in the chain replaces this name, so the last image applied
                    // wins.
                    parent.eventImageName = target.substring(startIndex, target.indexOf('"', startIndex));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 入力待ちターゲットから入力イベントを解析し、パラメータ反映します。
         * @param targetName 入力待ちターゲットラベル名
         * @return 正常終了した場合は true
         */
        public boolean setInputTarget(String targetName) {
            HgeTitle parent = this.parent;
            // Only the input lists and input target are reset; the display fields from startTarget
            // stay as they are.
            parent.clearInputEvents();

            try {
                // Set before scanning, so if the target turns out not to exist, the catch clears
                // it again.
                parent.inputTarget = targetName;

                EventList eventList = parent.eventList;
                // Unlike startTarget, goto rows are not followed here, so only the named target's
                // own rows are read.
                for (int _i_eventIndex = -1;;) {
                    int eventType = eventList.getType(targetName, ++_i_eventIndex);
                    if (eventType == -1) {
                        if (_i_eventIndex == 0) throw new RuntimeException("存在しない target: " + targetName);
                        break;
                    }

                    // Every other row type is skipped, so bgm and image rows do not change state
                    // when only the input target changes.
                    switch (eventType) {
                        case EventType.INPUT_TOUCH:
                            {
                                setInputTarget_INPUT_TOUCH(eventList.getContent(targetName, _i_eventIndex));
                            }
                            break;
                        case EventType.INPUT_KEY:
                            {
                                setInputTarget_INPUT_KEY(eventList.getContent(targetName, _i_eventIndex));
                            }
                            break;
                    }
                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the input lists are emptied, but the display fields set earlier by
                // startTarget remain.
                parent.clearInputEvents();
                return false;
            }
        }


        /**
         * 入力イベント: タッチ入力 をパラメータ反映します。
         * @param line 処理する設定内容
         */
        private void setInputTarget_INPUT_TOUCH(String line) {

            // 処理準備
            final String target = " " + line;
            // Not final because a failing flag check sets it to -1, which skips the whole entry.
            int idx_rect = target.indexOf(" rect=\"");
            final int idx_flag = target.indexOf(" flag=\"");
            final int idx_image = target.indexOf(" image=\"");
            final int idx_press = target.indexOf(" press=\"");
            final int idx_se = target.indexOf(" se=\"");
            final int idx_command = target.indexOf(" command=\"");

            // 条件パラメータの評価
            // 1. flag
            if (idx_flag != -1) {
                try {
                    int startIndex = idx_flag + " flag=\"".length();
                    String flagName = target.substring(startIndex, target.indexOf('"', startIndex));
                    // An empty flag value imposes no condition, so the entry stays enabled.
                    if (flagName.length() != 0) {
                        if (flagName.equals(HgeTitle.FLAG_RESUME)) {
                            // The resume flag depends on saved resume data rather than on an event
                            // save flag; without it the touch area is dropped.
                            if (!T07_ScenarioPlayer.isResumeSaved()) {
                                idx_rect = -1;
                            }
                        } else {
                            // Any other flag name must be set in the event save flags, or the
                            // touch area is dropped.
                            if (!HgeStatic.getEventSaveFlag(flagName)) {
                                idx_rect = -1;
                            }
                        }
                    }
                } catch (Exception e) {
                    // If the flag value cannot be cut out, for example because its closing quote
                    // is missing, the error is printed and the entry stays enabled.
                    e.printStackTrace();
                }
            }

            // イベント解析
            // パラメータ不正の場合はイベント登録しない
            // 例外が発生した場合もイベント登録しない
            if (idx_rect != -1) {
                try {
                    // パラメータの解析
                    {
                        try {
                            int startIndex = idx_rect + " rect=\"".length();
                            String value = target.substring(startIndex, target.indexOf('"', startIndex));
                            Rect obj_rect;

                            // A value of "*" after trimming means the whole screen, as used by the
                            // nanohadx top screen.
                            if (StringManager.trimSpaceTab(value).equals("*")) {
                                obj_rect = new Rect(0, 0, 9999999, 9999999);
                            } else {
                                // The value is wrapped in parentheses because parseRect is given
                                // the bracketed form; a null result is logged and the entry is
                                // dropped.
                                obj_rect = StringManager.parseRect("(" + value + ")", false);
                                if (obj_rect == null) throw new RuntimeException("touch -> rect が不正: " + target);
                                // Areas that start at a negative coordinate are rejected, and the
                                // entry is not added.
                                if (obj_rect.left < 0 || obj_rect.top < 0) {
                                    throw new RuntimeException("touch -> rect が不正: " + target);
                                }
                                // Empty or inverted areas are rejected, so every stored area has
                                // positive size.
                                if (obj_rect.width() <= 0 || obj_rect.height() <= 0) {
                                    throw new RuntimeException("touch -> rect が不正: " + target);
                                }
                            }

                            // Right and bottom are widened by 1 so that the parsed right and
                            // bottom values count as inside under RectF.contains; "*" becomes
                            // RectF(0, 0, 10000000, 10000000).
                            RectF touchRectF = new RectF(obj_rect.left, obj_rect.top, obj_rect.right + 1.0f, obj_rect.bottom + 1.0f);
                            String touchImageKey = null;
                            String touchPressImgKey = null;
                            String touchSoundKey = null;
                            int touchCommand = Command.NONE;
                            String touchCmdContent = null;

                            if (idx_image != -1) {
                                try {
                                    startIndex = idx_image + " image=\"".length();
                                    String imageKey = target.substring(startIndex, target.indexOf('"', startIndex));
                                    // An empty image value is treated as no image, so
                                    // getInputTouchImagePrecaches skips the entry.
                                    if (imageKey.length() != 0) touchImageKey = imageKey;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (idx_press != -1) {
                                try {
                                    startIndex = idx_press + " press=\"".length();
                                    String pressImgKey = target.substring(startIndex, target.indexOf('"', startIndex));
                                    if (pressImgKey.length() != 0) touchPressImgKey = pressImgKey;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (idx_se != -1) {
                                try {
                                    startIndex = idx_se + " se=\"".length();
                                    String soundKey = target.substring(startIndex, target.indexOf('"', startIndex));
                                    // An empty se value is treated as no sound, and
                                    // getInputTouchSoundKey returns null for it.
                                    if (soundKey.length() != 0) touchSoundKey = soundKey;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (idx_command != -1) {
                                try {
                                    startIndex = idx_command + " command=\"".length();
                                    String commandValue = target.substring(startIndex, target.indexOf('"', startIndex));
                                    // The header is the command name and the data is its argument;
                                    // if either is null, the command is logged and left as NONE.
                                    String cmd_header = HgeStatic.getRowScriptHeader(commandValue);
                                    String cmd_data = HgeStatic.getRowScriptData(commandValue);

                                    if (cmd_header == null || cmd_data == null) {
                                        throw new RuntimeException("touch -> command が不正: " + target);
                                    }

                                    // For goto the argument must start with "*", and the star is
                                    // stripped: an argument of *menu stores GOTO_TARGET with
                                    // content "menu".
                                    if (cmd_header.equals("goto")) {
                                        if (!cmd_data.startsWith("*")) {
                                            throw new RuntimeException("touch -> command が不正: " + target);
                                        }
                                        touchCommand = Command.GOTO_TARGET;
                                        touchCmdContent = cmd_data.substring(1);
                                    } else if (cmd_header.equals("scenario")) {
                                        touchCommand = Command.OPEN_SCENARIO;
                                        touchCmdContent = cmd_data;
                                    } else if (cmd_header.equals("cgmode")) {
                                        touchCommand = Command.OPEN_CGMODE;
                                        touchCmdContent = cmd_data;
                                    } else if (cmd_header.equals("quit")) {
                                        touchCommand = Command.QUITGAME;
                                        touchCmdContent = cmd_data;
                                    } else {
                                        // Any other command name is logged, and the entry is kept
                                        // with Command.NONE.
                                        throw new RuntimeException("touch -> command が不正: " + target);
                                    }
                                } catch (RuntimeException e) {
                                    // Command errors are caught here, inside the entry's own try
                                    // block, so the touch area is still registered, only without a
                                    // command.
                                    Log.e(CLASS_NAME, e.getMessage());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            InputTouch inputTouch = new InputTouch();
                            inputTouch.rectF = touchRectF;
                            inputTouch.imageKey = touchImageKey;
                            inputTouch.pressImgKey = touchPressImgKey;
                            inputTouch.soundKey = touchSoundKey;
                            inputTouch.command = touchCommand;
                            inputTouch.cmdContent = touchCmdContent;

                            // Entries are appended in row order, which getInputTouchIndex relies
                            // on to give later areas priority.
                            parent.inputTouches.add(inputTouch);
                        } catch (RuntimeException e) {
                            // Rect errors reach this catch, so a bad area drops only its own
                            // entry; the other rows of the target still load.
                            Log.e(CLASS_NAME, e.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (RuntimeException e) {
                    Log.e(CLASS_NAME, e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 入力イベント: キー入力 をパラメータ反映します。
         * @param line 処理する設定内容
         */
        private void setInputTarget_INPUT_KEY(String line) {

            // 処理準備
            final String target = " " + line;
            // Not final because a failing flag check sets it to -1 and skips the entry, using the
            // same rules as for touch areas.
            int idx_key = target.indexOf(" key=\"");
            final int idx_flag = target.indexOf(" flag=\"");
            final int idx_se = target.indexOf(" se=\"");
            final int idx_command = target.indexOf(" command=\"");

            // 条件パラメータの評価
            // 1. flag
            if (idx_flag != -1) {
                try {
                    int startIndex = idx_flag + " flag=\"".length();
                    String flagName = target.substring(startIndex, target.indexOf('"', startIndex));
                    if (flagName.length() != 0) {
                        if (flagName.equals(HgeTitle.FLAG_RESUME)) {
                            // The resume flag depends on saved resume data; without it the key
                            // entry is dropped.
                            if (!T07_ScenarioPlayer.isResumeSaved()) {
                                idx_key = -1;
                            }
                        } else {
                            if (!HgeStatic.getEventSaveFlag(flagName)) {
                                idx_key = -1;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // イベント解析
            // パラメータ不正の場合はイベント登録しない
            // 例外が発生した場合もイベント登録しない
            if (idx_key != -1) {
                try {
                    // パラメータの解析
                    int startIndex = idx_key + " key=\"".length();
                    // A missing closing quote throws here, and the outer catch drops the entry.
                    String keyName = target.substring(startIndex, target.indexOf('"', startIndex));
                    int keyCode;
                    String keySoundKey = null;
                    int keyCommand = Command.NONE;
                    String keyCmdContent = null;

                    // Only "back", after trimming, is accepted; it maps to the platform's back key
                    // code.
                    if (StringManager.trimSpaceTab(keyName).equals("back")) {
                        keyCode = KeyEvent.KEYCODE_BACK;
                    } else {
                        // Any other key name is thrown to the outer catch, so the entry is not
                        // added.
                        throw new RuntimeException("key -> keyname が不正: " + target);
                    }

                    if (idx_se != -1) {
                        try {
                            startIndex = idx_se + " se=\"".length();
                            String soundKey = target.substring(startIndex, target.indexOf('"', startIndex));
                            if (soundKey.length() != 0) keySoundKey = soundKey;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (idx_command != -1) {
                        try {
                            startIndex = idx_command + " command=\"".length();
                            String commandValue = target.substring(startIndex, target.indexOf('"', startIndex));
                            String cmd_header = HgeStatic.getRowScriptHeader(commandValue);
                            String cmd_data = HgeStatic.getRowScriptData(commandValue);

                            if (cmd_header == null || cmd_data == null) {
                                throw new RuntimeException("key -> command が不正: " + target);
                            }

                            // Keys accept only goto and quit; a key command of scenario or cgmode
                            // is rejected, unlike touch commands.
                            if (cmd_header.equals("goto")) {
                                if (!cmd_data.startsWith("*")) {
                                    throw new RuntimeException("key -> command が不正: " + target);
                                }
                                keyCommand = Command.GOTO_TARGET;
                                keyCmdContent = cmd_data.substring(1);
                            } else if (cmd_header.equals("quit")) {
                                keyCommand = Command.QUITGAME;
                                keyCmdContent = cmd_data;
                            } else {
                                // Unknown commands are logged, and the key entry is kept with
                                // Command.NONE.
                                throw new RuntimeException("key -> command が不正: " + target);
                            }
                        } catch (RuntimeException e) {
                            // Command errors are caught inside the entry's processing, so the key
                            // is still registered, only without a command.
                            Log.e(CLASS_NAME, e.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    InputKey inputKey = new InputKey();
                    inputKey.code = keyCode;
                    inputKey.soundKey = keySoundKey;
                    inputKey.command = keyCommand;
                    inputKey.cmdContent = keyCmdContent;

                    // Several rows for the same key are all stored, but getInputKeyIndex returns
                    // only the first of them.
                    parent.inputKeys.add(inputKey);
                } catch (RuntimeException e) {
                    // Errors in the key name or its attribute text drop only this entry, leaving
                    // the target's other rows in place.
                    Log.e(CLASS_NAME, e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
