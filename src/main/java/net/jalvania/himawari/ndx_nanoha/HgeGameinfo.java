/*
 * Finds game launcher archives named himawari.dat on external storage, reads the gameinfo.txt
 * inside each into a GameMap, and prepares one chosen game by extracting its boot entries into a
 * work directory and installing its settings into the shared static fields of HgeStatic.
 * getGameinfoFileList and getGameinfoMap build the game list, getGameinfoIconImage supplies list
 * icons, and createGameinfoFiles and setGameinfoVariables pass the chosen GameMap to the
 * GameinfoFiles and GameinfoVariables helpers. PropertyReader gathers raw setting strings, either
 * fixed values for nanohadx or asset text files for HGE100, and GameinfoVariables validates them
 * and writes them into HgeStatic step by step, stopping at the first failure. Failures are printed
 * and reported as false or null, and a checkInterrupt flag lets the long steps stop when the
 * thread is interrupted. convertGameMapList and convertGameStringList flatten games to eight
 * strings each and back.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.hishidama.zip.ZipEntry;

import net.jalvania.himawari.shared.AssetZipFileManager;
import net.jalvania.himawari.shared.BitmapCreater;
import net.jalvania.himawari.shared.FileManager;
import net.jalvania.himawari.shared.InfoZipManager;
import net.jalvania.himawari.shared.StringManager;
import net.jalvania.himawari.shared.TextStreamReader;

/***** HGE ゲーム情報・クラス *****/
final class HgeGameinfo
{
    /***** 固有の定数 *****/
    // gameinfo の展開先キー
    public final static String GAMEINFO_FILEKEY = "boot/";

    // ゲームエンジンを示す識別値
    public final static String ENGINE_NANOHADX = "nanohadx"; // 「なのはDX」専用
    /**
     * Engine identifiers stored in GameMap.engine. getGameinfoMap compares the first line of
     * gameinfo.txt against these names as formatted by StringManager.addDoubleQuote,
     * GameinfoFiles.set picks its extraction mode by them, and GameinfoVariables.set picks the
     * PropertyReader loader by them, rejecting any other value.
     */
    public final static String ENGINE_HGE100 = "HGE100";     // HGE 1.00

    /***** 固有の構造体 *****/
    static class GameMap // ゲーム情報保持体
    {
        /**
         * One game's launch description. getGameinfoMap fills it from gameinfo.txt. engine and dir
         * are required by GameinfoFiles.set, and boot is also required there when the engine is
         * not nanohadx. The two encoding fields start at the MS932 defaults, so only a non-empty
         * value read from gameinfo.txt replaces them.
         */
        public String engine   = null; // ゲームエンジン       例:nanohadx
        public String title    = null; // ゲームタイトル       例:なのはDX
        public String icon     = null; // アイコンファイル名   例:drawable/ndx_icon.png
        /**
         * Canonical path of the folder that holds himawari.dat; every archive path is resolved
         * against it. It is null for the internal-mode map, which makes GameinfoFiles.set fail and
         * makes GameinfoVariables.set skip the archive step and gameDirectory.
         */
        public String dir      = null; // himawari.dat の親ディレクトリパス
        public String boot     = null; // boot ファイル パス
        public String boot_enc = DEF_ARCHIVE_ENCODING; // boot ファイルのファイル名 エンコーディング
        /**
         * Null means the boot archive has no password; getGameinfoMap turns an empty value into
         * null. GameinfoFiles.set runs the value through HgeContents.ctop before handing it to
         * InfoZipManager.setPassword.
         */
        public String pass     = null; // boot ファイルの パスワード
        public String pass_enc = DEF_PASSWORD_ENCODING; // boot ファイルのパスワード エンコーディング

        public GameMap()
        {
        }

        // title で比較するコンパレータ
        static class TitleComparator implements Comparator<GameMap>
        {
            /**
             * Orders by title with null maps and null titles first. Two nulls compare equal, a
             * null comes before any title, and otherwise String.compareTo decides by UTF-16 code
             * units, so "B" sorts before "a" because uppercase letters have smaller codes.
             */
            @Override
            public int compare(GameMap lhs, GameMap rhs) 
            {
                String ltitle = (lhs != null) ? lhs.title : null;
                String rtitle = (rhs != null) ? rhs.title : null;
                return (ltitle == null) ? ((rtitle == null) ?  0 : -1) : ((rtitle == null) ?  1 : ltitle.compareTo(rtitle));
            }
        }
    };

    /***** 固有の変数 *****/
    private GameinfoFiles    gameinfoFiles;    // gameinfo ファイル展開
    /**
     * Both helpers hold no state of their own and are created once in initialize;
     * createGameinfoFiles and setGameinfoVariables each delegate to one of them.
     */
    private GameinfoVariables gameinfoVariables; // gameinfo 変数初期化

    /***** 固有の定数 *****/
    public static final String GAMEINFO_TXT     = "gameinfo.txt";     // ゲーム情報・ファイル
    /**
     * getGameinfoFileList searches for files with this name, and its parent folder becomes
     * GameMap.dir. For nanohadx it is also the archive that GameinfoFiles.set extracts, and
     * getGameinfoIconImage reads icons from it for every engine.
     */
    public static final String HIMAWARI_DAT     = "himawari.dat";     // ゲームアーカイブのランチャー・ファイル
    /**
     * property.txt, precaches.txt and flags.txt are opened from the application's assets, not from
     * a game archive; only property.txt has to exist, the other two are skipped when absent.
     */
    public static final String PROPERTY_TXT     = "property.txt";     // 変数初期値・ファイル
    public static final String PRECACHES_TXT    = "precaches.txt";    // 先読み指定・ファイル
    public static final String FLAGS_TXT        = "flags.txt";        // イベント・フラグ定義・ファイル
    /**
     * Used as the GameMap encoding defaults, as the fallback encodings for archives in
     * set_property_archive, and as the entry-name encoding when himawari.dat is opened by
     * getGameinfoMap and getGameinfoIconImage.
     */
    public final static String DEF_PASSWORD_ENCODING   = "MS932"; // デフォルト パスワードエンコーディング
    public final static String DEF_ARCHIVE_ENCODING    = "MS932"; // デフォルト アーカイブエンコーディング

    /***** クラス名 *****/
    private final static String CLASS_NAME = "HgeGameinfo";

    /***** 初期化 *****/
    private void initialize()
    {
        // メンバクラスを初期化
        gameinfoFiles    = new GameinfoFiles();
        gameinfoVariables = new GameinfoVariables();
    }

    /***** メンバ クラス *****/
    // ゲーム・ファイル 展開
    private static class GameinfoFiles
    {
        public GameinfoFiles()
        {
        }

        /**
         * Extracts a game's boot entries into the gameinfo work directory. Checks run first
         * (gameMap, engine, dir, temp folder cleanup, boot for non-nanohadx games), then the
         * archive is opened, the password and CRC checking are set, and entries are copied one by
         * one. Returns true only when every wanted entry was written and the thread was not
         * interrupted; any exception is printed and becomes false, and the finally block closes
         * the archive on every path.
         */
        public boolean set(final GameMap gameMap, final boolean checkInterrupt)
        {
            boolean result = false;

            // アーカイブ
            boolean openedArchive = false;
            // Created before the try block so that the finally block can close it on every path,
            // including the early throws.
            InfoZipManager ar_manager = new InfoZipManager();

            try
            {
                // gameMap チェック
                if(gameMap == null)
                {
                    // Problems are thrown instead of returned so that the single catch block below
                    // prints the cause and yields false.
                    throw new NullPointerException("gameMap == null");
                }
                String engine    = gameMap.engine;
                String dir       = gameMap.dir;
                String boot      = gameMap.boot;
                String boot_enc  = gameMap.boot_enc;
                String pass      = gameMap.pass;
                String pass_enc  = gameMap.pass_enc;

                // キーワードチェック
                if(engine == null)
                {
                    throw new RuntimeException("gameMap.engine == null");
                }
                if(dir == null)
                {
                    throw new RuntimeException("gameMap.dir == null");
                }

                // 一時フォルダを初期化
                if(!HgeStatic.disposeTempDirectory())
                {
                    // A failed cleanup of the temp folder aborts the whole extraction before any
                    // work directory is requested or any archive opened.
                    throw new RuntimeException("一時フォルダが初期化できませんでした。");
                }

                // gameinfo ワーク領域のパスを取得
                File gameinfoDir = HgeStatic.getGameinfoWorkDirectory(true);

                // 展開元の boot ファイル
                File ar_bootFile;
                String subFileKey;
                // subFileKey is the prefix an entry name must carry and subFileKeyLength selects
                // the mode: 0 copies every entry into boot/, a positive length copies only entries
                // that start with the prefix and keeps their path under boot/.
                int subFileKeyLength;

                // ゲームエンジン
                if(engine.equals(ENGINE_NANOHADX))
                {
                    // himawari.dat を指定
                    ar_bootFile = new File(dir, HIMAWARI_DAT);

                    // For nanohadx the whole himawari.dat is mirrored into boot/, e.g. an entry
                    // "img/a.png" is written to boot/img/a.png inside the work directory.
                    subFileKey = GAMEINFO_FILEKEY;

                    // 全エントリを boot/ 以下へ展開する形式
                    subFileKeyLength = 0;
                }
                // HGE Game
                else
                {
                    // boot が undefined
                    if(boot == null)
                    {
                        // Any engine other than nanohadx needs boot, the archive path relative to
                        // dir; getGameinfoMap already rejects an HGE100 gameinfo.txt whose boot is
                        // empty.
                        throw new RuntimeException("gameMap.boot == null");
                    }

                    // 指定の boot ファイルから抜粋
                    ar_bootFile = new File(dir, boot);

                    // boot/ 以下のエントリを抜粋
                    subFileKey = GAMEINFO_FILEKEY;

                    // boot/ が示す参照位置から抜粋する形式
                    subFileKeyLength = subFileKey.length();
                }

                // 標準では true を返す
                result = true;

                // ワーク領域を作成できない場合は false を返す
                if(result)
                {
                    // The work directory check comes after mode selection, so a missing engine,
                    // dir or boot still throws first; a null directory gives false without opening
                    // the archive.
                    if(gameinfoDir == null)
                    {
                        result = false;
                    }
                }

                // 指定パスを開く
                if(result)
                {
                    // boot_enc decides how entry names in the archive are decoded. For nanohadx it
                    // stays the MS932 default because getGameinfoMap reads no boot_enc line for
                    // that engine.
                    openedArchive = ar_manager.openFile(ar_bootFile, boot_enc);
                    if(!openedArchive)
                    {
                        result = false;
                    }
                }

                // パスワードを設定
                if(result)
                {
                    if(pass != null)
                    {
                        // Only a non-null pass triggers this step; a failed setPassword fails the
                        // extraction, while a null pass leaves the archive opened without a
                        // password.
                        if(!ar_manager.setPassword(HgeContents.ctop(pass), pass_enc))
                        {
                            result = false;
                        }
                    }
                }

                // エントリ チェックサムを識別
                if(result)
                {
                    // Turns on CRC checking of entries in InfoZipManager before any entry is read;
                    // a false return from the setter fails the extraction.
                    if(!ar_manager.setCheckCrc(true))
                    {
                        result = false;
                    }
                }

                // ZipEntry ごとに展開
                if(result)
                {
                    // 展開対象ファイルを gameinfo ワーク領域へ展開
                    Iterator<ZipEntry> itrEntry = ar_manager.getEntriesIterator();
                    // Interruption is checked before each entry; a break leaves the later entries
                    // unextracted, and the check after the loop then reports false.
                    while(itrEntry.hasNext())
                    {
                        if((checkInterrupt) && (Thread.currentThread().isInterrupted())) break;

                        ZipEntry zipEntry = itrEntry.next();
                        String uri = zipEntry.getName();

                        // 抽出指定元の文字列と抽出先の文字列を設定
                        String ar_fileKey = null;
                        boolean extractFlag = false;
                        // Mode 0 prefixes every name with boot/, so "xx/yyy" lands at boot/xx/yyy
                        // and no entry is skipped.
                        if(subFileKeyLength == 0) // xx/yyy → boot/xx/yyy
                        {
                            ar_fileKey = GAMEINFO_FILEKEY + uri;
                            extractFlag = true;
                        }
                        else // boot/xx/yyy → boot/xx/yyy
                        {
                            // Prefix mode: the name must be longer than the prefix and start with
                            // it, ignoring case. "BOOT/img/a.png" becomes boot/img/a.png, while
                            // "boot/" itself (same length) and "data/x" (other prefix) are
                            // skipped.
                            if(uri.length() > subFileKeyLength)
                            {
                                if(uri.substring(0, subFileKeyLength)
                                         .equalsIgnoreCase(subFileKey))
                                {
                                    ar_fileKey = GAMEINFO_FILEKEY
                                                       + uri.substring(subFileKeyLength);
                                    extractFlag = true;
                                }
                            }
                        }

                        // この ZipEntry は抽出対象
                        if(extractFlag)
                        {
                            // Directory entries are created as folders; mkdirs must report success
                            // or the whole extraction throws and returns false.
                            if(zipEntry.isDirectory())
                            {
                                // ファイル名で対応ディレクトリを作る
                                File outputDir = new File(gameinfoDir, ar_fileKey);
                                // isInsideDirectory compares canonical paths, so an entry name
                                // whose ../ segments resolve outside gameinfoDir stops the
                                // extraction instead of creating a folder elsewhere.
                                if(!isInsideDirectory(gameinfoDir, outputDir))
                                {
                                    throw new RuntimeException("GameinfoFile が展開できませんでした。");
                                }
                                if(!outputDir.mkdirs())
                                {
                                    throw new RuntimeException("GameinfoFile が展開できませんでした。");
                                }
                            }
                            else
                            {
                                // ファイル作成先の親フォルダを取得
                                File outputFile = new File(gameinfoDir, ar_fileKey);
                                // The same containment check applies to file entries before
                                // anything is written, e.g. "boot/../../x" resolves above
                                // gameinfoDir and throws.
                                if(!isInsideDirectory(gameinfoDir, outputFile))
                                {
                                    throw new RuntimeException("GameinfoFile が展開できませんでした。");
                                }
                                File outputDir = outputFile.getParentFile();
                                // Parent folders are created on demand because a zip archive need
                                // not list a directory entry before the files inside it.
                                if(!outputDir.exists()) // 親フォルダがなければ
                                {
                                    if(!outputDir.mkdirs())
                                    {
                                        throw new RuntimeException("GameinfoFile が展開できませんでした。");
                                    }
                                }

                                // ファイルへ展開
                                File extractedFile = ar_manager.getEntryFile(
                                                              uri
                                                            , outputFile
                                                            , HgeStatic.fileStreamBufferSize
                                                            , checkInterrupt
                                                            );
                                // getEntryFile returns null when extraction did not complete. If
                                // checkInterrupt is set and the thread was interrupted, the null
                                // is treated as a stop rather than an error, and the interrupt
                                // check at the top of the loop breaks out on the next pass.
                                if(extractedFile == null)
                                {
                                    if((!checkInterrupt)
                                    || (!Thread.currentThread().isInterrupted()))
                                    {
                                        throw new RuntimeException("GameinfoFile が展開できませんでした。");
                                    }
                                }
                            }
                        }
                    }

                    // 中断された時は false を返す
                    if((checkInterrupt) && (Thread.currentThread().isInterrupted()))
                    {
                        // Interruption seen after the loop, even after the last entry was written,
                        // reports false so a partly extracted boot folder is never reported as
                        // success.
                        result = false;
                    }
                }
            }
            catch(Exception ex)
            {
                result = false;
                // Every failure above, including the RuntimeExceptions and NullPointerException
                // thrown on purpose, ends here: the stack trace is printed and the method returns
                // false.
                ex.printStackTrace();
            }
            finally
            {
                // アーカイブを閉じる
                ar_manager.close();
            }

            return result;
        }

