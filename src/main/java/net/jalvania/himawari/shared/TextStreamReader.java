/*
 * Reads text line by line from an Android raw resource, a file, a path or a caller's stream,
 * decoding bytes with a named charset through an InputStreamReader wrapped in a BufferedReader.
 * Every open method first calls close, so one instance holds at most one source at a time, and it
 * builds the three-layer chain only if that close succeeded. readLine pulls from the buffered
 * layer. close tears the chain down from the outer layer inward and reports failure only when the
 * raw stream cannot be closed.
 */
package net.jalvania.himawari.shared;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * テキストストリームリーダークラス
 */
public class TextStreamReader {

    /**
     * 文字列エンコード方式
     */
    public static class Encoding {
        /** UTF-8 */
        public static final String UTF8 = "UTF8";
        /** ISO-2022-JP=JIS */
        public static final String ISO2022JP = "ISO2022JP";
        /** SJIS */
        public static final String SJIS = "SJIS";
        /** EUC-JP */
        public static final String EUC_JP = "EUC_JP";
        /** MS932=Windows-31J */
        public static final String MS932 = "MS932";
        /** ASCII */
        public static final String ASCII = "ASCII";
    }

    /**
     * Only drops the references and closes nothing, which is why close calls it after the streams
     * have been shut.
     */
    private void clear() {
        m_inputStream = null;
        m_inputStreamReader = null;
        m_bufferedReader = null;
    }

    public TextStreamReader() {
        clear();
    }

    /**
     * リソースの読み込みをオープン
     *
     * @param resources リソース
     * @param id リソースID
     * @param encoding エンコーディング
     * @param bufferSize 内部バッファを指定
     * @return true:成功 false:失敗
     */
    public boolean openResource(Resources resources, int id, String encoding, int bufferSize) {
        boolean ret = false;

        // Any previous source is released first; if that close fails, the method returns false
        // without opening anything. The encoding must be a charset name Java recognises, such as
        // the Encoding constants, and bufferSize must be positive, or a constructor throws and the
        // catch turns that into false.
        if (close()) {
            try {
                m_inputStream = resources.openRawResource(id);
                m_inputStreamReader = new InputStreamReader(m_inputStream, encoding);
                m_bufferedReader = new BufferedReader(m_inputStreamReader, bufferSize);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
                // Undoes a partial open, e.g. a stream that was already opened before an unknown
                // encoding name threw.
                close();
            }
        }

        return ret;
    }

    /**
     * ファイルの読み込みをオープン
     *
     * @param file ファイル
     * @param encoding エンコーディング
     * @param bufferSize 内部バッファを指定
     * @return true:成功 false:失敗
     */
    public boolean openFile(File file, String encoding, int bufferSize) {
        boolean ret = false;

        if (close()) {
            try {
                m_inputStream = new FileInputStream(file);
                m_inputStreamReader = new InputStreamReader(m_inputStream, encoding);
                m_bufferedReader = new BufferedReader(m_inputStreamReader, bufferSize);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
                close();
            }
        }

        return ret;
    }

    /**
     * ファイルの読み込みをオープン
     *
     * @param pathName ファイルパス
     * @param encoding エンコーディング
     * @param bufferSize 内部バッファを指定
     * @return true:成功 false:失敗
     */
    public boolean openFile(String pathName, String encoding, int bufferSize) {
        boolean ret = false;

        if (close()) {
            try {
                m_inputStream = new FileInputStream(pathName);
                m_inputStreamReader = new InputStreamReader(m_inputStream, encoding);
                m_bufferedReader = new BufferedReader(m_inputStreamReader, bufferSize);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
                close();
            }
        }

        return ret;
    }

    /**
     * 入力ストリームの読み込みをオープン
     *
     * @param inputStream 入力ストリーム
     * @param encoding エンコーディング
     * @param bufferSize 内部バッファを指定
     * @return true:成功 false:失敗
     */
    public boolean openInputStream(InputStream inputStream, String encoding, int bufferSize) {
        boolean ret = false;

        if (close()) {
            try {
                // The caller's stream is not kept, so close never closes it directly, but closing
                // the readers still closes it, because InputStreamReader.close closes its
                // underlying stream.
                m_inputStream = null;
                m_inputStreamReader = new InputStreamReader(inputStream, encoding);
                m_bufferedReader = new BufferedReader(m_inputStreamReader, bufferSize);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
                close();
            }
        }

        return ret;
    }

    /**
     * 読み込みをクローズ
     *
     * @return true:成功 false:失敗
     */
    public boolean close() {
        boolean ret = false;

        BufferedReader br = m_bufferedReader;
        InputStreamReader isr = m_inputStreamReader;
        InputStream is = m_inputStream;

        // Each layer is closed on its own; a failure from either reader is printed and ignored,
        // and its field is cleared anyway.
        if (br != null) {
            try {
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            m_bufferedReader = null;
        }

        if (isr != null) {
            try {
                isr.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            m_inputStreamReader = null;
        }

        // Only a failure closing the raw stream makes close return false; clear is then skipped
        // and m_inputStream keeps its reference, so the next open or close tries it again.
        try {
            if (is != null) {
                is.close();
                m_inputStream = null;
            }

            clear();
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * データを1行読み込む
     *
     * @return 1行分のデータ。読み込みエラーまたはデータが無い場合は null
     */
    public String readLine() {
        String strLine = null;
        BufferedReader br = m_bufferedReader;

        // Returns null in three cases the caller cannot tell apart: nothing is open, the end of
        // the data is reached, or reading threw.
        if (br != null) {
            try {
                strLine = br.readLine();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return strLine;
    }

    /**
     * 入力ストリーム
     */
    private InputStream m_inputStream;
    /**
     * 入力ストリームリーダー
     */
    private InputStreamReader m_inputStreamReader;
    /**
     * バッファリング入力ストリームリーダー
     */
    private BufferedReader m_bufferedReader;
}