        // target が baseDir 以下を示すか否か
        private static boolean isInsideDirectory(File baseDir, File target) throws IOException
        {
            // Canonical paths resolve "." and ".." segments and symbolic links. The target must
            // equal the base or start with the base plus a separator, which keeps "/work/boot2"
            // from passing as inside "/work/boot". getCanonicalPath may throw IOException, and the
            // caller's catch then turns it into false.
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(basePrefix);
        }
    };

    // ゲーム情報 変数を初期化
    private static class GameinfoVariables
    {
        public GameinfoVariables()
        {
        }

        /**
         * Installs a game's settings into HgeStatic in a fixed order: engine-specific reader,
         * identity fields, archives (only when dir is set), basis drawing values, details,
         * precaches, event flags, then user preferences. Each step runs only while result is still
         * true, and an interrupt seen after a step turns result false so later steps are skipped.
         * Values already written by earlier steps are not rolled back. A null gameMap throws
         * inside the try and returns false.
         */
        public boolean set(final GameMap gameMap, final boolean checkInterrupt)
        {
            boolean result = true;
            try
            {
                // gameMap チェック
                String engine   = gameMap.engine;
                String title    = gameMap.title;
                String icon     = gameMap.icon;
                String dirString = gameMap.dir;
                // dir stays null for the internal-mode map; gameDirectory and the archive arrays
                // are then left as they were.
                File dir = null;
                if(engine == null)
                {
                    throw new RuntimeException("gameMap.engine == null");
                }
                if(dirString != null)
                {
                    dir = new File(dirString);
                }

                // ゲームエンジン固有の設定値を読み込む
                PropertyReader reader = new PropertyReader();

                // ゲームエンジン固有の設定値を取得
                if(result)
                {
                    // ゲームエンジン
                    if(engine.equals(ENGINE_NANOHADX))
                    {
                        // NANOHADX only assigns fixed values and returns true.
                        result = reader.NANOHADX();
                    }
                    else if(engine.equals(ENGINE_HGE100))
                    {
                        // HGE100 reads property.txt, precaches.txt and flags.txt with the
                        // HgeStatic.textStreamEncoding in effect now; a text_stream_encoding found
                        // in property.txt reaches HgeStatic only later in set_property_details.
                        result = reader.HGE100(gameMap);
                    }
                    else
                    {
                        // Any engine other than the two constants is refused; the exception is
                        // caught below and yields false.
                        throw new RuntimeException("サポート外の GameEngine です。");
                    }

                    // 中断検知
                    if((checkInterrupt) && (Thread.currentThread().isInterrupted()))
                    {
                        result = false;
                    }
                }

                // ゲーム本体を識別する変数をインストール
                if(result)
                {
                    // Identity fields are written before the remaining steps, so a failure in a
                    // later step still leaves them set to this game.
                    HgeStatic.gameEngine     = engine;
                    HgeStatic.gameTitle      = title;
                    HgeStatic.gameIcon       = icon;

                    // dir が無い場合は設定しない
                    if(dir != null)
                    {
                        // FileManager.getCanonicalFile may throw IOException, and the outer catch
                        // then returns false.
                        HgeStatic.gameDirectory
                                   = FileManager.getCanonicalFile(dir);
                    }
                }

                // archive 系変数は gameDirectory が必須
                if(result)
                {
                    // dir が無い場合は設定しない
                    if(dir != null)
                    {
                        // archive キー系変数をインストール
                        if(!set_property_archive(reader, dir))
                        {
                            // Archive resolution needs dir, so an internal-mode game never reaches
                            // this step.
                            result = false;
                        }

                        // 中断検知
                        if((checkInterrupt) && (Thread.currentThread().isInterrupted()))
                        {
                            result = false;
                        }
                    }
                }

                // 基本描画系変数をインストール
                if(result)
                {
                    // 基本描画系変数をインストール
                    if(!set_property_basis(reader, checkInterrupt))
                    {
                        // A missing mandatory image or reference key fails here and stops details,
                        // precaches, flags and preferences.
                        result = false;
                    }

                    // 中断検知
                    if((checkInterrupt) && (Thread.currentThread().isInterrupted()))
                    {
                        result = false;
                    }
                }

                // 補助系変数をインストール
                if(result)
                {
                    // 補助系変数をインストール
                    if(!set_property_details(reader))
                    {
                        // Details never fail on bad values, which are just ignored; false comes
                        // only from an exception.
                        result = false;
                    }

                    // 中断検知
                    if((checkInterrupt) && (Thread.currentThread().isInterrupted()))
                    {
                        result = false;
                    }
                }

                // 先読み指定をインストール
                if(result)
                {
                    // 先読み指定をインストール
                    if(!create_precacheContentsMap(reader))
                    {
                        // The shared precache map is replaced by the one the reader collected.
                        result = false;
                    }

                    // 中断検知
                    if((checkInterrupt) && (Thread.currentThread().isInterrupted()))
                    {
                        result = false;
                    }
                }

                // イベント・フラグ保持体を作成
                if(result)
                {
                    // イベント・フラグ保持体を作成
                    if(!create_eventSaveFlagsMap(reader))
                    {
                        // Flags are registered one by one through HgeStatic.addEventSaveFlag; a
                        // rejected flag fails the whole setup.
                        result = false;
                    }

                    // 中断検知
                    if((checkInterrupt) && (Thread.currentThread().isInterrupted()))
                    {
                        result = false;
                    }
                }

                // ユーザ設定ファイルを読み込む
                if(result)
                {
                    // プリファレンス・ファイルを読み込む
                    HgeStatic.loadUserPreferences();

                    // 中断検知
                    if((checkInterrupt) && (Thread.currentThread().isInterrupted()))
                    {
                        result = false;
                    }
                }
            }
            catch(Exception ex)
            {
                result = false;
                ex.printStackTrace();
            }

            return result;
        }

        // archive 系変数をインストール
        private boolean set_property_archive(PropertyReader reader, File dir)
        {
            // Builds four parallel arrays with one slot per declared archive, in declaration
            // order, resolving each file against dir and filling missing encodings with the MS932
            // defaults, while a missing password stays null. A slot whose file name is null or
            // empty stays null in all four arrays. The HgeStatic arrays are replaced only after
            // the loop, so an IOException from getCanonicalFile leaves the previous arrays
            // untouched. For nanohadx the single slot holds dir/nanohadx.dat with MS932 encodings
            // and its fixed password.
            boolean result = false;

            try
            {
                PropertyArchives archives = reader.archives;
                int archivesSize = archives.size();
                File[]   tmpFile           = new File[archivesSize];
                String[] tmpFileEnc        = new String[archivesSize];
                String[] tmpPassword       = new String[archivesSize];
                String[] tmpPasswordEnc    = new String[archivesSize];
                for(int index = 0; index < archivesSize; ++index)
                {
                    String tmp_file        = archives.get_file(index);
                    String tmp_file_enc    = archives.get_file_encoding(index);
                    String tmp_password    = archives.get_password(index);
                    String tmp_password_enc = archives.get_password_encoding(index);
                    if((tmp_file != null) && (tmp_file.length() != 0))
                    {
                        tmpFile[index]
                                    = FileManager.getCanonicalFile(new File(dir, tmp_file));
                        tmpFileEnc[index]
                                    = (tmp_file_enc    == null) ? DEF_ARCHIVE_ENCODING    : tmp_file_enc;
                        tmpPassword[index]
                                    = (tmp_password    == null) ? null                    : tmp_password;
                        tmpPasswordEnc[index]
                                    = (tmp_password_enc == null) ? DEF_PASSWORD_ENCODING   : tmp_password_enc;
                    }
                }

                // アーカイブ情報の配列を上書きする
                HgeStatic.gameArchiveFile
                                    = tmpFile;
                HgeStatic.gameArchiveFileEncoding
                                    = tmpFileEnc;
                HgeStatic.gameArchivePassword
                                    = tmpPassword;
                HgeStatic.gameArchivePasswordEncoding
                                    = tmpPasswordEnc;

                result = true;
            }
            catch(Exception ex)
            {
                result = false;
                ex.printStackTrace();
            }

            return result;
        }

        // 基本描画系変数をインストール
        private boolean set_property_basis(PropertyReader reader, boolean checkInterrupt)
        {
            // Validates and installs drawing settings. The reference key and five base images are
            // mandatory: a blank key, or an image that HgeContentsManager.existsGameinfo cannot
            // find, throws and returns false. Scopes, font, sizes, colors and button images are
            // optional; an absent or out-of-range value keeps whatever HgeStatic already holds. If
            // the font step returns false, none of the settings after it are applied and the
            // method returns false.
            boolean result = false;

            try
            {
                String    tmpString;
                float     tmpFloat;
                String    tmpStr;

                //////////////////////////////////
                // 基本系変数 (変数が無い場合は致命的問題)

                // 参照 ID
                tmpString = StringManager.trimSpaceTab(reader.game_reference_key);
                // The key is trimmed of spaces and tabs first, so a value made only of blanks
                // counts as missing.
                if((tmpString == null) || (tmpString.length() == 0))
                {
                    throw new RuntimeException("game_reference_key が指定されていません。");
                }
                HgeStatic.gameReferenceKey = tmpString;

                // 背景
                tmpString = FileManager.safetyRelativePath(reader.back_ground); // 相対パスを切り詰め
                // safetyRelativePath normalises the configured path before it is stored. The
                // HgeStatic field is assigned before the existence check, so after a failure it
                // still holds the path that was not found.
                HgeStatic.backgroundImage = tmpString;
                if(!HgeContentsManager.existsGameinfo(tmpString))
                {
                    throw new RuntimeException("backgroundImage が見つかりません。");
                }

                // タイトル画面の背景
                tmpString = FileManager.safetyRelativePath(reader.title_image_base); // 相対パスを切り詰め
                HgeStatic.titleImageBase = tmpString;
                if(!HgeContentsManager.existsGameinfo(tmpString))
                {
                    throw new RuntimeException("titleImageBase が見つかりません。");
                }

                // シナリオ画面の背景
                tmpString = FileManager.safetyRelativePath(reader.scenario_image_base); // 相対パスを切り詰め
                HgeStatic.scenarioImageBase = tmpString;
                if(!HgeContentsManager.existsGameinfo(tmpString))
                {
                    throw new RuntimeException("scenarioImageBase が見つかりません。");
                }

                // メッセージ ウインドウ (通常)
                tmpString = FileManager.safetyRelativePath(reader.message_image); // 相対パスを切り詰め
                HgeStatic.messageImage = tmpString;
                if(!HgeContentsManager.existsGameinfo(tmpString))
                {
                    throw new RuntimeException("messageImage が見つかりません。");
                }

                // メッセージ ウインドウ (ワイド)
                tmpString = FileManager.safetyRelativePath(reader.message_image_wide); // 相対パスを切り詰め
                HgeStatic.messageImageWide = tmpString;
                if(!HgeContentsManager.existsGameinfo(tmpString))
                {
                    throw new RuntimeException("messageImageWide が見つかりません。");
                }

                //////////////////////////////////
                // 基本系変数 (変数が無い場合は無視)

                // テキスト領域 (通常ウインドウ)
                tmpString = StringManager.trimSpaceTab(reader.message_image_scope);
                // ( と ) で囲まれているか
                if((tmpString != null)
                && (tmpString.startsWith("("))
                && (tmpString.endsWith(")")))
                {
                    // 括弧を切り捨て
                    tmpString = tmpString.substring(1, tmpString.length() - 1);

                    // Parses "( 0.97, 0.92 )": trimming and dropping the parentheses leaves "
                    // 0.97, 0.92 ", field 0 gives width 0.97 and field 1 gives height 0.92. A
                    // missing or unparsable field falls back to the -1 passed to parseFloat and
                    // then fails the range check.
                    float tmpWidth  = StringManager.parseFloat(StringManager.trimSpaceTab(
                                            StringManager.getCommaSepValue(tmpString, 0, false)), -1.0f);

                    float tmpHeight = StringManager.parseFloat(StringManager.trimSpaceTab(
                                            StringManager.getCommaSepValue(tmpString, 1, false)), -1.0f);

                    // Both fractions must lie in 0..1 inclusive; if either one is outside, neither
                    // is stored, so width and height change only together.
                    if((tmpWidth >= 0.0f) && (tmpWidth <= 1.0f)
                    && (tmpHeight >= 0.0f) && (tmpHeight <= 1.0f))
                    {
                        HgeStatic.messageTextScopeWidth  = tmpWidth;  // 横幅画面に対する割合
                        HgeStatic.messageTextScopeHeight = tmpHeight; // 縦幅画面に対する割合
                    }
                }

                // テキスト領域 (ワイドウインドウ)
                tmpString = StringManager.trimSpaceTab(reader.message_image_wide_scope);
                // ( と ) で囲まれているか
                if((tmpString != null)
                && (tmpString.startsWith("("))
                && (tmpString.endsWith(")")))
                {
                    // 括弧を切り捨て
                    tmpString = tmpString.substring(1, tmpString.length() - 1);

                    // Same format and range rule as the normal window; nanohadx supplies "( 0.95,
                    // 0.86 )".
                    float tmpWidth  = StringManager.parseFloat(StringManager.trimSpaceTab(
                                            StringManager.getCommaSepValue(tmpString, 0, false)), -1.0f);

                    float tmpHeight = StringManager.parseFloat(StringManager.trimSpaceTab(
                                            StringManager.getCommaSepValue(tmpString, 1, false)), -1.0f);

                    if((tmpWidth >= 0.0f) && (tmpWidth <= 1.0f)
                    && (tmpHeight >= 0.0f) && (tmpHeight <= 1.0f))
                    {
                        HgeStatic.messageTextWideScopeWidth  = tmpWidth;  // 横幅画面に対する割合
                        HgeStatic.messageTextWideScopeHeight = tmpHeight; // 縦幅画面に対する割合
                    }
                }

                // メッセージ ウインドウのフォント
                if(!set_property_basis_font(reader.message_text_font, checkInterrupt))
                {
                    // A failed font load skips every remaining basis value, and result stays
                    // false.
                    result = false;
                }
                else
                {
                    // フォント サイズ
                    tmpFloat = StringManager.parseFloat(reader.message_text_font_size, -1.0f);
                    // Font size must be strictly positive, e.g. nanohadx gives 15.0; line spacing
                    // and back text depth below also accept zero.
                    if(tmpFloat > 0.0f)
                    {
                        HgeStatic.messageTextFontSize = tmpFloat;
                    }

                    // 行間
                    tmpFloat = StringManager.parseFloat(reader.message_text_line_spacing, -1.0f);
                    if(tmpFloat >= 0.0f)
                    {
                        HgeStatic.messageTextLineSpacing = tmpFloat;
                    }

                    // 背面文字の深さ
                    tmpFloat = StringManager.parseFloat(reader.message_back_text_depth, -1.0f);
                    if(tmpFloat >= 0.0f)
                    {
                        HgeStatic.messageBackTextDepth = tmpFloat;
                    }

                    // 前面文字色
                    tmpString = StringManager.trimSpaceTab(reader.message_fore_text_color);
                    // ( と ) で囲まれているか
                    if((tmpString != null)
                    && (tmpString.startsWith("("))
                    && (tmpString.endsWith(")")))
                    {
                        // 括弧を切り捨て
                        tmpString = tmpString.substring(1, tmpString.length() - 1);
                        tmpStr       = StringManager.trimSpaceTab(StringManager.getCommaSepValue(tmpString, 0, false));
                        // Each channel is decimal or hexadecimal with a lowercase 0x prefix. For
                        // "( 0x99, 0x33, 0x55 )" the hex branch drops the two prefix characters
                        // and parses base 16, giving 153, 51 and 85. An unparsable field falls
                        // back to the -1 passed to parseInt.
                        int tmpRed   = (tmpStr != null && tmpStr.startsWith("0x"))
                                            ? StringManager.parseInt(tmpStr.substring(2), 16, -1)
                                            : StringManager.parseInt(tmpStr, -1);
                        
                        tmpStr       = StringManager.trimSpaceTab(StringManager.getCommaSepValue(tmpString, 1, false));
                        int tmpGreen = (tmpStr != null && tmpStr.startsWith("0x"))
                                            ? StringManager.parseInt(tmpStr.substring(2), 16, -1)
                                            : StringManager.parseInt(tmpStr, -1);
                        
                        tmpStr       = StringManager.trimSpaceTab(StringManager.getCommaSepValue(tmpString, 2, false));
                        int tmpBlue  = (tmpStr != null && tmpStr.startsWith("0x"))
                                            ? StringManager.parseInt(tmpStr.substring(2), 16, -1)
                                            : StringManager.parseInt(tmpStr, -1);

                        // Values outside 0..255 and the -1 fallback mark a channel invalid.
                        if(tmpRed   < 0 || tmpRed   > 255 ) tmpRed   = -1;
                        if(tmpGreen < 0 || tmpGreen > 255 ) tmpGreen = -1;
                        if(tmpBlue  < 0 || tmpBlue  > 255 ) tmpBlue  = -1;

                        // The color is stored only when all three channels are valid, so one bad
                        // channel leaves the previous color in place.
                        if((tmpRed >= 0) && (tmpGreen >= 0) && (tmpBlue >= 0))
                        {
                            // Color.rgb packs the channels into an opaque ARGB int, e.g. 255, 255,
                            // 255 becomes 0xFFFFFFFF.
                            HgeStatic.messageForeTextColor = Color.rgb(tmpRed, tmpGreen, tmpBlue);
                        }
                    }

                    // 背面文字色
                    tmpString = StringManager.trimSpaceTab(reader.message_back_text_color);
                    // ( と ) で囲まれているか
                    if((tmpString != null)
                    && (tmpString.startsWith("("))
                    && (tmpString.endsWith(")")))
                    {
                        // 括弧を切り捨て
                        tmpString = tmpString.substring(1, tmpString.length() - 1);
                        tmpStr       = StringManager.trimSpaceTab(StringManager.getCommaSepValue(tmpString, 0, false));
                        // Same channel rules as the fore color; nanohadx's "( 0x99, 0x33, 0x55 )"
                        // yields 153, 51 and 85.
                        int tmpRed   = (tmpStr != null && tmpStr.startsWith("0x"))
                                            ? StringManager.parseInt(tmpStr.substring(2), 16, -1)
                                            : StringManager.parseInt(tmpStr, -1);
                        
                        tmpStr       = StringManager.trimSpaceTab(StringManager.getCommaSepValue(tmpString, 1, false));
                        int tmpGreen = (tmpStr != null && tmpStr.startsWith("0x"))
                                            ? StringManager.parseInt(tmpStr.substring(2), 16, -1)
                                            : StringManager.parseInt(tmpStr, -1);
                        
                        tmpStr       = StringManager.trimSpaceTab(StringManager.getCommaSepValue(tmpString, 2, false));
                        int tmpBlue  = (tmpStr != null && tmpStr.startsWith("0x"))
                                            ? StringManager.parseInt(tmpStr.substring(2), 16, -1)
                                            : StringManager.parseInt(tmpStr, -1);

                        if(tmpRed   < 0 || tmpRed   > 255 ) tmpRed   = -1;
                        if(tmpGreen < 0 || tmpGreen > 255 ) tmpGreen = -1;
                        if(tmpBlue  < 0 || tmpBlue  > 255 ) tmpBlue  = -1;

                        if((tmpRed >= 0) && (tmpGreen >= 0) && (tmpBlue >= 0))
                        {
                            HgeStatic.messageBackTextColor = Color.rgb(tmpRed, tmpGreen, tmpBlue);
                        }
                    }

                    // btn_automode_off
                    tmpString = FileManager.safetyRelativePath(reader.btn_automode_off);
                    // Button images are optional: a path that existsGameinfo cannot find is
                    // ignored and the existing HgeStatic value stays.
                    if(HgeContentsManager.existsGameinfo(tmpString))
                    {
                        HgeStatic.btnAutoModeOffImage = tmpString;
                    }
        
                    // btn_automode_off_pressed
                    tmpString = FileManager.safetyRelativePath(reader.btn_automode_off_pressed);
                    if(HgeContentsManager.existsGameinfo(tmpString))
                    {
                        HgeStatic.btnAutoModeOffPressedImage = tmpString;
                    }
        
                    // btn_automode_on
                    tmpString = FileManager.safetyRelativePath(reader.btn_automode_on);
                    if(HgeContentsManager.existsGameinfo(tmpString))
                    {
                        HgeStatic.btnAutoModeOnImage = tmpString;
                    }
        
                    // btn_automode_on_pressed
                    tmpString = FileManager.safetyRelativePath(reader.btn_automode_on_pressed);
                    if(HgeContentsManager.existsGameinfo(tmpString))
                    {
                        HgeStatic.btnAutoModeOnPressedImage = tmpString;
                    }
        
                    // btn_msgrecent
                    tmpString = FileManager.safetyRelativePath(reader.btn_msgrecent);
                    if(HgeContentsManager.existsGameinfo(tmpString))
                    {
                        HgeStatic.btnMsgRecentImage = tmpString;
                    }
        
                    // btn_msgrecent_pressed
                    tmpString = FileManager.safetyRelativePath(reader.btn_msgrecent_pressed);
                    if(HgeContentsManager.existsGameinfo(tmpString))
                    {
                        HgeStatic.btnMsgRecentPressedImage = tmpString;
                    }

                    //////////////////////////////////
                    // 成功
                    result = true;
                }
            }
            catch(Exception ex)
            {
                result = false;
                ex.printStackTrace();
            }

            return result;
        }

        // メッセージ ウインドウ用 フォント
        private boolean set_property_basis_font(
                  String message_text_font
                , boolean checkInterrupt
                )
        {
            // Loads the message font. A null or blank name succeeds without change. A name that
            // HgeContentsManager.openGameinfo finds is loaded directly, through the AssetManager
            // for assets or from a file otherwise. Otherwise a .ttf name is looked up as a .zip of
            // the same base name, e.g. font/a.ttf becomes font/a.zip, and the matching .ttf entry
            // inside is extracted into the gameinfo work directory and loaded from there. Opened
            // managers are closed in the finally block.
            boolean result;

            //////////////////////////////////
            // フォントを設定
            if(message_text_font == null)
            {
                // キーが無い場合は無視
                result = true;
            }
            else
            {
                HgeContentsManager     content = null;
                AssetZipFileManager  assetZip = null;
                boolean                openedAssetZip = false;
                InfoZipManager         infoZip = null;
                boolean                openedInfoZip = false;

                try
                {
                    // パス
                    String contentName = FileManager.safetyRelativePath(message_text_font);
                    if(contentName != null)
                    {
                        // Trimmed after safetyRelativePath, so a name of only spaces is handled as
                        // no font.
                        contentName = contentName.trim();
                    }

                    // 該当無し
                    if((contentName == null)
                    || (contentName.length() == 0))
                    {
                        result = true;
                    }
                    else
                    {
                        result = true;

                        // フォントファイルを開く
                        if(result)
                        {
                            content = new HgeContentsManager();
                            if(content.openGameinfo(contentName))
                            {
                                // An ASSET type is loaded by asset name through the AssetManager;
                                // every other type is read from a real file via content.getFile().
                                if(content.getType() == HgeContentsManager.Type.ASSET) // アセット
                                {
                                    HgeStatic.messageTextFont = Typeface.createFromAsset(
                                                                       HgeStatic.context.getAssets()
                                                                     , content.getName()
                                                                     );
                                }
                                else
                                {
                                    HgeStatic.messageTextFont = Typeface.createFromFile(
                                                                       content.getFile()
                                                                     );
                                }
                            }
                            else
                            {
                                result = true;

                                // 変数初期化
                                File   tmpDir = null;
                                File   tmpFile = null;

                                // .ttf 以外は対象外
                                if(result)
                                {
                                    // Only names ending in .ttf, compared in the default locale's
                                    // lower case, get the zip lookup, so "FONT.TTF" qualifies as
                                    // well.
                                    if(!contentName.toLowerCase(Locale.getDefault()).endsWith(".ttf"))
                                    {
                                        result = false;
                                    }
                                }

                                // 同名の .zip を開く
                                if(result)
                                {
                                    // The lookup name swaps the last four characters: "font/a.ttf"
                                    // is cut to "font/a" and becomes "font/a.zip".
                                    boolean openedZip = content.openGameinfo(
                                                               contentName.substring(
                                                                     0
                                                                   , contentName.length() - (".ttf").length()
                                                                   ) + ".zip"
                                                             );
                                    if(openedZip)
                                    {
                                        if(content.getType() == HgeContentsManager.Type.ASSET) // アセット
                                        {
                                            assetZip  = new AssetZipFileManager();
                                            // Zips found in assets are read through
                                            // AssetZipFileManager, others through InfoZipManager
                                            // with UTF8 entry names; a failed open ends the font
                                            // step.
                                            openedAssetZip = assetZip.openFD(HgeStatic.context.getAssets(), content.getName());
                                            if(!openedAssetZip)
                                            {
                                                result = false;
                                            }
                                        }
                                        else
                                        {
                                            infoZip  = new InfoZipManager();
                                            openedInfoZip = infoZip.openFile(content.getFile(), "UTF8");
                                            if(!openedInfoZip)
                                            {
                                                result = false;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        result = false;
                                    }
                                }

                                // ゲームインフォ作業領域 を得る
                                if(result)
                                {
                                    // The font is extracted into the gameinfo work directory,
                                    // created on request by the true argument.
                                    tmpDir = HgeStatic.getGameinfoWorkDirectory(true);
                                    if(tmpDir == null)
                                    {
                                        result = false;
                                    }
                                }

                                // .zip のパスから展開先の .ttf ファイルを決める
                                if(result)
                                {
                                    // The output path mirrors the zip's content name with .zip
                                    // replaced by .ttf, e.g. font/a.zip gives <work>/font/a.ttf.
                                    // The entry asked of the zip below is only the last part,
                                    // a.ttf.
                                    String contentNameFile = content.getName();
                                    tmpFile = new File(
                                                            tmpDir
                                                          , contentNameFile
                                                          .substring(
                                                                  0
                                                                , contentNameFile.length() - (".zip").length()
                                                                ) + ".ttf"
                                                            );
                                    File tmpDirFile = tmpFile.getParentFile();
                                    if(!tmpDirFile.exists())
                                    {
                                        if(!tmpDirFile.mkdirs())
                                        {
                                            result = false;
                                        }
                                    }
                                }

                                // 一時ワークへ展開
                                if(result)
                                {
                                    // 出力先が既にある場合はエラーとして扱う
                                    if(tmpFile.exists())
                                    {
                                        // An existing output file stops the load with
                                        // InternalError, which is an Error and so passes the
                                        // catch(Exception) blocks of this class's methods; the
                                        // finally block still closes the managers.
                                        throw new InternalError("outputFile exists");
                                    }

                                    // フォントファイルを抽出
                                    File extractedFile;
                                    if(assetZip != null)
                                    {
                                        // 512 * 1024 is passed where GameinfoFiles passes
                                        // fileStreamBufferSize, and checkInterrupt lets the copy
                                        // stop early, in which case null comes back.
                                        extractedFile = assetZip.getEntryFile(
                                                                  tmpFile.getName()
                                                                , tmpFile
                                                                , 512 * 1024
                                                                , checkInterrupt
                                                                );
                                    }
                                    else
                                    {
                                        extractedFile = infoZip.getEntryFile(
                                                                  tmpFile.getName()
                                                                , tmpFile
                                                                , 512 * 1024
                                                                , checkInterrupt
                                                                );
                                    }

                                    // 展開失敗なら
                                    if(extractedFile == null)
                                    {
                                        // 一時ファイルを削除
                                        if(tmpFile.exists())
                                        {
                                            // A failed or interrupted extraction may leave a
                                            // partial file; it is deleted so the exists check
                                            // above does not stop the next attempt, and the font
                                            // stays as it was.
                                            if(!tmpFile.delete())
                                            {
                                                throw new InternalError("Disk I/O Error");
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // フォント本体を設定
                                        HgeStatic.messageTextFont = Typeface.createFromFile(extractedFile);
                                    }
                                }
                            }
                        }

                        // キャンセルされてたら false を返す
                        result = !((checkInterrupt) && (Thread.currentThread().isInterrupted()));

                    }
                }
                catch(Exception ex)
                {
                    result = false;
                    ex.printStackTrace();
                }
                finally
                {
                    // 開いたファイルを閉じる
                    if(infoZip != null)
                    {
                        // Each manager is closed only if it was created; content is closed last
                        // because the zip managers were opened from its result.
                        infoZip.close();
                    }
                    if(assetZip != null)
                    {
                        assetZip.close();
                    }
                    if(content != null)
                    {
                        content.close();
                    }
                }
            }

            return result;
        }

        // 補助系変数をインストール
        private boolean set_property_details(PropertyReader reader)
        {
            // Copies optional tuning values. Each string is parsed with a -1 fallback and stored
            // only when it passes its own range check; otherwise HgeStatic keeps its current
            // value. Times accept zero except the media fade count time, which must be positive,
            // and volumes and alphas must lie in 0..1.
            boolean result = false;

            try
            {
                String tmpString;
                int    tmpInt;
                long   tmpLong;
                float  tmpFloat;

                //////////////////////////////////
                // 補助系変数 (変数が無い場合は無視)

                // テキストストリーム エンコーディング
                tmpString = reader.text_stream_encoding;
                // An empty encoding name is ignored; the name is not checked against the charsets
                // the platform supports here.
                if((tmpString != null) && (tmpString.length() != 0))
                {
                    HgeStatic.textStreamEncoding = tmpString;
                }

                // ファイルストリーム バッファサイズ
                tmpInt = StringManager.parseInt(reader.file_stream_buffer_size, -1);
                // 512 バイト刻みに切り捨て
                tmpInt = ((int)((float)tmpInt / 512.0f)) * 512;
                // Rounds down to a multiple of 512 through float division: 8192 stays 8192, 1000
                // becomes 512, 300 becomes 0, and the -1 fallback also becomes 0. Zero is
                // rejected, so the old size stays.
                if(tmpInt > 0) { HgeStatic.fileStreamBufferSize = tmpInt; }

                // ファイルデコード バッファサイズ
                tmpInt = StringManager.parseInt(reader.file_decode_buffer_size, -1);
                // 512 バイト刻みに切り捨て
                tmpInt = ((int)((float)tmpInt / 512.0f)) * 512;
                // Same rounding as the stream buffer; nanohadx's 16384 is already a multiple of
                // 512 and passes unchanged.
                if(tmpInt > 0) { HgeStatic.fileDecodeBufferSize = tmpInt; }

                // デフォルトのフェード イン アウト時間
                tmpLong = StringManager.parseLong(reader.default_fade_in_out_time, -1L);
                // Zero is accepted for fade times; only the -1 parse fallback and negative values
                // are rejected.
                if(tmpLong >= 0) { HgeStatic.defaultFadeInOutTime = tmpLong; }

                // 画像変更でのフェード イン アウト時間
                tmpLong = StringManager.parseLong(reader.image_change_fade_in_out_time, -1L);
                if(tmpLong >= 0) { HgeStatic.imageChangeFadeInOutTime = tmpLong; }

                // サウンド フェード処理の最低音量
                tmpFloat = StringManager.parseFloat(reader.media_fade_in_out_min_volume, -1.0f);
                // Volume is a fraction from 0 to 1 inclusive; nanohadx gives 0.02.
                if((tmpFloat >= 0) && (tmpFloat <= 1.0f))
                {
                    HgeStatic.mediaFadeInOutMinVolume = tmpFloat;
                }

                // サウンド フェード処理のカウント時間
                tmpLong = StringManager.parseLong(reader.media_fade_in_out_count_time, -1L);
                // Must be strictly positive, unlike the fade times above; nanohadx gives 33.
                if(tmpLong > 0) { HgeStatic.mediaFadeInOutCountTime = tmpLong; }

                // サウンド BGM の再生音量
                tmpFloat = StringManager.parseFloat(reader.bgm_default_volume, -1.0f);
                // BGM and voice volumes use the same 0..1 range; nanohadx sets both to 1.00.
                if((tmpFloat >= 0) && (tmpFloat <= 1.0f))
                {
                    HgeStatic.eventBgmDefaultVolume = tmpFloat;
                }

                // サウンド ボイスの再生音量
                tmpFloat = StringManager.parseFloat(reader.voice_default_volume, -1.0f);
                if((tmpFloat >= 0) && (tmpFloat <= 1.0f))
                {
                    HgeStatic.eventVoiceDefaultVolume = tmpFloat;
                }

                // サウンド BGM 停止時のフェードアウト時間
                tmpLong = StringManager.parseLong(reader.bgm_stop_fade_out_time, -1L);
                if(tmpLong >= 0) { HgeStatic.eventBgmStopFadeOutTime = tmpLong; }

                // シナリオを開くときのフェードイン時間
                tmpLong = StringManager.parseLong(reader.scenario_open_fade_in_time, -1L);
                if(tmpLong >= 0) { HgeStatic.scenarioOpenFadeInTime = tmpLong; }

                // シナリオを閉じるときのフェードアウト時間
                tmpLong = StringManager.parseLong(reader.scenario_close_fade_out_time, -1L);
                if(tmpLong >= 0) { HgeStatic.scenarioCloseFadeOutTime = tmpLong; }

                // メイン画像の背景パネルの不透明度
                tmpFloat = StringManager.parseFloat(reader.main_image_background_alpha, -1.0f);
                // Alpha values are fractions from 0 to 1; nanohadx gives 0.90 here and 0.55 for
                // the overlay below.
                if((tmpFloat >= 0) && (tmpFloat <= 1.0f))
                {
                    HgeStatic.mainImageBackgroundAlpha = tmpFloat;
                }

                // メッセージ ウィンドウの オーバーレイ表示時の不透明度
                tmpFloat = StringManager.parseFloat(reader.message_image_overlay_alpha, -1.0f);
                if((tmpFloat >= 0) && (tmpFloat <= 1.0f))
                {
                    HgeStatic.messageImageOverlayAlpha = tmpFloat;
                }

                // テキスト出力時のフェードイン アウト時間
                tmpLong = StringManager.parseLong(reader.message_text_fade_in_out_time, -1L);
                if(tmpLong >= 0) { HgeStatic.messageTextFadeInOutTime = tmpLong; }

                // テキスト出力時の AUTO モードの基本表示時間
                tmpLong = StringManager.parseLong(reader.message_text_auto_mode_base_time, -1L);
                // Base and per-character auto mode times accept zero; nanohadx gives 1850 and 70.
                if(tmpLong >= 0) { HgeStatic.messageTextAutoModeBaseTime = tmpLong; }

                // テキスト出力時の AUTO モードの文字単位加算時間
                tmpLong = StringManager.parseLong(reader.message_text_auto_mode_char_time, -1L);
                if(tmpLong >= 0) { HgeStatic.messageTextAutoModeCharTime = tmpLong; }

                result = true;
            }
            catch(Exception ex)
            {
                result = false;
                ex.printStackTrace();
            }

            return result;
        }

        // precacheContentsMap を作成
        private boolean create_precacheContentsMap(PropertyReader reader)
        {
            // Replaces the contents of the shared HgeStatic.precacheContentsMap with the reader's
            // map. Clearing first drops the entries of a previously loaded game; the map object
            // itself is kept and filled in place.
            boolean result = false;

            try
            {
                Map<String, String> precaches = reader.precaches;
                Map<String, String> precacheContentsMap = HgeStatic.precacheContentsMap;

                // キャッシュをクリア
                precacheContentsMap.clear();

                // 先読み指定を代入
                precacheContentsMap.putAll(precaches);

                result = true;
            }
            catch(Exception ex)
            {
                result = false;
                ex.printStackTrace();
            }

            return result;
        }

        // eventSaveFlagsMap を作成
        private boolean create_eventSaveFlagsMap(PropertyReader reader)
        {
            // Clears the shared event flag map, then registers each flag through
            // HgeStatic.addEventSaveFlag in file order. The first rejected flag stops registration
            // and returns false, leaving the flags before it registered; an empty list leaves the
            // map empty and returns true.
            boolean result = false;

            try
            {
                ArrayList<String> flags = reader.flags;
                Map<String, Boolean> eventSaveFlagsMap = HgeStatic.eventSaveFlagsMap;

                // キャッシュをクリア
                eventSaveFlagsMap.clear();

                // フラグを登録
                result = true;
                int flags_size = flags.size();
                for(int index = 0; index < flags_size; ++index)
                {
                    if(!HgeStatic.addEventSaveFlag(flags.get(index)))
                    {
                        result = false;
                        break;
                    }
                }
            }
            catch(Exception ex)
            {
                result = false;
                ex.printStackTrace();
            }

            return result;
        }
    }

    /***** 取得 *****/
    // 外部ストレージから himawari.dat の一覧を取得
    public ArrayList<File> getGameinfoFileList(final boolean checkInterrupt)
    {
        // Scans every environment variable whose upper-cased name contains both EXTERNAL and
        // STORAGE, treats its value as a folder, and collects the canonical himawari.dat files
        // that FileManager.filesSearch finds there. Duplicates, such as two variables naming the
        // same storage, are dropped by comparing canonical File objects. An error on one variable
        // is printed and the scan goes on; interruption stops it and returns what was found so
        // far.
        ArrayList<File> entries = new ArrayList<File>();

        String envName_upper;
        String envName_check1 = "EXTERNAL";
        String envName_check2 = "STORAGE";

        File targetDir;
        List<File> nestFiles;

        // Folder names passed to filesSearch as its exclusion list; they are the standard Android
        // media folders of external storage.
        String[] excludeDirNames = {
              "Music"
            , "Podcasts"
            , "Ringtones"
            , "Alarms"
            , "Notifications"
            , "Pictures"
            , "Movies"
            , "DCIM"
            , "LOST.DIR"
            };

        // 外部ストレージを示す環境変数から検索
        Iterator<Map.Entry<String,String>> iterator = System.getenv().entrySet().iterator();
        while(iterator.hasNext())
        {
            // Interruption is checked per variable, and checkInterrupt is also passed on to
            // filesSearch for the folder walk itself.
            if((checkInterrupt) && (Thread.currentThread().isInterrupted()))
            {
                break;
            }

            Map.Entry<String, String> entry = iterator.next();
            // Default-locale upper case makes the match case-insensitive, so a variable such as
            // EXTERNAL_STORAGE matches and so would a lowercase spelling.
            envName_upper = entry.getKey().toUpperCase(Locale.getDefault()); // 大文字変換

            if((envName_upper.indexOf(envName_check1) != -1)
            && (envName_upper.indexOf(envName_check2) != -1))
            {
                try
                {
                    targetDir = new File(entry.getValue());
                    // Missing, unreadable, hidden and non-folder values are skipped without an
                    // error.
                    if(targetDir.exists()
                    && targetDir.canRead()
                    && targetDir.isDirectory()
                    && !targetDir.isHidden())
                    {
                        // himawari.dat を検索
                        nestFiles = FileManager.filesSearch(
                                              targetDir
                                            , HIMAWARI_DAT
                                            , false
                                            , false
                                            , false
                                            , excludeDirNames
                                            , -1
                                            , checkInterrupt
                                            );

                        // 既に追加済みのファイルは除外
                        Iterator<File> itrFiles = nestFiles.iterator();
                        while(itrFiles.hasNext())
                        {
                            try
                            {
                                // Canonical files make two paths to the same file compare equal in
                                // entries.contains; a file whose canonical form cannot be read is
                                // printed and skipped.
                                File himawariDat = FileManager.getCanonicalFile(itrFiles.next());

                                if(!entries.contains(himawariDat)) // 未登録
                                {
                                    entries.add(himawariDat);
                                }
                            }
                            catch(IOException ioe)
                            {
                                ioe.printStackTrace();
                            }
                        }
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        return entries;
    }

    /***** 一覧 *****/
    // 内部モード用の GameMap を取得
    public GameMap getGameinfoMapForInternalMode()
    {
        // Builds the map for a game bundled in the app: HGE100 with the app name as title and no
        // dir, icon, boot or password. With dir null, createGameinfoFiles returns false, while
        // setGameinfoVariables skips the archive step and gameDirectory and reads its settings
        // from assets.
        GameMap gameMap = new GameMap();

        gameMap.engine   = ENGINE_HGE100;
        gameMap.title    = HgeStatic.context.getString(R.string.app_name);

        return gameMap;
    }

    // himawari.dat 内の gameinfo.txt から GameMap を取得
    public GameMap getGameinfoMap(File himawariDat)
    {
        // Reads gameinfo.txt from inside himawari.dat and returns a GameMap, or null when the file
        // is missing, unreadable, cannot be opened as an archive, lacks gameinfo.txt, or names an
        // unknown engine. The first line selects the engine: nanohadx gets a fixed title, icon and
        // password, while HGE100 reads title, icon, boot, boot_enc, pass and pass_enc from later
        // header lines and ignores every other line. The archive and streams are closed in finally
        // on every path.
        GameMap gameMap = null;

        InfoZipManager ar_manager  = new InfoZipManager();
        ByteArrayOutputStream file_bos   = null;
        ByteArrayInputStream file_bis   = null;
        TextStreamReader textReader = new TextStreamReader();

        String engine   = null;
        String title    = null;
        String icon     = null;
        String boot     = null;
        String boot_enc = null;
        String pass     = null;
        String pass_enc = null;

        try
        {
            do
            {
                // ローカル変数
                boolean loaded;
                String    rowString;
                String    rowHeader;

                // 範囲チェック
                if(himawariDat == null)
                {
                    throw new NullPointerException("himawariDat == null");
                }
                if(!himawariDat.exists() || !himawariDat.isFile())
                {
                    throw new RuntimeException("himawariDat が見つからないか、またはファイルではありません。");
                }
                if(!himawariDat.canRead())
                {
                    throw new RuntimeException("himawariDat へのアクセス権限がありません。");
                }

                // HIMAWARI_DAT ファイルを開く
                loaded = true;

                // archive を開く
                if(loaded)
                {
                    // Entry names in himawari.dat are decoded with the MS932 default; a boot_enc
                    // from gameinfo.txt applies only to the boot archive that GameinfoFiles.set
                    // opens later.
                    loaded = ar_manager.openFile(himawariDat, DEF_ARCHIVE_ENCODING);
                }

                // エントリ チェックサムを識別
                if(loaded)
                {
                    loaded = ar_manager.setCheckCrc(true);
                }

                // gameinfo.txt を展開
                if(loaded)
                {
                    // ファイルストリームを開く
                    file_bos = ar_manager.getEntryByteArrayOutputStream(
                                       GAMEINFO_TXT
                                     , HgeStatic.fileDecodeBufferSize
                                     , false
                                     );
                    // gameinfo.txt is decompressed whole into memory; a null stream means the
                    // entry is missing or could not be read, and the map is not built.
                    loaded = (file_bos != null); // 展開できたか否かを検知
                }

                // 展開したファイルを取得
                if(loaded)
                {
                    file_bis = new ByteArrayInputStream(file_bos.toByteArray());
                    // Text is decoded with the current HgeStatic.textStreamEncoding, which is the
                    // value left by the last game set up, or the default when none was.
                    loaded = textReader.openInputStream(
                                       file_bis
                                     , HgeStatic.textStreamEncoding
                                     , HgeStatic.fileStreamBufferSize
                                     );
                }

                // ゲーム情報マッピング準備
                if(loaded)
                {
                    // ファイルから文字列として取り込む
                    rowString = textReader.readLine();

                    // An empty gameinfo.txt leaves engine null, so no map is built.
                    if(rowString != null)
                    {
                        // ゲーム エンジン名の取得 (最初の行)
                        rowHeader = rowString;

                        // nanohadx の処理
                        if(rowHeader.equals(StringManager.addDoubleQuote(ENGINE_NANOHADX, false)))
                        {
                            // The first line must equal the engine name as formatted by
                            // StringManager.addDoubleQuote, compared case-sensitively. nanohadx
                            // ignores the rest of the file and leaves boot null, which the check
                            // after finally accepts.
                            engine     = ENGINE_NANOHADX;
                            title      = "なのはDX";
                            icon       = "drawable/ndx_icon.png";
                            pass       = "638491ec783b7285b874c81820dd63ed19a8789d82c4d40";
                            pass_enc   = "MS932";
                        }
                        // HGE の処理 自由設定可能な gameinfo.txt を処理
                        else if(rowHeader.equals(StringManager.addDoubleQuote(ENGINE_HGE100, false)))
                        {
                            engine = ENGINE_HGE100;
                            // boot starts empty so that an HGE100 gameinfo.txt with no boot line
                            // is rejected by the check after the finally block.
                            boot = "";

                            // 残りの行を読み込む
                            while((rowString = textReader.readLine()) != null)
                            {
                                // スクリプトヘッダ を取得 他の行は無視
                                rowHeader = HgeStatic.getRowScriptHeader(rowString);

                                // Lines for which HgeStatic.getRowScriptHeader returns null are
                                // ignored, and a repeated header keeps its last value.
                                if(rowHeader != null)
                                {
                                    // ゲームタイトル
                                    if(rowHeader.equals("title"))
                                    {
                                        title    = HgeStatic.getRowScriptData(rowString);
                                    }
                                    // アイコン
                                    else if(rowHeader.equals("icon"))
                                    {
                                        icon     = HgeStatic.getRowScriptData(rowString);
                                    }
                                    else if(rowHeader.equals("boot"))
                                    {
                                        boot     = HgeStatic.getRowScriptData(rowString);
                                    }
                                    else if(rowHeader.equals("boot_enc"))
                                    {
                                        boot_enc = HgeStatic.getRowScriptData(rowString);
                                    }
                                    else if(rowHeader.equals("pass"))
                                    {
                                        pass     = HgeStatic.getRowScriptData(rowString);
                                    }
                                    else if(rowHeader.equals("pass_enc"))
                                    {
                                        pass_enc = HgeStatic.getRowScriptData(rowString);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            while(false);
        }
        catch(Exception ex)
        {
            // Clearing engine makes every failure, including a missing or unreadable file, end
            // with a null result.
            engine = null;
            ex.printStackTrace();
        }
        finally
        {
            // Streams are closed innermost first: the line reader, the input copy, the output
            // buffer, then the archive.
            textReader.close();
            if(file_bis != null)
            {
                try { file_bis.close(); }
                catch(IOException ex) { ex.printStackTrace(); }
            }
            if(file_bos != null)
            {
                try { file_bos.close(); }
                catch(IOException ex) { ex.printStackTrace(); }
            }
            ar_manager.close();
        }

        // ゲームエンジンが定義され、boot が空でない場合は生成
        if((engine != null)
        && (engine.length() != 0)
        && !((boot != null) && (boot.length() == 0)))
        {
            // ゲーム名が無ければ親ディレクトリ名を代入
            if((title == null) || (title.length() == 0))
            {
                // Reached only for a known engine whose boot is null (nanohadx) or non-empty. A
                // missing title falls back to the folder name, e.g. /sdcard/games/foo/himawari.dat
                // gets the title foo.
                title = himawariDat.getParentFile().getName();
            }

            // 空のパスワードは指定無しとする
            if((pass != null) && (pass.length() == 0))
            {
                // An empty pass becomes null, so GameinfoFiles.set skips setPassword.
                pass = null;
            }

            // ヒットする変数群を代入し、処理終了
            gameMap        = new GameMap();
            gameMap.engine   = engine;
            gameMap.title    = title;
            gameMap.icon    = icon;
            gameMap.boot    = boot;
            gameMap.pass    = pass;

            // GameMap にデフォルト値が設定されているので指定がある場合のみ上書き
            if((boot_enc != null) && (boot_enc.length() != 0))
            {
                // Encodings are replaced only by non-empty values; otherwise the MS932 defaults
                // from the GameMap stay.
                gameMap.boot_enc = boot_enc;
            }
            if((pass_enc != null) && (pass_enc.length() != 0))
            {
                gameMap.pass_enc = pass_enc;
            }

            // ゲーム データが格納されたディレクトリを取得
            try
            {
                // dir holds the canonical folder path; an IOException drops the whole map and
                // returns null.
                gameMap.dir
                        = FileManager.getCanonicalPath(himawariDat.getParentFile());
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                gameMap = null;
            }
        }

        return gameMap;
    }

    // ゲーム一覧に表示するアイコン画像を取得
    public Bitmap getGameinfoIconImage(final GameMap gameMap, final int squareSizePx)
    {
        // Returns the game's icon as a squareSizePx by squareSizePx bitmap, or null when no icon
        // is set, the archive or entry cannot be read, the entry is a folder, its size is negative
        // or above 512 KiB, or decoding runs out of memory. The icon is read from himawari.dat in
        // gameMap.dir with the MS932 default for every engine. The do/while(false) block lets
        // break end early with a null result while finally still closes the streams and archive.
        Bitmap result = null;
        InfoZipManager ar_manager  = new InfoZipManager();
        ByteArrayOutputStream file_bos = null;
        ByteArrayInputStream file_bis = null;

        try
        {
            do
            {
                // 範囲チェック
                if(gameMap == null)
                {
                    throw new NullPointerException("gameMap == null");
                }

                // ロケーション を取得
                String dir  = gameMap.dir;
                String icon = gameMap.icon;

                // A missing dir throws and ends in the catch with a null result; a missing icon
                // just breaks out with null.
                if(dir == null)
                {
                    throw new RuntimeException("gameMap.dir == null");
                }
                if(icon == null)
                {
                    // アイコン指定無し
                    break;
                }

                // ゲームファイルを確認
                File gameFile = new File(dir, HIMAWARI_DAT);
                if(!gameFile.exists() || !gameFile.isFile())
                {
                    throw new RuntimeException("himawariDat が見つからないか、またはファイルではありません。");
                }
                if(!gameFile.canRead())
                {
                    throw new RuntimeException("himawariDat へのアクセス権限がありません。");
                }

                // ゲームファイルを開く
                boolean loaded = true;

                // アーカイブを開く
                if(loaded)
                {
                    loaded = ar_manager.openFile(gameFile, DEF_ARCHIVE_ENCODING);
                }

                // エントリ チェックサムを識別
                if(loaded)
                {
                    loaded = ar_manager.setCheckCrc(true);
                }

                // サイズをチェック
                if(loaded)
                {
                    // エントリを取得
                    ZipEntry entry = ar_manager.getEntry(icon);

                    if(entry == null) // 取得失敗
                    {
                        // 無処理
                        loaded = false;
                    }
                    else if(entry.isDirectory()) // ディレクトリ
                    {
                        // 無処理
                        loaded = false;
                    }
                    else
                    {
                        // サイズを取得
                        long size = entry.getSize();
                        // The size limit is 512 * 1024 = 524288 bytes; a negative size is also
                        // refused before any data is decompressed.
                        if((size < 0)
                        || (size > 512 * 1024)) // 0.5MB
                        {
                            // 無処理
                            loaded = false;
                        }
                    }
                }

                // アイコン画像を取り出して正方形に変換
                if(loaded)
                {
                    Bitmap bitmap_temp = null;
                    try
                    {
                        // ファイルストリームを開く
                        file_bos = ar_manager.getEntryByteArrayOutputStream(
                                           icon
                                         , HgeStatic.fileDecodeBufferSize
                                         , false
                                         );

                        // A null stream leaves result null; break exits the do/while and finally
                        // still runs.
                        if(file_bos == null) { break; }

                        file_bis = new ByteArrayInputStream(file_bos.toByteArray());
                        BitmapCreater.BitmapDecoder decoder = new BitmapCreater.BitmapDecoder();
                        // setOptions reads from the stream before decoding, so reset() returns the
                        // ByteArrayInputStream to its start, its default mark, before createBitmap
                        // reads it again; setSampleSize is given the target square for both sides.
                        decoder.setOptions(file_bis);
                        decoder.setSampleSize(squareSizePx, squareSizePx); // 生成イメージを指定

                        // オプション取得後に InputStream を先頭へ戻す
                        file_bis.reset();
                        bitmap_temp = decoder.createBitmap(file_bis);

                        // 画像を正方形に再生成
                        result = BitmapCreater.createScaled(
                                          bitmap_temp
                                        , squareSizePx
                                        , squareSizePx
                                        , Bitmap.Config.ARGB_8888
                                        , true
                                        , false
                                        );
                        // The decoded intermediate is recycled once createScaled has produced the
                        // square result.
                        bitmap_temp.recycle();
                    }
                    catch(OutOfMemoryError oom)
                    {
                        // OutOfMemoryError is logged, the intermediate is freed, and it is
                        // rethrown as a RuntimeException so the outer catch releases any result
                        // and returns null.
                        Log.e(CLASS_NAME, "メモリが足りません。");
                        if(bitmap_temp != null) { bitmap_temp.recycle(); }
                        throw new RuntimeException(oom.getMessage());
                    }
                }
            }
            while(false);
        }
        catch(Exception ex)
        {
            // Any exception releases a bitmap already made, so a caller never gets a partly built
            // icon.
            if(result != null) { result.recycle(); } // 生成済みの画像を解放
            result = null;
        }
        finally
        {
            // ストリームを閉じる
            if(file_bis != null)
            {
                // Close errors on the in-memory streams are ignored here, and the archive is
                // closed last.
                try { file_bis.close(); } catch(IOException ioe) { }
            }
            if(file_bos != null)
            {
                try { file_bos.close(); } catch(IOException ioe) { }
            }
            ar_manager.close();
        }

        return result;
    }

    /***** 展開 *****/
    // gameinfo ファイルをワーク領域に展開
    public boolean createGameinfoFiles(GameMap gameMap, boolean checkInterrupt)
    {
        // Extracts the boot entries of gameMap's archive; see GameinfoFiles.set for the modes and
        // failure cases.
        return gameinfoFiles.set(gameMap, checkInterrupt);
    }

    // ゲーム情報 変数を設定
    public boolean setGameinfoVariables(GameMap gameMap, boolean checkInterrupt)
    {
        // Installs gameMap's settings into HgeStatic; see GameinfoVariables.set for the order of
        // steps.
        return gameinfoVariables.set(gameMap, checkInterrupt);
    }

    /***** 構築 *****/
    public HgeGameinfo()
    {
        // 初期化
        initialize();
    }

    // GameMap のリストを文字列のリストに変換 (1 件につき 8 要素)
    public static ArrayList<String> convertGameMapList(ArrayList<GameMap> gameMapList)
    {
        // Flattens each GameMap into eight strings in the fixed order engine, title, icon, dir,
        // boot, boot_enc, pass, pass_enc, so two games give a list of 16 and null fields stay as
        // null entries. A null list gives null, and a null element throws NullPointerException.
        ArrayList<String> result;
        if(gameMapList == null)
        {
            result = null;
        }
        else
        {
            result = new ArrayList<String>();
            int cnt = gameMapList.size();
            for(int index = 0; index < cnt; ++index)
            {
                GameMap gameMap = gameMapList.get(index);
                result.add(gameMap.engine);
                result.add(gameMap.title);
                result.add(gameMap.icon);
                result.add(gameMap.dir);
                result.add(gameMap.boot);
                result.add(gameMap.boot_enc);
                result.add(gameMap.pass);
                result.add(gameMap.pass_enc);
            }
        }
        return result;
    }

    // 文字列のリストを GameMap のリストに変換
    public static ArrayList<GameMap> convertGameStringList(ArrayList<String> gameStringList)
    {
        // Rebuilds GameMaps from groups of eight strings in the order convertGameMapList writes
        // them; null strings replace the MS932 encoding defaults with null. A trailing group
        // shorter than eight is dropped: with 10 strings the first map uses items 0 to 7, then
        // get(10) throws after index++ has already moved index to 11, the exception is printed,
        // and the loop ends.
        ArrayList<GameMap> result;
        if(gameStringList == null)
        {
            result = null;
        }
        else
        {
            result = new ArrayList<GameMap>();
            int cnt = gameStringList.size();
            int index = 0;
            while(index < cnt)
            {
                try
                {
                    GameMap gameMap = new GameMap();
                    gameMap.engine = gameStringList.get(index++);
                    gameMap.title = gameStringList.get(index++);
                    gameMap.icon = gameStringList.get(index++);
                    gameMap.dir  = gameStringList.get(index++);
                    gameMap.boot = gameStringList.get(index++);
                    gameMap.boot_enc = gameStringList.get(index++);
                    gameMap.pass = gameStringList.get(index++);
                    gameMap.pass_enc = gameStringList.get(index++);
                    result.add(gameMap);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Holds archive settings from property.txt in two layers: an ordered list of files with the
     * key each was declared under, and per-key file encoding, password and password encoding.
     * Files may repeat and keep declaration order, while keys are unique and setting a key again
     * overwrites only the values given. The null key acts as the default that the getters fall
     * back to when a file's own key has no value.
     */
    private static class PropertyArchives
    {
        /**
         * file and file_key are parallel lists; index i holds one archive's name and the key it
         * was declared with.
         */
        private final ArrayList<String> file;
        private final ArrayList<String> file_key;

        /**
         * keys and the three keys_ lists are parallel; a key's values sit at the same index as the
         * key.
         */
        private final ArrayList<String> keys;
        private final ArrayList<String> keys_file_encoding;
        private final ArrayList<String> keys_password;
        private final ArrayList<String> keys_password_encoding;

        public PropertyArchives()
        {
            file                   = new ArrayList<String>();
            file_key               = new ArrayList<String>();

            keys                   = new ArrayList<String>();
            keys_file_encoding     = new ArrayList<String>();
            keys_password          = new ArrayList<String>();
            keys_password_encoding = new ArrayList<String>();
        }

        // アーカイブファイルを順序付きで保持し、各ファイルにキーを関連づける
        // エンコーディングやパスワードはキーごとに保持する
        // (( 重複キーの場合は上書き ))
        // ( 但し、空の値は null にして保持する )

        /* ファイルを追加 */
        public void add_file(String key, String file)
        {
            // The key may be null or name a key that never gets values; lookups then use the
            // null-key defaults.
            this.file.add(file);
            this.file_key.add(key);
        }

        /* key の付随値を設定 */
        public void set_key(String key, String file_encoding, String password, String password_encoding)
        {
            // キーの indexOf() を取得
            int index = this.keys.indexOf(key);

            // A new key stores all three values, with null and empty both kept as null, so
            // set_file_encoding on a new key also records null for its password fields.
            if(index == -1)
            {
                // 存在しない
                this.keys.add(key);
                if((file_encoding == null) || (file_encoding.length() == 0))
                {
                    this.keys_file_encoding.add(null);
                }
                else
                {
                    this.keys_file_encoding.add(file_encoding);
                }
                if((password == null) || (password.length() == 0))
                {
                    this.keys_password.add(null);
                }
                else
                {
                    this.keys_password.add(password);
                }
                if((password_encoding == null) || (password_encoding.length() == 0))
                {
                    this.keys_password_encoding.add(null);
                }
                else
                {
                    this.keys_password_encoding.add(password_encoding);
                }
            }
            else
            {
                // 置換
                if(file_encoding != null)
                {
                    // For an existing key, null means leave the value unchanged and empty means
                    // clear it to null; this lets each single-value setter change one field
                    // without erasing the others.
                    if(file_encoding.length() == 0)
                    {
                        this.keys_file_encoding.set(index, null);
                    }
                    else
                    {
                        this.keys_file_encoding.set(index, file_encoding);
                    }
                }
                if(password != null)
                {
                    if(password.length() == 0)
                    {
                        this.keys_password.set(index, null);
                    }
                    else
                    {
                        this.keys_password.set(index, password);
                    }
                }
                if(password_encoding != null)
                {
                    if(password_encoding.length() == 0)
                    {
                        this.keys_password_encoding.set(index, null);
                    }
                    else
                    {
                        this.keys_password_encoding.set(index, password_encoding);
                    }
                }
            }
        }

        public void set_file_encoding(String key, String file_encoding)
        {
            // Each single setter passes null for the other two fields, which for an existing key
            // leaves them unchanged.
            this.set_key(key, file_encoding, null, null);
        }
        public void set_password(String key, String password)
        {
            this.set_key(key, null, password, null);
        }
        public void set_password_encoding(String key, String password_encoding)
        {
            this.set_key(key, null, null, password_encoding);
        }

        /* file 要素を取得 */
        public int size()
        {
            // Counts declared files, not keys; set_property_archive sizes its arrays from this.
            return this.file.size();
        }
        public String get_file(int index)
        {
            return this.file.get(index);
        }

        /* key の付随値を取得 */
        // ファイルのキーに対応する値、無ければ null キーの値を返す
        public String get_file_encoding(int index)
        {
            // Example: keys hold null with MS932 and "@a" with UTF8. A file under "@a" gets UTF8,
            // a file under "@b" or with a null key gets MS932, and with no null-key entry the
            // result is null, which set_property_archive replaces with its default.
            String result = null;

            // まず file_key と参照キーが一致する keys のインデックスを取得
            int keyIndex = this.keys.indexOf(this.file_key.get(index));
            if(keyIndex != -1)
            {
                // 取得された
                result = this.keys_file_encoding.get(keyIndex);
            }

            // 値が無いなら
            if(result == null)
            {
                // null のインデックスを取得
                keyIndex = this.keys.indexOf(null);
                if(keyIndex != -1)
                {
                    // 取得された
                    result = this.keys_file_encoding.get(keyIndex);
                }
            }

            return result;
        }
        public String get_password(int index)
        {
            // Same fallback as get_file_encoding: a key without a password, or one cleared with an
            // empty value, takes the null key's password if there is one.
            String result = null;

            // まず file_key と参照キーが一致する keys のインデックスを取得
            int keyIndex = this.keys.indexOf(this.file_key.get(index));
            if(keyIndex != -1)
            {
                // 取得された
                result = this.keys_password.get(keyIndex);
            }

            // 値が無いなら
            if(result == null)
            {
                // null のインデックスを取得
                keyIndex = this.keys.indexOf(null);
                if(keyIndex != -1)
                {
                    // 取得された
                    result = this.keys_password.get(keyIndex);
                }
            }

            return result;
        }
        public String get_password_encoding(int index)
        {
            // Same fallback as the other getters, applied to the password encoding.
            String result = null;

            // まず file_key と参照キーが一致する keys のインデックスを取得
            int keyIndex = this.keys.indexOf(this.file_key.get(index));
            if(keyIndex != -1)
            {
                // 取得された
                result = this.keys_password_encoding.get(keyIndex);
            }

            // 値が無いなら
            if(result == null)
            {
                // null のインデックスを取得
                keyIndex = this.keys.indexOf(null);
                if(keyIndex != -1)
                {
                    // 取得された
                    result = this.keys_password_encoding.get(keyIndex);
                }
            }

            return result;
        }
    }

    /**
     * Raw setting strings collected for one game before GameinfoVariables validates them. Every
     * field starts null, and a field left null keeps the current HgeStatic value later. NANOHADX
     * fills them from fixed literals; HGE100 reads them from the application's asset text files.
     */
    private static class PropertyReader
    {
        /***** 定数 *****/
        public final PropertyArchives archives;

        /**
         * precaches is a HashMap, so a repeated name keeps its last value; flags keeps file order
         * and duplicates.
         */
        public final Map<String, String> precaches;
        public final ArrayList<String> flags;

        // 基本系変数
        public String game_reference_key;
    
        /**
         * Paths below are relative image paths; GameinfoVariables normalises them with
         * safetyRelativePath and checks them with existsGameinfo.
         */
        public String back_ground;
        public String title_image_base;
        public String scenario_image_base;
    
        public String message_image;
        public String message_image_scope;
        public String message_image_wide;
        public String message_image_wide_scope;
    
        /**
         * message_text_font names a font file or, for a .ttf name, a same-named .zip holding it;
         * null means the current font stays.
         */
        public String message_text_font;
        public String message_text_font_size;
        public String message_text_line_spacing;
        public String message_fore_text_color;
        public String message_back_text_color;
        public String message_back_text_depth;
    
        public String btn_automode_off;
        public String btn_automode_off_pressed;
        public String btn_automode_on;
        public String btn_automode_on_pressed;
        public String btn_msgrecent;
        public String btn_msgrecent_pressed;
    
        // 補助系変数
        public String text_stream_encoding;
    
        /**
         * Buffer sizes are parsed later and rounded down to multiples of 512.
         */
        public String file_stream_buffer_size;
        public String file_decode_buffer_size;
    
        public String default_fade_in_out_time;
        public String image_change_fade_in_out_time;

        public String media_fade_in_out_min_volume;
        public String media_fade_in_out_count_time;
        public String bgm_default_volume;
        public String voice_default_volume;
        public String bgm_stop_fade_out_time;
    
        public String scenario_open_fade_in_time;
        public String scenario_close_fade_out_time;
        public String main_image_background_alpha;
        public String message_image_overlay_alpha;
    
        public String message_text_fade_in_out_time;
        public String message_text_auto_mode_base_time;
        public String message_text_auto_mode_char_time;
    
        public PropertyReader()
        {
            // メンバ初期化
            this.archives         = new PropertyArchives();

            this.precaches        = new HashMap<String, String>();
            this.flags            = new ArrayList<String>();

            // 基本系変数
            this.game_reference_key    = null;
    
            this.back_ground           = null;
            this.title_image_base      = null;
            this.scenario_image_base   = null;
    
            this.message_image         = null;
            this.message_image_scope   = null;
            this.message_image_wide         = null;
            this.message_image_wide_scope   = null;
    
            this.message_text_font            = null;
            this.message_text_font_size         = null;
            this.message_text_line_spacing      = null;
            this.message_fore_text_color      = null;
            this.message_back_text_color   = null;
            this.message_back_text_depth = null;

            this.btn_automode_off         = null;
            this.btn_automode_off_pressed      = null;
            this.btn_automode_on   = null;
            this.btn_automode_on_pressed = null;
            this.btn_msgrecent         = null;
            this.btn_msgrecent_pressed   = null;
    
            // 補助系変数
            this.text_stream_encoding     = null;
    
            this.file_stream_buffer_size  = null;
            this.file_decode_buffer_size  = null;

            this.default_fade_in_out_time                = null;
            this.image_change_fade_in_out_time           = null;

            this.media_fade_in_out_min_volume     = null;
            this.media_fade_in_out_count_time     = null;
            this.bgm_default_volume               = null;
            this.voice_default_volume             = null;
            this.bgm_stop_fade_out_time           = null;
    
            this.scenario_open_fade_in_time       = null;
            this.scenario_close_fade_out_time     = null;
            this.main_image_background_alpha      = null;
            this.message_image_overlay_alpha      = null;
    
            this.message_text_fade_in_out_time    = null;
            this.message_text_auto_mode_base_time = null;
            this.message_text_auto_mode_char_time = null;
        }

        public boolean NANOHADX()
        {
            // 全要素を固定値で設定する。

            // アーカイブは nanohadx.dat のみ
            this.archives.add_file(
                  "@main"
                , "nanohadx.dat"
                );
            this.archives.set_file_encoding(
                  "@main"
                , "MS932"
                );
            this.archives.set_password(
                  "@main"
                , "139c76e474963fa71835b16133891951b9787a2765e8d5780"
                );
            this.archives.set_password_encoding(
                  "@main"
                , "MS932"
                );

            // 先読み指定
            this.precaches.put("next"
                             , "raw/se2.wav"
                             );
            this.precaches.put("back"
                             , "raw/se1.wav"
                             );

            // 基本系変数

            // 参照 ID
            this.game_reference_key    = "himawari_nanohadx";

            this.back_ground           = "drawable/back_image.png";
            this.title_image_base      = "drawable/title_back.png";
            this.scenario_image_base   = "drawable/black.png"; // nanohadx は背景を黒塗りで処理

            this.message_image         = "drawable/window_base.png";
            // Scope and color strings use the parenthesised, comma-separated format that
            // set_property_basis parses.
            this.message_image_scope   = "( 0.97, 0.92 )";
            this.message_image_wide     = "drawable/window_base_wide.png";
            this.message_image_wide_scope = "( 0.95, 0.86 )";

            this.message_text_font            = null; // フォント指定無し
            this.message_text_font_size         = "15.0";
            this.message_text_line_spacing      = "1.00";
            this.message_fore_text_color = "( 0xFF, 0xFF, 0xFF )";
            this.message_back_text_color     = "( 0x99, 0x33, 0x55 )";
            this.message_back_text_depth   = "2.0";

            this.btn_automode_off         = "drawable/btn_automode_off.png";
            this.btn_automode_off_pressed     = "drawable/btn_automode_off_pressed.png";
            this.btn_automode_on     = "drawable/btn_automode_on.png";
            this.btn_automode_on_pressed   = "drawable/btn_automode_on_pressed.png";
            this.btn_msgrecent         = "drawable/btn_msgrecent.png";
            this.btn_msgrecent_pressed       = "drawable/btn_msgrecent_pressed.png";

            // 補助系変数
            this.text_stream_encoding     = "MS932";

            this.file_stream_buffer_size  = "8192";
            this.file_decode_buffer_size  = "16384";

            this.default_fade_in_out_time = "380";
            this.image_change_fade_in_out_time = "350";

            this.media_fade_in_out_min_volume            = "0.02";
            this.media_fade_in_out_count_time            = "33";
            this.bgm_default_volume           = "1.00";
            this.voice_default_volume         = "1.00";
            this.bgm_stop_fade_out_time    = "800";

            this.scenario_open_fade_in_time      = "600";
            this.scenario_close_fade_out_time    = "1000";
            this.main_image_background_alpha        = "0.90";
            this.message_image_overlay_alpha        = "0.55";

            this.message_text_fade_in_out_time    = "120";
            this.message_text_auto_mode_base_time = "1850";
            this.message_text_auto_mode_char_time = "70";

            return true;
        }

        /**
         * Reads property.txt, then precaches.txt, then flags.txt, each only when the previous one
         * succeeded. All three come from the application's assets; a missing property.txt fails,
         * while the other two are optional.
         */
        public boolean HGE100(final GameMap gameMap)
        {
            boolean result = true;

            InfoZipManager ar_manager  = null;

            // property.txt を読み込む
            if(result)
            {
                if(!HGE100_PROPERTY_TXT(ar_manager))
                {
                    result = false;
                }
            }

            // precaches.txt を読み込む
            if(result)
            {
                if(!HGE100_PRECACHES_TXT(ar_manager))
                {
                    result = false;
                }
            }

            // flags.txt を読み込む
            if(result)
            {
                if(!HGE100_FLAGS_TXT(ar_manager))
                {
                    result = false;
                }
            }

            return result;
        }

        /***** assets の property.txt を読み込む *****/
        private boolean HGE100_PROPERTY_TXT(InfoZipManager ar_manager)
        {
            // Reads property.txt from the application's assets line by line and copies recognised
            // headers into the reader's fields; lines without a header and unknown headers are
            // skipped, and a repeated header keeps its last value. The four archive_ headers go to
            // PropertyArchives instead of plain fields. A missing asset makes open throw
            // IOException, which the catch turns into false, unlike the optional precaches and
            // flags files.
            boolean result = true;

            ByteArrayOutputStream file_bos = null;
            InputStream file_is = null;
            TextStreamReader textReader = new TextStreamReader();

            String atRow;
            String atHeader;
            String atData;
            String atDataSource;

            try
            {
                // ファイルを開く
                if(result)
                {
                    // ACCESS_STREAMING tells the AssetManager the file is read once from start to
                    // end.
                    file_is = HgeStatic.context.getResources().getAssets()
                                   .open(PROPERTY_TXT, AssetManager.ACCESS_STREAMING);
                }

                // ファイルストリームが開けるか否か
                if(result)
                {
                    // Decoding uses the current HgeStatic.textStreamEncoding and
                    // fileStreamBufferSize, not values from this file.
                    if(!textReader.openInputStream(file_is, HgeStatic.textStreamEncoding, HgeStatic.fileStreamBufferSize))
                    {
                        result = false;
                    }
                }

                // property.txt テキストストリームを行単位で取得
                while(result)
                {
                    // ファイルから文字列として取り込む
                    atRow = textReader.readLine();
                    if(atRow == null) break; // 行がなければ break

                    // スクリプトヘッダ を取得
                    atHeader = HgeStatic.getRowScriptHeader(atRow);
                    if((atHeader == null) || (atHeader.length() == 0)) continue; // スクリプトがない場合は無処理

                    // アーカイブ指定
                    if(atHeader.equals("archive_file"))
                    {
                        // The data part of an archive_file row is parsed again as its own header
                        // and data. With a nested value, the nested header is the key and the
                        // value is the archive name; with no nested value, the nested header
                        // itself is the archive name and the key is null, so that archive takes
                        // its settings from the null-key defaults.
                        atDataSource = HgeStatic.getRowScriptDataSource(atRow);
                        atHeader = HgeStatic.getRowScriptHeader(atDataSource);
                        atData = HgeStatic.getRowScriptData(atDataSource);
                        if(atData.length() == 0) // 値がない場合はキー無し
                        {
                            this.archives.add_file(
                                  null
                                , atHeader
                                );
                        }
                        else
                        {
                            this.archives.add_file(
                                  atHeader
                                , atData
                                );
                        }
                    }
                    else if(atHeader.equals("archive_file_encoding"))
                    {
                        // Same nesting as archive_file: a lone value becomes the default encoding
                        // under the null key, while a key and value set that key's encoding.
                        atDataSource = HgeStatic.getRowScriptDataSource(atRow);
                        atHeader = HgeStatic.getRowScriptHeader(atDataSource);
                        atData = HgeStatic.getRowScriptData(atDataSource);
                        if(atData.length() == 0) // 値がない場合はキー無し
                        {
                            this.archives.set_file_encoding(
                                  null
                                , atHeader
                                );
                        }
                        else
                        {
                            this.archives.set_file_encoding(
                                  atHeader
                                , atData
                                );
                        }
                    }
                    else if(atHeader.equals("archive_password"))
                    {
                        // A lone value sets the default password under the null key; a key and
                        // value set the password of archives declared under that key.
                        atDataSource = HgeStatic.getRowScriptDataSource(atRow);
                        atHeader = HgeStatic.getRowScriptHeader(atDataSource);
                        atData = HgeStatic.getRowScriptData(atDataSource);
                        if(atData.length() == 0) // 値がない場合はキー無し
                        {
                            this.archives.set_password(
                                  null
                                , atHeader
                                );
                        }
                        else
                        {
                            this.archives.set_password(
                                  atHeader
                                , atData
                                );
                        }
                    }
                    else if(atHeader.equals("archive_password_encoding"))
                    {
                        // A lone value sets the default password encoding; a key and value set
                        // that key's password encoding.
                        atDataSource = HgeStatic.getRowScriptDataSource(atRow);
                        atHeader = HgeStatic.getRowScriptHeader(atDataSource);
                        atData   = HgeStatic.getRowScriptData(atDataSource);
                        if(atData.length() == 0) // 値がない場合はキー無し
                        {
                            this.archives.set_password_encoding(
                                  null
                                , atHeader
                                );
                        }
                        else
                        {
                            this.archives.set_password_encoding(
                                  atHeader
                                , atData
                                );
                        }
                    }

                    // 基本系変数
                    else if(atHeader.equals("game_reference_key"))
                    {
                        // Plain settings take the row's data part as read; trimming, parsing and
                        // range checks happen later in GameinfoVariables.
                        this.game_reference_key = HgeStatic.getRowScriptData(atRow);
                    }

                    else if(atHeader.equals("back_ground"))
                    {
                        this.back_ground        = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("title_image_base"))
                    {
                        this.title_image_base        = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("scenario_image_base"))
                    {
                        this.scenario_image_base        = HgeStatic.getRowScriptData(atRow);
                    }

                    else if(atHeader.equals("message_image"))
                    {
                        this.message_image        = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("message_image_scope"))
                    {
                        this.message_image_scope        = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("message_image_wide"))
                    {
                        this.message_image_wide = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("message_image_wide_scope"))
                    {
                        this.message_image_wide_scope   = HgeStatic.getRowScriptData(atRow);
                    }

                    else if(atHeader.equals("message_text_font"))
                    {
                        this.message_text_font          = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("message_text_font_size"))
                    {
                        this.message_text_font_size        = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("message_text_line_spacing"))
                    {
                        this.message_text_line_spacing = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("message_fore_text_color"))
                    {
                        this.message_fore_text_color = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("message_back_text_color"))
                    {
                        this.message_back_text_color   = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("message_back_text_depth"))
                    {
                        this.message_back_text_depth   = HgeStatic.getRowScriptData(atRow);
                    }

                    else if(atHeader.equals("btn_automode_off"))
                    {
                        this.btn_automode_off        = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("btn_automode_off_pressed"))
                    {
                        this.btn_automode_off_pressed     = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("btn_automode_on"))
                    {
                        this.btn_automode_on     = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("btn_automode_on_pressed"))
                    {
                        this.btn_automode_on_pressed        = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("btn_msgrecent"))
                    {
                        this.btn_msgrecent     = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("btn_msgrecent_pressed"))
                    {
                        this.btn_msgrecent_pressed       = HgeStatic.getRowScriptData(atRow);
                    }

                    // 補助系変数
                    else if(atHeader.equals("text_stream_encoding"))
                    {
                        // Stored here only; it reaches HgeStatic in set_property_details, after
                        // all three asset files have been read.
                        this.text_stream_encoding = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("file_stream_buffer_size"))
                    {
                        this.file_stream_buffer_size = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("file_decode_buffer_size"))
                    {
                        this.file_decode_buffer_size = HgeStatic.getRowScriptData(atRow);
                    }

                    else if(atHeader.equals("default_fade_in_out_time"))
                    {
                        this.default_fade_in_out_time = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("image_change_fade_in_out_time"))
                    {
                        this.image_change_fade_in_out_time = HgeStatic.getRowScriptData(atRow);
                    }

                    else if(atHeader.equals("media_fade_in_out_min_volume"))
                    {
                        this.media_fade_in_out_min_volume = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("media_fade_in_out_count_time"))
                    {
                        this.media_fade_in_out_count_time = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("bgm_default_volume"))
                    {
                        this.bgm_default_volume = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("voice_default_volume"))
                    {
                        this.voice_default_volume = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("bgm_stop_fade_out_time"))
                    {
                        this.bgm_stop_fade_out_time   = HgeStatic.getRowScriptData(atRow);
                    }

                    else if(atHeader.equals("scenario_open_fade_in_time"))
                    {
                        this.scenario_open_fade_in_time = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("scenario_close_fade_out_time"))
                    {
                        this.scenario_close_fade_out_time   = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("main_image_background_alpha"))
                    {
                        this.main_image_background_alpha  = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("message_image_overlay_alpha"))
                    {
                        this.message_image_overlay_alpha    = HgeStatic.getRowScriptData(atRow);
                    }

                    else if(atHeader.equals("message_text_fade_in_out_time"))
                    {
                        this.message_text_fade_in_out_time = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("message_text_auto_mode_base_time"))
                    {
                        this.message_text_auto_mode_base_time = HgeStatic.getRowScriptData(atRow);
                    }
                    else if(atHeader.equals("message_text_auto_mode_char_time"))
                    {
                        this.message_text_auto_mode_char_time = HgeStatic.getRowScriptData(atRow);
                    }
                }
            }
            catch(Exception ex)
            {
                result = false;
                ex.printStackTrace();
            }
            finally
            {
                // textReader is created up front, so it is closed on every path; file_bos is never
                // assigned in this method and stays null.
                textReader.close();
                if(file_is != null)
                {
                    try { file_is.close(); }
                    catch(IOException ex) { ex.printStackTrace(); }
                }
                if(file_bos != null)
                {
                    try { file_bos.close(); }
                    catch(IOException ex) { ex.printStackTrace(); }
                }
            }

            return result;
        }

        /***** assets の precaches.txt を読み込む (無い場合は無視) *****/
        private boolean HGE100_PRECACHES_TXT(InfoZipManager ar_manager)
        {
            // Reads the optional precaches.txt; a missing asset returns true at once, and the
            // finally block still runs. Each line with a header maps that header to its data in
            // the precaches HashMap, so a repeated header keeps the last value.
            boolean result = true;

            ByteArrayOutputStream file_bos = null;
            InputStream file_is = null;
            TextStreamReader textReader = null;

            String atRow;
            String atHeader;
            String atData;

            try
            {
                // ファイルを開く
                if(result)
                {
                    try
                    {
                        file_is = HgeStatic.context.getResources().getAssets()
                                       .open(PRECACHES_TXT, AssetManager.ACCESS_STREAMING);
                    }
                    catch(IOException ioe)
                    {
                        // ファイルが無い場合は成功とする
                        return true;
                    }
                }

                // ファイルストリームを開く
                if(result)
                {
                    // The reader is created only after the asset opened, so finally checks it for
                    // null.
                    textReader = new TextStreamReader();
                    if(!textReader.openInputStream(file_is, HgeStatic.textStreamEncoding, HgeStatic.fileStreamBufferSize))
                    {
                        result = false;
                    }
                }

                // precaches.txt テキストストリームを行単位で取得
                if(result)
                {
                    // precaches.txt の全要素を保持
                    Map<String, String> precaches = this.precaches;

                    while(true)
                    {
                        // ファイルから文字列として取り込む
                        atRow = textReader.readLine();
                        if(atRow == null) break; // 行がなければ break

                        // スクリプトヘッダ を取得
                        atHeader = HgeStatic.getRowScriptHeader(atRow);
                        // Lines without a script header are skipped, and a header with empty data
                        // is still stored.
                        if((atHeader == null) || (atHeader.length() == 0)) continue; // スクリプトがない場合は無処理

                        // 値を取得
                        atData = HgeStatic.getRowScriptData(atRow);

                        precaches.put(atHeader, atData);
                    }
                }
            }
            catch(Exception ex)
            {
                result = false;
                ex.printStackTrace();
            }
            finally
            {
                if(textReader != null) { textReader.close(); }
                if(file_is != null)
                {
                    try { file_is.close(); }
                    catch(IOException ex) { ex.printStackTrace(); }
                }
                if(file_bos != null)
                {
                    try { file_bos.close(); }
                    catch(IOException ex) { ex.printStackTrace(); }
                }
            }

            return result;
        }

        /***** assets の flags.txt を読み込む (無い場合は無視) *****/
        private boolean HGE100_FLAGS_TXT(InfoZipManager ar_manager)
        {
            // Reads the optional flags.txt; a missing asset returns true at once. Each line's
            // simple data from HgeStatic.getRowScriptSimpleData is appended in file order,
            // skipping lines that give null or empty data; duplicates are kept, and
            // create_eventSaveFlagsMap later hands each one to HgeStatic.addEventSaveFlag.
            boolean result = true;

            ByteArrayOutputStream file_bos = null;
            InputStream file_is = null;
            TextStreamReader textReader = null;

            String atRow;
            String atData;

            try
            {
                // ファイルを開く
                if(result)
                {
                    try
                    {
                        file_is = HgeStatic.context.getResources().getAssets()
                                       .open(FLAGS_TXT, AssetManager.ACCESS_STREAMING);
                    }
                    catch(IOException ioe)
                    {
                        // ファイルが無い場合は成功とする
                        return true;
                    }
                }

                // ファイルストリームを開く
                if(result)
                {
                    textReader = new TextStreamReader();
                    if(!textReader.openInputStream(file_is, HgeStatic.textStreamEncoding, HgeStatic.fileStreamBufferSize))
                    {
                        result = false;
                    }
                }

                // flags.txt テキストストリームを行単位で取得
                if(result)
                {
                    // flags.txt の全要素を保持
                    ArrayList<String> flags = this.flags;

                    while(true)
                    {
                        // ファイルから文字列として取り込む
                        atRow = textReader.readLine();
                        if(atRow == null) break; // 行がなければ break

                        // スクリプトの値データを取得
                        atData = HgeStatic.getRowScriptSimpleData(atRow);
                        if((atData == null) || (atData.length() == 0)) continue; // スクリプトがない場合は無処理

                        // Order here is the order in which flags are registered later.
                        flags.add(atData);
                    }
                }
            }
            catch(Exception ex)
            {
                result = false;
                ex.printStackTrace();
            }
            finally
            {
                if(textReader != null) { textReader.close(); }
                if(file_is != null)
                {
                    try { file_is.close(); }
                    catch(IOException ex) { ex.printStackTrace(); }
                }
                if(file_bos != null)
                {
                    try { file_bos.close(); }
                    catch(IOException ex) { ex.printStackTrace(); }
                }
            }

            return result;
        }
    }
}
